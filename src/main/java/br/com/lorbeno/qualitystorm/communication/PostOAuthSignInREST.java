/*
 * Signs in through oauth/login. execute serializes the caller's request object to JSON with
 * Jackson and posts it as a raw body, with no stored access token and no .json suffix.
 * syncSignInExecute fills an OAuthLoginStatusResult with httpError, authorized, the access token
 * and an optional user id. When no reply arrives, the result stays as constructed.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.OAuthLoginStatusResult;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public class PostOAuthSignInREST {

    public static OAuthLoginStatusResult execute(OAuthDataRequest oAuthDataRequest) {

        String resultJson;
        try {
            ObjectMapper mapper = new ObjectMapper();
            resultJson = mapper.writeValueAsString(oAuthDataRequest);
        } catch (Exception e) {
            // If serialization fails, the error is logged and an empty body is sent instead.
            QLog.e(PostOAuthSignInREST.class, e);
            resultJson = "";
        }

        // The same variable now takes the reply text, and null means there is nothing to parse.
        resultJson = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("oauth/login")
                .gzip(false)
                .appendJsonSufixOnUri(false)
                .disableAccessToken()
                .rawBody(resultJson)
                .build()
                .readString();

        OAuthLoginStatusResult result = new OAuthLoginStatusResult();

        if (resultJson != null) {
            syncSignInExecute(resultJson, result);
        }

        return result;
    }

    /**
     * A remote error sets httpError and returns before the body is read. A present access_token
     * authorizes and stores the token and user id, and a null or missing one clears both. A parse
     * failure is only logged.
     */
    private static void syncSignInExecute(String resultJson, OAuthLoginStatusResult result) {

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
                // A missing user_id leaves the user id null.
                result.setUserId(returnJson.has("user_id")? returnJson.getInt("user_id") : null);

            }else{

                result.setAuthorized(false);
                result.setAccessToken(null);
            }

        }catch (Exception e) {
            QLog.e(PostOAuthSignInREST.class, e);
        }

    }

}
