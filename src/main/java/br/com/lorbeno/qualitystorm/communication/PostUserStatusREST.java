/*
 * Sends a user's account status and the time it changed to the server, then checks that the reply
 * names the same user. mUser keeps the user between execute and the reply check. The result is
 * true on a matching id or a remote -404. It is false when there is no reply, on any other error,
 * when the id is missing or different, or when parsing fails. Nothing is stored locally.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.content.Context;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class PostUserStatusREST {
    private User mUser;

    /**
     * Executa a chamada ao método post_user_status
     *
     * @param status  Usuário já alimentado com o status que será enviado para o webservice
     * @param context Contexto
     * @return true para uma verificação de que o envio foi correto
     */
    public boolean execute(User status, Context context) {
        mUser = status;

        ArrayList<RESTParam> params = new ArrayList<>();
        // getId() and getAccountStatus() must be non-null; toString() on null would throw outside
        // any catch in this method.
        params.add(new RESTParam("user_id", status.getId().toString()));
        params.add(new RESTParam("acc_status", status.getAccountStatus().toString()));
        params.add(new RESTParam("acc_status_changed_at", status.getAccountStatusChangedAt()));

        String response = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("post_user_status")
                .gzip(false)
                .formParamsBody(params)
                .build()
                .readString();

        if (response != null) {
            return syncUserStatusExecute(response);
        }
        return false;
    }

    private boolean syncUserStatusExecute(String response) {
        JSONParser jsonParser = new JSONParser(response);
        boolean ret = false;
        if (jsonParser.hasRemoteError()) {
            return ((jsonParser.getErrorCode() == -404) ? true : false);
        }
        try {
            // The raw reply is parsed directly, so id is read from the top-level object.
            JSONObject jObj = new JSONObject(response);
            if(jObj.has("id")) {
                int id = jObj.getInt("id");
                // The user id is unboxed for the comparison: user 7 with reply id 7 gives true,
                // and reply id 8 gives false.
                ret = (mUser.getId() == id) ? true : false;
            }
        } catch (Exception e) {
            QLog.e(PostUserStatusREST.class, e);
        }

        return ret;
    }
}
