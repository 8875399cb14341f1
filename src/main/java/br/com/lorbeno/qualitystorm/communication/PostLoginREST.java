/*
 * Logs in with a password grant against oauth/access_token and reports whether an access token
 * came back. execute sends username, password, grant type and client fields as form parameters,
 * with no stored access token and no .json suffix on the URI. syncLoginExecute then fills an
 * OAuthLoginStatusResult from the reply. When no reply text arrives, the result goes back exactly
 * as its constructor left it.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.OAuthLoginStatusResult;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostLoginREST {

    /**
     * The returned object is never null, and callers tell the outcomes apart through its httpError
     * and authorized values.
     */
    public static OAuthLoginStatusResult execute(String username, String password) {

        List<RESTParam> params = new ArrayList<RESTParam>();

        params.add(new RESTParam("username", username));
        params.add(new RESTParam("password", password));
        params.add(new RESTParam("grant_type", "password"));
        params.add(new RESTParam("client_id", "YOUR_CLIENT_ID"));
        params.add(new RESTParam("client_secret", "YOUR_CLIENT_SECRET"));

        String resultJson = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("oauth/access_token")
                .gzip(false)
                .appendJsonSufixOnUri(false)
                .disableAccessToken()
                .formParamsBody(params)
                .build()
                .readString();

        OAuthLoginStatusResult result = new OAuthLoginStatusResult();

        if (resultJson != null) {
            syncLoginExecute(resultJson, result);
        }

        return result;
    }
    
    /**
     * httpError is cleared first and set only on a remote error, which returns before the body is
     * read. An access token sets authorized to true, and a null or missing one sets it to false. A
     * parse failure is logged and leaves authorized and the token as they were, with httpError
     * false.
     */
    private static void syncLoginExecute(String resultJson, OAuthLoginStatusResult result) {
        
        result.setHttpError(false);
        
        JSONParser parser = new JSONParser(resultJson);

        if(parser.hasRemoteError()){
            result.setHttpError(true);
            return;
        }  
        
        try{            
            
            JSONObject returnJson = parser.getJSONObject();
            

            if (!returnJson.isNull("access_token")) {

                result.setAuthorized(true);
                result.setAccessToken(returnJson.getString("access_token"));

            }else{

                result.setAuthorized(false);
                result.setAccessToken(null);
            }
            
        }catch (Exception e) {
            QLog.e(PostLoginREST.class, e);
        }

    }

}
