/*
 * Links a sign-in to an existing account. execute puts the username and password into the caller's
 * request object, serializes it to JSON with Jackson and posts it as a raw body to
 * oauth/associar-conta, with no stored access token. syncBindAccountExecute reads the reply into
 * an OAuthLoginStatusResult holding httpError, authorized, the access token and the user id. When
 * no reply arrives, the result stays as constructed.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.OAuthLoginStatusResult;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public class PostOAuthBindAccountREST {

    public static OAuthLoginStatusResult execute(String username, String password, OAuthDataRequest oAuthDataRequest) {

        // The caller's request object is changed, because its credentials are replaced before
        // serialization.
        oAuthDataRequest.setCredentials(new OAuthDataRequest.Credentials(username, password));

        String resultJson;
        try {
            ObjectMapper mapper = new ObjectMapper();
            resultJson = mapper.writeValueAsString(oAuthDataRequest);
        } catch (Exception e) {
            QLog.e(PostOAuthSignInREST.class, e);
            resultJson = "";
        }

        // resultJson first holds the request body and is then overwritten with the reply text.
        resultJson = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("oauth/associar-conta")
                .gzip(false)
                .appendJsonSufixOnUri(false)
                .disableAccessToken()
                .rawBody(resultJson)
                .build()
                .readString();

        OAuthLoginStatusResult result = new OAuthLoginStatusResult();

        if (resultJson != null) {
            syncBindAccountExecute(resultJson, result);
        }

        return result;
    }

    /**
     * The flags follow the same order as the other OAuth calls. A remote error returns early with
     * httpError true, and a parse failure is logged with httpError false.
     */
    private static void syncBindAccountExecute(String resultJson, OAuthLoginStatusResult result) {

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
                // A missing user_id leaves the user id null while the token is still accepted.
                result.setUserId(returnJson.has("user_id")? returnJson.getInt("user_id") : null);

            }else{

                result.setAuthorized(false);
                result.setAccessToken(null);
            }

        }catch (Exception e) {
            QLog.e(PostOAuthBindAccountREST.class, e);
        }

    }

}
