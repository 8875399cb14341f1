/*
 * Asks the "get_user_status" endpoint for one user's account status and applies it to a local
 * User. execute(User) keeps the given user in mUser; otherwise the user is looked up by the
 * user_id the server returns. pwd_changed_at is saved as soon as the response parses. The account
 * status fields are replaced only when the server's change time is later than the stored one or
 * none is stored. The method returns the user, or null when the request, a remote error or the
 * lookup fails.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GetUserStatusREST {

    /**
     * mUser is never reset, so on a reused instance a later execute(Integer, String) applies the
     * response to the user from the earlier call.
     */
    private User mUser;

    public User execute(User user) {
        mUser = user;
        return execute(user.getId(), user.getUsuario());
    }

    /**
     * The id takes precedence over the username; when both are null the request carries no
     * parameters.
     */
    public User execute(Integer idUsuario, String username) {
        List<RESTParam> urlParams = new ArrayList<>();
        if (idUsuario != null) {
            urlParams.add(new RESTParam("user_id", idUsuario.toString()));
        } else if (username != null) {
            urlParams.add(new RESTParam("username", username));
        }
        String response = RESTApi.RESTBuilder.newBuilder()
                .uri("get_user_status")
                .formParamsBody(urlParams)
                .build().readString();

        return response != null ? this.syncUserStatusExecute(response) : null;
    }

    private User syncUserStatusExecute(String response) {
        JSONParser jsonParser = new JSONParser(response);
        if (jsonParser.hasRemoteError()) {
            return null;
        }
        try {
            JSONObject getResponse = jsonParser.getJSONObject();
            int userId = getResponse.getInt("user_id");
            if (mUser == null) {
                // The lookup runs only when no user was passed in; an unknown id ends the call
                // with null.
                mUser = User.findById(User.class, userId);
                if (mUser == null) {
                    return null;
                }
            }
            int accStatus = getResponse.getInt("acc_status");
            String accStatusChangedAt = !getResponse.isNull("acc_status_changed_at") ? getResponse.getString("acc_status_changed_at") : null;
            String pwdChangedAt = !getResponse.isNull("pwd_changed_at") ? getResponse.getString("pwd_changed_at") : null;

            // This runs before the status comparison, so a null pwd_changed_at clears the stored
            // value even when the status is not newer.
            mUser.setPasswordChangedAt(pwdChangedAt);
            mUser.updateOnlyData();

            // Without a change date the server status is dated now, so it beats any stored past
            // date.
            Date statusDate = new Date();
            if (accStatusChangedAt != null) {
                statusDate = DateUtils.parseDateFromIsoDateTime(accStatusChangedAt);
            }

            if (mUser.getId() == null) { // Caso nulo ajusta o Id
                mUser.setId(userId);
                mUser.update();
            }

            // Atualiza o status caso NULL ou WebUser foi mais recente
            boolean isStatusNewer = mUser.getAccountStatusChangedAt() == null
                    || DateUtils.parseDateFromIsoDateTime(mUser.getAccountStatusChangedAt()).before(statusDate);
            // Example: a stored change at 10:00 and a server change at 11:00 make isStatusNewer
            // true, so the status and the date are replaced.
            if (isStatusNewer) {
                mUser.setAccountStatus(accStatus);
                mUser.setAccountStatusChangedAt(accStatusChangedAt);
                if (pwdChangedAt != null) {
                    mUser.setPasswordChangedAt(pwdChangedAt);
                }

                // Failed password tries are reset only together with a newer status.
                mUser.setPasswordFailedTries(0);

                mUser.update();
            }
        } catch (Exception ex) {
            // Errors are logged and mUser is still returned, possibly partly updated.
            QLog.e(GetUserStatusREST.class, ex);
        }
        return mUser;
    }
}
