/*
 * Synchronizes the local Atividade rows of one user with "get_atividades". execute looks up the
 * newest stored updated_at for that user. If one exists, the request becomes incremental and also
 * asks for trashed rows and all statuses; otherwise it is a full sync. syncAtividadesExecute
 * upserts each returned activity by server id, rebuilds its tag links, and then sweeps every local
 * activity to remove deleted, long-finalized or, on a full sync, no longer returned ones. The two
 * fields carry the run's state from execute into the parse step, and execute is synchronized so
 * concurrent runs do not overwrite them.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeTag;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.microsoft.identity.common.internal.util.StringUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAtividadeREST {

  /**
   * Null or empty means a full sync. Only then may the cleanup delete local activities that are
   * missing from the reply.
   */
  private String withUpdatedAt = null;
  /**
   * Stamped on every upserted activity as its sync user and compared in the cleanup, so only this
   * user's activities are removed as missing.
   */
  private Integer syncUserId = null;

  public GetAtividadeREST() {
  }

  /**
   * Returns true only when a body was read and every returned item was processed, or the array was
   * empty.
   */
  public synchronized boolean execute(int userId) {
    boolean executed = false;
    syncUserId = userId;
    List<RESTParam> params = new LinkedList<>();
    params.add(new RESTParam("user_id", Integer.toString(userId)));
    // Looks up the largest updated_at among rows whose sync_user_id equals userId.
    withUpdatedAt = Atividade.maxUpdatedAtAndUserId(Atividade.class, "sync_user_id", userId);
    if (!StringUtil.isEmpty(withUpdatedAt)) {
      params.add(new RESTParam("with_updated_at", withUpdatedAt));
      params.add(new RESTParam("with_trashed", Boolean.toString(true)));
      params.add(new RESTParam("status_all", Boolean.toString(true)));
    }

    String jsonResponse = RESTApi.RESTBuilder.newBuilder()
            .formParamsBody(params)
            .uri("get_atividades")
            .build()
            .readString();
    if (jsonResponse != null)
      executed = syncAtividadesExecute(jsonResponse);

    return executed;
  }


  private boolean syncAtividadesExecute(String jsonArray) {
    JSONParser json = new JSONParser(jsonArray);
    if (json.hasRemoteError())
      return false;

    boolean executed = false;
    try {
      JSONArray atividades = json.getJSONArray();

      int count = atividades.length();
      // devido aos filtros serem passados alteará a execução
      executed = count == 0;

      // utilizará listado para validar se as atividades que estam no aplicativo foram removidas no servidor
      List<Integer> ids = new LinkedList<>();
      // Each item is upserted independently, and each item that succeeds sets executed back to
      // true.
      for (int i = 0; i < count; i++) {
        try {
          JSONObject object = (JSONObject) atividades.get(i);
          int id = object.getInt("id");
          // An existing row with the server id is updated; otherwise a new entity takes that id.
          // The local id being null at the save step then selects insert over update.
          Atividade atividade = Atividade.findById(Atividade.class, id);
          if (atividade == null) {
            atividade = new Atividade();
            atividade.setId(id);
          }

          // When "teste" is absent, the stored teste id and timestamp are left unchanged instead
          // of cleared.
          boolean hasTeste = !object.isNull("teste");
          if (hasTeste) {
            JSONObject jsonTeste = object.getJSONObject("teste");
            atividade.setTesteId(jsonTeste.isNull("id") ? null : jsonTeste.getInt("id"));
            atividade.setTesteFieldtimestamp(jsonTeste.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonTeste, "field_timestamp"));
          }

          int status = object.getInt("status");
          atividade.setStatus(status);
          // A pending status is raised to in-execution when the reply carries a teste or the local
          // entity already links one. For example, status STATUS_PENDENTE with "teste": {"id": 3}
          // is stored as STATUS_EM_EXECUCAO.
          if (status == Atividade.STATUS_PENDENTE) {
            if (hasTeste) {
              atividade.setStatus(Atividade.STATUS_EM_EXECUCAO);
            } else if (atividade.teste() != null) {
              atividade.setStatus(Atividade.STATUS_EM_EXECUCAO);
            }
          }

          atividade.setAgregador(object.isNull("agregador") ? null : object.getString("agregador"));
          atividade.setFim(object.getString("fim"));
          atividade.setInicio(object.getString("inicio"));
          atividade.setLinhaId(object.getInt("linha_id"));
          atividade.setObservacao(object.isNull("observacao") ? null : object.getString("observacao"));
          atividade.setProduto(object.getString("produto"));
          atividade.setTempoPlanejado(object.isNull("tempo_planejado") ? null : object.getInt("tempo_planejado"));

          // A missing "is_bloqueado" means not blocked; 1 gives true and 0 gives false.
          atividade.setBloqueado(object.has("is_bloqueado") && object.getInt("is_bloqueado") > 0);
          atividade.setUserCriadorId(object.getInt("user_criador_id"));
          atividade.setSyncUserId(syncUserId);

          // "arquivo" is changed only when the key is present; an explicit JSON null clears it.
          if (object.has("arquivo"))
            atividade.setArquivo(object.isNull("arquivo") ? null : object.getString("arquivo"));

          atividade.setCreatedAt(object.isNull("created_at") ? null : object.getString("created_at"));
          atividade.setUpdatedAt(object.isNull("updated_at") ? null : object.getString("updated_at"));
          atividade.setDeletedAt(object.isNull("deleted_at") ? null : object.getString("deleted_at"));
          atividade.setDisabledAt(object.isNull("disabled_at") ? null : object.getString("disabled_at"));

          atividade.setOrigem(object.isNull("origem") ? null : object.getString("origem"));
          atividade.setOrigemId(object.isNull("origem_id") ? null : object.getInt("origem_id"));
          if (atividade.getLocalId() == null) {
            atividade.insertOnlyData();
          } else {
            atividade.updateOnlyData();
          }

          // Old tag links are dropped before re-adding, so the links mirror the reply. An activity
          // without "tags" ends up with none.
          AtividadeTag.deleteByAtividade(atividade);

          if (object.has("tags")) {
            JSONArray jsonTags = object.getJSONArray("tags");
            for (int t = 0; t < jsonTags.length(); t++) {
              JSONObject objTag = jsonTags.getJSONObject(t);
              if (!objTag.has("nome"))
                continue;

              String nome = objTag.getString("nome");
              if (TextUtils.isEmpty(nome))
                continue;

              // Tags are matched by name, and unknown names become new Tag rows. Entries with no
              // name or an empty name are skipped.
              Tag tag = Tag.findByNome(nome);
              if (tag == null) {
                tag = new Tag();
                tag.setNome(nome);
                tag.insert();
              }

              AtividadeTag.createAtividadeTag(atividade, tag);
            }
          }
          // Collects the ids that were processed; the cleanup compares local activities against
          // this list.
          ids.add(atividade.getId());

          executed = true;
        } catch (Exception e) {
          QLog.e(GetAtividadeREST.class, e);
          // The loop stops at the first failing item, leaving ids shorter than count. The sweep
          // below still runs, but it then skips removing activities missing from the reply.
          executed = false;
          break;
        }
      }

      // Cleanup goes through every local activity. Deleted ones are removed first, then finalized
      // ones past retention. Only on a full sync where every item was processed are this user's
      // ones that the server did not return also removed.
      Atividade.list(true, Atividade.class).forEach(atividade -> {
        if (atividade.isDeleted()) {
          deleteAtividade(atividade);
        } else if (atividade.isFinalizada()) {
          String updatedAt = atividade.getUpdatedAt();
          // A finalized activity without updated_at is never expired by this sweep.
          if (updatedAt != null) {
            // finalizada a muito tempo
            Date date = DateUtils.parseDateFromIsoDateTime(updatedAt);
            // updated_at is parsed as an ISO date-time, and DateUtils decides whether the
            // retention period has passed.
            boolean isExpired = DateUtils.isRetentionExpired(date);
            if (isExpired) {
              deleteAtividade(atividade);
            }
          }
        } else if (TextUtils.isEmpty(withUpdatedAt) && ids.size() == count && syncUserId.equals(atividade.getSyncUserId())
                && !ids.contains(atividade.getId())) {
          // não está mais disponivel
          deleteAtividade(atividade);
        }
      });

    } catch (Exception e) {
      // Failures in reading the array or in the sweep make the whole run report false.
      QLog.e(GetAtividadeREST.class, e);
      executed = false;
    }
    return executed;
  }


  /**
   * Removes an activity locally in order: its notification is cancelled, its local file is deleted
   * if one is set, its tag links are removed, and then the row is hard-deleted. A null argument is
   * ignored.
   */
  public void deleteAtividade(Atividade atividade) {
    if (atividade == null)
      return;
    
    // Exclui eventual notificação
    atividade.cancelNotification();

    if (atividade.getLocalFile() != null)
      FileUtils.deleteFileUri(atividade.getLocalFile());
    
    AtividadeTag.deleteByAtividade(atividade);
    atividade.delete(ORMEntity.DeleteMode.HARD);
  }

}
