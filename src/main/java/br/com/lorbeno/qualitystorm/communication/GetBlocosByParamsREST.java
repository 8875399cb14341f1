/*
 * Downloads the blocks of one line at one version and inserts or updates each in the local Bloco
 * table. The constructor keeps the line id and version, and execute posts them as form parameters
 * with encoding turned off. syncBlocosExecute parses the JSON array and looks up each block by its
 * server id, creating a new one when none is found. It then copies the fields and inserts or
 * updates the row. The result is true for an empty array or when the passes finish, and false on a
 * missing body, a remote error or any exception while saving.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBlocosByParamsREST {

  private static final String URL = "get_blocos_by_params";

  /**
   * Holds the line id given to the constructor and is sent as linha_id.
   */
  private int mProcessoId;
  private int mVersao;

  public GetBlocosByParamsREST(int linhaId, int versao) {
    mProcessoId = linhaId;
    mVersao = versao;
  }

  public boolean execute() {
    final List<RESTParam> params = new LinkedList<>();
    params.add(new RESTParam("linha_id", String.valueOf(mProcessoId)));
    params.add(new RESTParam("versao", String.valueOf(mVersao)));

    final String response = RESTApi.RESTBuilder
      .newBuilder()
      .encode(false)
      .uri(URL)
      .formParamsBody(params)
      .build()
      .readString();

    if (response != null) {
      return syncBlocosExecute(response);
    } else {
      return false;
    }
  }

  private boolean syncBlocosExecute(String response) {
    final JSONParser parser = new JSONParser(response);

    if (parser.hasRemoteError()) {
      return false;
    } else {
      try {
        final JSONArray jsonArray = parser.getJSONArray();
        final int jsonArraySize = jsonArray.length();
        int i = 0;
        // An empty array already counts as success, since neither loop then runs.
        boolean isOk = jsonArraySize == 0;

        // every pass of the outer loop saves all items of the response again
        for (; i < jsonArraySize; i++) {
          int j = 0;
          try {
            for (; j < jsonArray.length(); j++) {
              final JSONObject jsonObject = jsonArray.getJSONObject(j);

              final int blocoId = jsonObject.getInt("id");

              // Lookup is by the server id, so a repeated id in the response updates the same row.
              Bloco bloco = Bloco.findById(Bloco.class, blocoId);
              if (bloco == null) {
                bloco = new Bloco();
              }

              bloco.setId(blocoId);
              bloco.setLinhaId(jsonObject.getInt("linha_id"));
              bloco.setVersao(jsonObject.getInt("versao"));
              bloco.setHash(jsonObject.getString("hash"));
              // A null or missing is_latest counts as false; any positive value marks the block as
              // latest.
              bloco.setLatest(!jsonObject.isNull("is_latest") && jsonObject.getInt("is_latest") > 0);
              // Optional text fields are stored as null when the JSON value is null or missing.
              bloco.setNome(jsonObject.isNull("nome") ? null : jsonObject.getString("nome"));
              bloco.setDescricao(jsonObject.isNull("descricao") ? null : jsonObject.getString("descricao"));
              bloco.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
              bloco.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
              bloco.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
              bloco.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

              // A null local id means the row has never been saved, so it is inserted; otherwise
              // the existing row is updated.
              if(bloco.getLocalId() == null){
                bloco.insert();
              }else{
                bloco.update();
              }

            }
            isOk = true;
          } catch (Exception e) {
            QLog.e(GetBlocosByParamsREST.class, e);
            isOk = false;
            break;
          }

        }
        return isOk;
      } catch (Exception e) {
        // Reached when the body cannot be read as a JSON array.
        QLog.e(GetBlocosByParamsREST.class, e);
      }
    }
    return false;
  }
}
