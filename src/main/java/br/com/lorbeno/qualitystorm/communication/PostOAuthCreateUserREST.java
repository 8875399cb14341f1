/*
 * Creates a user through oauth/criar-usuario. execute serializes the caller's request object with
 * a Jackson mapper configured with ALLOW_COERCION_OF_SCALARS off and posts the JSON as a raw body,
 * with no stored access token and no .json suffix. syncCreateUserExecute turns the reply into an
 * OAuthLoginStatusResult carrying httpError, authorized, the access token and an optional user id.
 * When no reply text arrives, the result stays as its constructor left it.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.OAuthLoginStatusResult;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public class PostOAuthCreateUserREST {

    public static OAuthLoginStatusResult execute(OAuthDataRequest oAuthDataRequest) {

        String resultJson;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(MapperFeature.ALLOW_COERCION_OF_SCALARS, false);
            resultJson = mapper.writeValueAsString(oAuthDataRequest);
        } catch (Exception e) {
            // If serialization fails, the error is logged and the request still goes out with an
            // empty body.
            QLog.e(PostOAuthSignInREST.class, e);
            resultJson = "";
        }

        // resultJson is reused, holding first the request body and then the server's reply.
        resultJson = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("oauth/criar-usuario")
                .gzip(false)
                .appendJsonSufixOnUri(false)
                .disableAccessToken()
                .rawBody(resultJson)
                .build()
                .readString();

        OAuthLoginStatusResult result = new OAuthLoginStatusResult();

        if (resultJson != null) {
            syncCreateUserExecute(resultJson, result);
        }

        return result;
    }

    /**
     * httpError is cleared and then set true only on a remote error, which returns before the body
     * is read. Authorization depends on a non-null access_token, and a parse failure is logged,
     * leaving authorized and the token unchanged.
     */
    private static void syncCreateUserExecute(String resultJson, OAuthLoginStatusResult result) {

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
                // When user_id is absent, the user id is set to null.
                result.setUserId(returnJson.has("user_id")? returnJson.getInt("user_id") : null);

            }else{

                result.setAuthorized(false);
                result.setAccessToken(null);
            }

        }catch (Exception e) {
            QLog.e(PostOAuthCreateUserREST.class, e);
        }

    }

}
