/*
 * Downloads the remote user list and mirrors it into the local user table. execute builds optional
 * form parameters, calls the "get_usuarios" endpoint and passes the response to
 * syncUsuariosExecute. That method submits one process task per JSON row to a thread pool. Each
 * task records the row's id in listOfReceivedIds and adds a filled User to listOfOrmUser when the
 * row needs writing; both lists are synchronized because the tasks run concurrently. Only when the
 * pool reports a true result are the collected users saved in one batch and local users with
 * unreceived ids hard-deleted.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserREST {

    private String bearerToken;
    /**
     * Users to be written in the batch save, filled concurrently by the process tasks; rows
     * skipped as unchanged never reach it.
     */
    private List<User> listOfOrmUser;
    /**
     * Every id present in the response, including unchanged rows, so processAbsentIdsInSync keeps
     * those users and deletes only local users the server no longer returned.
     */
    private List<Integer> listOfReceivedIds;
    /**
     * Created once per instance and shut down inside syncUsuariosExecute after the response
     * parses; thread count is half of NUMBER_OF_CORES by integer division, e.g. 8 cores give 4.
     */
    private ProcessorEngine processorEngine;

    public GetUserREST() {
        // A null token is passed to the REST builder as the bearer token.
        this(null);
    }

    public GetUserREST(String bearerToken) {
        this.bearerToken = bearerToken;
        this.listOfOrmUser = Collections.synchronizedList(new LinkedList<>());
        this.listOfReceivedIds = Collections.synchronizedList(new LinkedList<>());
        this.processorEngine = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    public boolean execute(boolean forceUpdate) {
        return execute(forceUpdate, null);
    }

    public boolean execute(boolean forceUpdate, String filterUsername) {
        List<RESTParam> urlParams = new ArrayList<>();
        boolean isSyncDisabledItems = AppPreferences.isSyncDisabledItems();
        // The with_disabled parameter is sent only when the preference is on; when it is off the
        // parameter is omitted rather than sent as false.
        if (isSyncDisabledItems) {
            urlParams.add(new RESTParam("with_disabled", Boolean.toString(isSyncDisabledItems)));
        }
        if (filterUsername != null) {
            urlParams.add(new RESTParam("with_username", filterUsername));
        }
        String response = RESTApi.RESTBuilder.newBuilder()
                .uri("get_usuarios")
                .bearerToken(bearerToken)
                .formParamsBody(urlParams)
                .build().readString();
        // A null response means the request failed; false is returned and local data is left as it
        // was.
        return response != null ? this.syncUsuariosExecute(response, forceUpdate) : false;
    }

    private boolean syncUsuariosExecute(String response, boolean forceUpdate) {
        JSONParser jsonParser = new JSONParser(response);
        if (jsonParser.hasRemoteError()) {
            return false;
        }
        boolean hasSent = false;
        try {
            JSONArray getResponse = jsonParser.getJSONArray();
            int listSize = getResponse.length();
            // An empty array counts as success but skips both the batch save and the deletion of
            // absent users, so local users stay untouched.
            if (listSize == 0) {
                processorEngine.shutdown();
                return true;
            }
            for (int i = 0; i < listSize; i++) {
                // The loop index is copied to an effectively final variable so the lambda can
                // capture it.
                final int index = i;
                processorEngine.submit(() -> {
                    return this.process(index, getResponse.getJSONObject(index), forceUpdate);
                });
            }
            // The save and the deletion run only on a true pool result; otherwise nothing is
            // written, although the ids have already been collected.
            boolean allProcessed = processorEngine.waitForBooleanResult();
            if (allProcessed) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrmUser);
                processAbsentIdsInSync();
            }
            hasSent = allProcessed;
        } catch (Exception ex) {
            QLog.e(GetUserREST.class, ex);
        }
        processorEngine.shutdown();
        return hasSent;
    }

    /**
     * Every stored user is checked with contains on a linked list, so the cost grows with the
     * local count times the received count.
     */
    private void processAbsentIdsInSync() {
        List<User> allUserList = User.list(User.class);
        for (User user : allUserList)
            if (!listOfReceivedIds.contains(user.getId()))
                user.delete(ORMEntity.DeleteMode.HARD);
    }

    private boolean process(int i, JSONObject getRow, boolean forceUpdate) {
        try {
            int id = getRow.getInt("id");
            listOfReceivedIds.add(id);
            // JSON nulls become Java null instead of a string, so the equality check and the
            // setters see real nulls.
            String createdAt = getRow.isNull("created_at") ? null : getRow.getString("created_at");
            String updatedAt = getRow.isNull("updated_at") ? null : getRow.getString("updated_at");
            String deletedAt = getRow.isNull("deleted_at") ? null : getRow.getString("deleted_at");
            String disabledAt = getRow.isNull("disabled_at") ? null : getRow.getString("disabled_at");
            String username = getRow.isNull("usuario") ? "" : getRow.getString("usuario");
            String remoteUsername = getRow.getString("usuario");
            // A new user starts with a null password and zero failed tries. An existing user keeps
            // its password and is skipped when its id and three timestamps match and forceUpdate
            // is false, while its id still counts as received.
            User user = User.findByUsuario(username);
            if (user == null) {
                user = new User();
                user.setPassword(null);
                user.setPasswordFailedTries(0);
            } else if (user.equals(Integer.valueOf(id), createdAt, updatedAt, deletedAt) && !forceUpdate) {
                return true;
            }
            // The remote id is used as both the id and the local id.
            user.setId(id);
            user.setLocalId(id);
            user.setUsuario(remoteUsername);
            user.setEmail(getRow.getString("email"));
            user.setNome(getRow.getString("nome"));
            user.setLimiteLinha(getRow.getInt("limite_linha"));
            user.setPermissao(getRow.getInt("permissao"));
            user.setGrupoId(getRow.getInt("grupo_id"));
            // has_logged_in maps any value above 0 to true, 0 or less to false, and a JSON null to
            // null.
            user.setHasLoggedIn(!getRow.isNull("has_logged_in") ? (getRow.getInt("has_logged_in") > 0) : null);
            user.setPasswordChangedAt(!getRow.isNull("pwd_changed_at") ? (getRow.getString("pwd_changed_at")) : null);
            user.setExternalId(getRow.isNull("external_id") ? null : getRow.getString("external_id"));
            user.setExternalEmail(getRow.isNull("external_email") ? null : getRow.getString("external_email"));
            user.setCreatedAt(createdAt);
            user.setUpdatedAt(updatedAt);
            user.setDeletedAt(deletedAt);
            user.setDisabledAt(disabledAt);

            // A missing modo_execucao is stored as 3.
            user.setModoExecucao(getRow.isNull("modo_execucao") ? 3 : (getRow.getInt("modo_execucao")));
            // A lang of 0 and a null lang are both stored as null; for example lang 2 stays 2.
            Integer userLang = getRow.isNull("lang") ? 0 : (getRow.getInt("lang"));
            user.setLang(userLang == 0 ? null : userLang);
            user.setPermissaoBotoes(getRow.isNull("config_buttons") ? null : (getRow.getInt("config_buttons")));
            // Each button flag is true for values above 0 and null when the field is null.
            user.setPermissaoBotaoAprovarHabilitado(getRow.isNull("button_aprovar") ? null : (getRow.getInt("button_aprovar") > 0));
            user.setPermissaoBotaoReprovarHabilitado(getRow.isNull("button_reprovar") ? null : (getRow.getInt("button_reprovar") > 0));
            user.setPermissaoBotaoLiberarHabilitado(getRow.isNull("button_liberar") ? null : (getRow.getInt("button_liberar") > 0));

            listOfOrmUser.add(user);
            return true;
        } catch (Exception ex) {
            // A failure on any field logs the error and returns false for this row, and the user
            // is not queued.
            QLog.e(GetLabelsREST.class, ex);
        }
        return false;
    }
}
