/*
 * Downloads user groups from the get_grupos route and makes the local Grupo table match them.
 * execute optionally adds with_username to the request, then sync walks the JSON array and records
 * every returned id. It skips groups whose id and timestamps already match unless forced, and
 * copies the fields of the rest before inserting or updating them. Once every element has been
 * handled, any local group whose id was not returned is hard-deleted, so the table ends up holding
 * the groups in the latest response.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Grupo;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGruposREST {

    /**
     * The first flag is passed to sync as forceSync, so syncing for the logged-in user rewrites
     * every returned group even when its timestamps are unchanged.
     */
    public boolean execute(boolean syncGrupoApenasDoUsuarioLogado, User user) {
        ArrayList<RESTParam> postParam = new ArrayList<>();

        if (user != null) {
            postParam.add(new RESTParam("with_username", user.getUsuario()));
        }

        String retorno = RESTApi.RESTBuilder.newBuilder()
                .uri("get_grupos")
                .formParamsBody(postParam)
                .ignoreHttpErrorCodes(HttpURLConnection.HTTP_NOT_FOUND)
                .build()
                .readString();

        // A null body is reported as success with no local changes, unlike a remote error or an
        // unreadable body, which return false.
        if (retorno != null) {
            if (syncGrupoApenasDoUsuarioLogado)
                return sync(retorno, true);
            else
                return sync(retorno, false);
        } else
            return true;
    }

    /**
     * result tracks the last element: it is true after each save or skip and for an empty array,
     * and false after the first element that throws.
     */
    private boolean sync(String httpResult, boolean forceSync) {
        JSONParser jsonParser = new JSONParser(httpResult);
        if (jsonParser.hasRemoteError()) {
            return false;
        }

        boolean result = false;

        try {
            JSONArray jsonArray = jsonParser.getJSONArray();
            int jsonLength = jsonArray.length();

            if (jsonLength == 0) {
                result = true;
            }

            JSONObject object;

            List<Integer> grupoIdList = new LinkedList<>();

            for (int i = 0; i < jsonLength; i++) {
                try {
                    object = (JSONObject) jsonArray.get(i);

                    // Campos obrigatórios
                    int id = object.getInt("id");
                    String createdAt = object.isNull("created_at") ? null : object.getString("created_at");
                    String updatedAt = object.isNull("updated_at") ? null : object.getString("updated_at");
                    String deletedAt = object.isNull("deleted_at") ? null : object.getString("deleted_at");
                    String disabledAt = object.isNull("disabled_at") ? null : object.getString("disabled_at");

                    // The id is recorded before the equality check, so a group skipped as
                    // unchanged still counts as returned and survives the cleanup.
                    grupoIdList.add(id);

                    // Usar ID, created_at, updated_at e deleted_at para verificar caso já exista no banco de dados
                    Grupo grupo = Grupo.findById(Grupo.class, id);
                    if (grupo == null) {
                        grupo = new Grupo();
                    } else {
                        // A mismatch on id or the created, updated or deleted timestamps rewrites
                        // the row; disabled_at is not part of this check.
                        if (!grupo.equals(id, createdAt, updatedAt, deletedAt)) {
                            // Se não for igual fazer insert com create e delete
                        } else {
                            // Se for igual, pular e pegar próximo
                            if (forceSync)
                                result = true;
                            else {
                                result = true;
                                continue;
                            }
                        }
                    }

                    grupo.setId(id);
                    // nome, descricao, permissao and lang are required, and a missing key throws
                    // and stops the sync. Absent optional values default as follows: cancellation
                    // permission to Grupo.CANCELAMENTO_ATV_DESABILITADO, modo_execucao to 3,
                    // exec_opt to Grupo.EXEC_OPT_HERDADO.
                    grupo.setNome(object.getString("nome"));
                    grupo.setDescricao(object.getString("descricao"));
                    grupo.setPermissao(object.getInt("permissao"));
                    grupo.setLang(object.getInt("lang"));
                    grupo.setPermCancelamentoAtividade(object.isNull("perm_cancelar_atividades") ? Grupo.CANCELAMENTO_ATV_DESABILITADO : object.getInt("perm_cancelar_atividades"));
                    grupo.setModoExecucao(object.isNull("modo_execucao") ? 3 : object.getInt("modo_execucao"));
                    grupo.setExecOpt(object.isNull("exec_opt") ? Grupo.EXEC_OPT_HERDADO : object.getInt("exec_opt"));
                    grupo.setCreatedAt(createdAt);
                    grupo.setUpdatedAt(updatedAt);
                    grupo.setDeletedAt(deletedAt);
                    grupo.setDisabledAt(disabledAt);

                    // Groups found by findById are updated in place; new ones, having no local id,
                    // are inserted.
                    if (grupo.getLocalId() == null)
                        grupo.insertOnlyData();
                    else
                        grupo.updateOnlyData();

                    result = true;
                } catch (Exception ex) {
                    QLog.e(GetLabelsREST.class, ex);
                    result = false;
                    // After a break, the remaining elements are never read, so the cleanup
                    // below is skipped to keep their local rows.
                    break;
                }
            }

            // Garante que nenhum grupo que não retornou do back-end fique salvo no banco local.
            if (result) {
                // Example: with local groups 1, 2 and 5 and a response holding 1 and 2, group 5 is
                // hard-deleted. An empty array also sets result true, so it deletes every local
                // group.
                for (Grupo g : Grupo.list(Grupo.class)) {
                    if (!grupoIdList.contains(g.getId()))
                        g.delete(ORMEntity.DeleteMode.HARD);
                }
            }

        } catch (Exception ex) {
            // Reached when the body cannot be read as a JSON array or the cleanup throws; the sync
            // then returns false.
            QLog.e(GetGruposREST.class, ex);
            result = false;
        }
        return result;
    }
}
