/*
 * Reports a login attempt to the server as form parameters and, when the server returns an id,
 * saves that id into the same UserLog row. execute stores the UserLog in mUserLog so that
 * syncUserLogExecute can update it, which makes each instance carry state from one call to the
 * next. The result is true when an id comes back or the server reports error code -404, and false
 * in every other case.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.content.Context;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.UserLog;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class PostUserLogREST {
    private UserLog mUserLog;

    /**
     * Executa a chamada ao método post_login_attempt
     *
     * @param userLog Objeto já alimentado com o log do usuário que será enviado para o webservice
     * @return true para uma verificação de que o envio foi correto
     */
    public boolean execute(UserLog userLog, Context context) {
        mUserLog = userLog;

        ArrayList<RESTParam> params = new ArrayList<>();
        // usuario and origem are always sent, and getOrigem() must be non-null; user_id, result
        // and ip are added only when they are set.
        params.add(new RESTParam("usuario", userLog.getUsuario()));

        if (userLog.getUserId() != null) {
            params.add(new RESTParam("user_id", userLog.getUserId().toString()));
        }

        if (userLog.getResult() != null) {
            params.add(new RESTParam("result", userLog.getResult().toString()));
        }

        if (userLog.getIp() != null) {
            params.add(new RESTParam("ip", userLog.getIp()));
        }

        params.add(new RESTParam("origem", userLog.getOrigem().toString()));

        String response = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("post_login_attempt")
                .gzip(false)
                .formParamsBody(params)
                .build()
                .readString();

        // Without a reply nothing is updated and false is returned.
        if (response != null) {
            return syncUserLogExecute(response);
        }
        return false;
    }

    private boolean syncUserLogExecute(String response) {
        JSONParser jsonParser = new JSONParser(response);
        boolean ret = false;
        if (jsonParser.hasRemoteError()) {
            // Error code -404 counts as delivered and returns true without changing the local row;
            // every other remote error returns false.
            return ((jsonParser.getErrorCode() == -404) ? true : false);
        }
        try {
            JSONObject jObj = jsonParser.getJSONObject();
            // A reply without id leaves ret false; with one, the server id is written and the row
            // is updated locally.
            if(jObj.has("id")) {
                mUserLog.setId(jObj.getInt("id"));
                mUserLog.update();
                ret = true;
            }
        } catch (Exception e) {
            QLog.e(PostUserLogREST.class, e);
        }

        return ret;
    }
}
