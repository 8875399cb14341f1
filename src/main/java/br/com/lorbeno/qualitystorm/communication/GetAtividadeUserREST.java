/*
 * Synchronizes the local AtividadeUser rows (activity-to-user links) of one user with
 * "get_atividade_users". execute decides between a full and an incremental request from the newest
 * stored updated_at for that user. Each returned row is skipped if unchanged, deleted locally if
 * it carries deleted_at, or otherwise inserted or updated. After a full sync in which no item
 * failed, the user's local rows that the server did not return are hard-deleted. The fields pass
 * the run's user and timestamp into the parse step, and execute is synchronized so concurrent runs
 * do not overwrite them.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeUser;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.microsoft.identity.common.internal.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAtividadeUserREST {

  /**
   * Null or empty means a full sync, the only case in which rows missing from the reply are
   * removed.
   */
  private String withUpdatedAt = null;
  /**
   * Read by the cleanup lambda to limit deletions to this user's rows.
   */
  private int userId;

  public GetAtividadeUserREST() {
  }

  public synchronized boolean execute(int userId) {
    boolean executed = false;
    this.userId = userId;
    List<RESTParam> params = new LinkedList<>();
    params.add(new RESTParam("user_id", Integer.toString(userId)));

    // Finds the largest updated_at among rows whose user_id equals userId.
    withUpdatedAt = AtividadeUser.maxUpdatedAtAndUserId(AtividadeUser.class, "user_id", userId);
    if (!StringUtil.isEmpty(withUpdatedAt)) {
      params.add(new RESTParam("with_updated_at", withUpdatedAt));
      params.add(new RESTParam("status_all", Boolean.toString(true)));
      params.add(new RESTParam("with_trashed", Boolean.toString(true)));
    }

    String jsonResponse = RESTApi.RESTBuilder.newBuilder()
            .formParamsBody(params)
            .uri("get_atividade_users")
            .build()
            .readString();
    if (jsonResponse != null)
      executed = syncAtividadeUserExecute(jsonResponse);


    return executed;
  }


  private boolean syncAtividadeUserExecute(String jsonArray) {
    JSONParser json = new JSONParser(jsonArray);
    if (json.hasRemoteError())
      return false;

    boolean executed = false;
    try {

      JSONArray atividadeUsers = json.getJSONArray();

      int count = atividadeUsers.length();
      // devido aos filtros serem passados alteará a execução
      executed = count == 0;

      // utilizará listado para validar se as atividades que estam no aplicativo foram removidas no servidor
      List<Integer> ids = new LinkedList<>();
      boolean failed = false;

      for (int i = 0; i < count; i++) {
        try {
          JSONObject object = (JSONObject) atividadeUsers.get(i);

          int id = object.getInt("id");
          // Any non-null deleted_at marks the row as deleted on the server.
          boolean isDelete = !object.isNull("deleted_at");

          String createdAt = object.isNull("created_at") ? null : object.getString("created_at");
          String updatedAt = object.isNull("updated_at") ? null : object.getString("updated_at");
          String deletedAt = object.isNull("deleted_at") ? null : object.getString("deleted_at");

          // An unchanged row is still added to ids, so the full-sync cleanup keeps it, but it does
          // not set executed.
          AtividadeUser atividadeUser = AtividadeUser.findById(AtividadeUser.class, id);
          if (atividadeUser == null) {
            // create
            atividadeUser = new AtividadeUser();
            atividadeUser.setId(id);
          } else if (atividadeUser.equals(id, createdAt, updatedAt, deletedAt)) {
            // não possui alterações, então nada fará
            ids.add(id);
            continue;
          }

          // The fields are copied and saved only for rows that are not deleted.
          if (!isDelete) {
            atividadeUser.setAtividadeId(object.getInt("atividade_id"));
            atividadeUser.setUserId(object.getInt("user_id"));

            atividadeUser.setCreatedAt(createdAt);
            atividadeUser.setUpdatedAt(updatedAt);
            atividadeUser.setDeletedAt(deletedAt);
            atividadeUser.setDisabledAt(object.isNull("disabled_at") ? null : object.getString("disabled_at"));

            if (atividadeUser.getLocalId() == null) {
              atividadeUser.insertOnlyData();
            } else {
              atividadeUser.updateOnlyData();
            }

            // Only saved rows are recorded here; deleted rows are removed right away in the else
            // branch.
            ids.add(id);
          } else {
            // The local row is removed without copying the server fields. For a row new to the
            // device, this runs on an entity that was never saved.
            deleteAtividadeUser(atividadeUser);
          }
          executed = true;

        } catch (Exception e) {
          QLog.e(GetAtividadeUserREST.class, e);
          // The first failing item stops the loop and makes the result false; cleanup is then
          // skipped.
          executed = false;
          failed = true;
          break;
        }
      }


      // Example: the user has local rows 5, 7 and 9 and a full sync returns 5 and 9, so row 7 is
      // hard-deleted. These deletions do not cancel the linked activity's notification.
      if (!failed && TextUtils.isEmpty(withUpdatedAt)) {
        AtividadeUser.list(true, AtividadeUser.class)
                .stream()
                .forEach(atividadeUser -> {
                  if (Integer.valueOf(userId).equals(atividadeUser.getUserId())
                          && !ids.contains(atividadeUser.getId())) {
                    atividadeUser.delete(ORMEntity.DeleteMode.HARD);
                  }
                });
      }

    } catch (Exception e) {
      // Errors in reading the array or in the cleanup make the run report false.
      QLog.e(GetAtividadeUserREST.class, e);
      executed = false;
    }
    return executed;
  }

  /**
   * Cancels the notification of the linked activity, if that activity is still stored locally, and
   * then hard-deletes the link row.
   */
  private void deleteAtividadeUser(AtividadeUser atividadeUser) {
    Atividade atividade = atividadeUser.atividade();
    if (atividade != null)
      atividade.cancelNotification();

    atividadeUser.delete(ORMEntity.DeleteMode.HARD);
  }

}
