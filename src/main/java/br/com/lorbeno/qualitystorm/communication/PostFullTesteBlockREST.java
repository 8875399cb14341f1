/*
 * Sends a whole test, serialized to JSON, to post_full_teste_block and merges the server's reply
 * into the local test and its related rows. execute posts the test. When no reply comes back for a
 * test that has no remote id, it asks GetTesteAlteradoBlockREST whether the server already holds
 * the test and adopts that id. sync reads the reply, sets the remote id and sync flags, and then
 * updateTesteWithRemoteData copies product, data, result items, time logs and remote update time
 * through updateResultadoTesteItems and updateTesteTempoLogs. mTeste carries the test from execute
 * into sync.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.UserDataSyncService;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFullTesteBlockREST {

    private Teste mTeste;

    /**
     * Returns false when toJson yields null or no reply arrives, even when the recovery lookup
     * finds an id; otherwise it returns the result of sync.
     */
    public boolean execute(Teste teste) {

        mTeste = teste;

        List<RESTParam> params = new ArrayList<RESTParam>();

        JSONObject jsonTeste = teste.toJson();

        if (jsonTeste == null) {
            return false;
        }

        // The entire test goes as one form parameter named teste that holds the JSON text.
        params.add(new RESTParam("teste", jsonTeste.toString()));

        String resultJson = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("post_full_teste_block")
                .gzip(false)
                .formParamsBody(params)
                .build()
                .readString();

        // No response for a test without remote id: try to recover the id from the server
        if(resultJson == null && teste.getId() == null) {
            // The lookup runs with setWithDeleted(true) and setWithUpdatedAt(false).
            GetTesteAlteradoBlockREST restTeste = new GetTesteAlteradoBlockREST(teste);
            restTeste.setWithDeleted(true);
            restTeste.setWithUpdatedAt(false);
            boolean resultCheck = restTeste.execute();
            if(resultCheck) {
                // The test's field timestamp is the key for finding its server reference; only a
                // match sets the id and saves the test.
                Teste.TesteReferencia testeReferencia = restTeste.getListTesteReferencia(teste.getFieldTimestamp());
                if(testeReferencia != null) {
                    teste.setId(testeReferencia.id);
                    teste.updateOnlyData();
                }
            }
        }

        // A test whose id was just recovered still returns false here, because no reply was
        // received.
        if (resultJson != null) {
            return sync(resultJson);
        }
        
        return false;
    }
    
    private boolean sync(String resultJson) {
        JSONParser parser = new JSONParser(resultJson);
        if (parser.hasRemoteError()) {
            // A remote error is stored as remoteCheck 2 and saved, while a reply with an id resets
            // it to 0.
            mTeste.setRemoteCheck(2);
            mTeste.updateOnlyData();
            return false;
        } else {

            boolean result = false;

            try{
                JSONObject jsonObject = parser.getJSONObject();

                Integer idRemoto = null;

                if (jsonObject.isNull("id")) {
                    idRemoto = null;
                } else {
                    idRemoto = jsonObject.getInt("id");
                }

                if (idRemoto != null) {
                    // The id, block-synced flag and remoteCheck are saved before the merge, so
                    // they persist even if the merge fails and result becomes false.
                    mTeste.setId(idRemoto);
                    mTeste.setBlockSynced(true);
                    mTeste.setRemoteCheck(0);
                    mTeste.updateOnlyData();
                    result = updateTesteWithRemoteData(this.mTeste, resultJson);
                    if (result) {
                        // The rejection-reason rows get the new remote test id only after the
                        // merge succeeds.
                        if(this.mTeste.testeMotivoReprovacaos(true) != null) {
                            for (TesteMotivoReprovacao item: this.mTeste.testeMotivoReprovacaos(true)) {
                                item.setTesteId(idRemoto);
                                item.updateOnlyData();
                            }
                        }
                    }
                } else {
                    // A reply without an id counts as success only for a test already marked
                    // deleted locally.
                    result = this.mTeste.isDeleted();
                }
            }catch (Exception e) {
                QLog.e(PostFullTesteBlockREST.class, e);
            }

            return result;
        }
    }

    /**
     * Parses the raw reply again with org.json. Returns true once either the fields or the
     * deletion have been stored; empty text returns false, and any JSON or save error is logged
     * and returns false.
     */
    private boolean updateTesteWithRemoteData(Teste teste, String resultJson) {
        if(TextUtils.isEmpty(resultJson)) {
            return false;
        }
        try {
            JSONObject returnedJson = new JSONObject(resultJson);

            String deletedAt = returnedJson.isNull("deleted_at") ? null : returnedJson.getString("deleted_at");
            // When the server reports the test as deleted, only deleted_at is stored and the rest
            // of the reply is ignored.
            if(!(deletedAt != null)) {
                // getJSONObject throws when produto is missing, which lands in the catch and
                // returns false before anything of the test is saved.
                JSONObject jsonLista = returnedJson.getJSONObject("produto");
                if (jsonLista != null) {
                    teste.setProdutoId(jsonLista.isNull("id") ? null : jsonLista.getInt("id"));
                }
                teste.setDados(returnedJson.isNull("dados") ? null : returnedJson.getString("dados").toString());

                JSONArray jsonArrayResultadoTesteItems = returnedJson.getJSONArray("resultado_teste_items");
                if(jsonArrayResultadoTesteItems == null) {
                    return false;
                }

                updateResultadoTesteItems(jsonArrayResultadoTesteItems);

                // teste_tempo_logs and remote_updated_at are optional, so each is read only when
                // its key is present.
                if(returnedJson.has("teste_tempo_logs")) {
                    JSONArray jsonArrayTesteTempoLogs = returnedJson.getJSONArray("teste_tempo_logs");
                    updateTesteTempoLogs(teste, jsonArrayTesteTempoLogs);
                }

                if(returnedJson.has("remote_updated_at")) {
                    teste.setRemoteUpdatedAt(returnedJson.isNull("remote_updated_at")? null : returnedJson.getString("remote_updated_at"));
                }

                // The test is saved once, after all remote fields are applied; the result items
                // and time logs are saved earlier, row by row.
                teste.updateOnlyData();

            } else {
                teste.setDeletedAt(deletedAt);
                teste.updateOnlyData();

            }

            return true;
        } catch (Exception e) {
            QLog.e(UserDataSyncService.class, e);
            return false;
        }
    }

    /**
     * For each returned item, finds the local row with the same field_timestamp and overwrites its
     * id, status, results, option id and code. Items with no local match are skipped, and when
     * several rows match only the first is updated. A missing field_timestamp or id throws and
     * stops the loop, but rows saved before that stay saved.
     */
    private void updateResultadoTesteItems(JSONArray jsonArray) throws JSONException {
        if(jsonArray.length() > 0) {

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(jsonObject != null) {
                    String fieldTimestamp = jsonObject.getString("field_timestamp");
                    int id = jsonObject.getInt("id");
                    List<ResultadoTesteItem> resultadoTesteItemList = ResultadoTesteItem.findByValue(ResultadoTesteItem.class, fieldTimestamp, "field_timestamp");
                    if(!resultadoTesteItemList.isEmpty()) {
                        ResultadoTesteItem resultadoTesteItem = resultadoTesteItemList.get(0);
                        resultadoTesteItem.setId(id);
                        resultadoTesteItem.setStatus(jsonObject.isNull("status")? null : jsonObject.getInt("status"));
                        resultadoTesteItem.setResultadoExtra(jsonObject.isNull("resultado_extra") ? null : jsonObject.getString("resultado_extra"));
                        resultadoTesteItem.setResultado(jsonObject.isNull("resultado") ? null : jsonObject.getString("resultado"));
                        resultadoTesteItem.setOpcaoResultadoId(jsonObject.isNull("opcao_resultado_id")? null : jsonObject.getInt("opcao_resultado_id"));
                        resultadoTesteItem.setCodigo(jsonObject.isNull("codigo") ? null : jsonObject.getString("codigo"));
                        resultadoTesteItem.updateOnlyData();
                    }

                }
            }

        }
    }

    /**
     * Upserts each returned time log keyed by field_timestamp: a timestamp with no local row
     * creates a new row, which is inserted, and a known one is updated. Every log is tied to this
     * test's remote id and local id. user_id and uid are required; a missing one throws and stops
     * the loop after earlier logs were saved.
     */
    private void updateTesteTempoLogs(Teste teste, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int id = jsonObject.getInt("id");
            // A JSON null field_timestamp passes null to findByFieldtimestamp, and the new row's
            // timestamp also stays null.
            Long fieldTimestamp = jsonObject.isNull("field_timestamp")? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");
            boolean insert = false;

            TesteTempoLog testeTempoLog = TesteTempoLog.findByFieldtimestamp(TesteTempoLog.class, fieldTimestamp);

            if (testeTempoLog == null) {
                testeTempoLog = new TesteTempoLog();
                testeTempoLog.setId(id);
                testeTempoLog.setFieldTimestamp(fieldTimestamp);
                insert = true;
            }

            if (testeTempoLog != null) {
                testeTempoLog.setId(id);
                testeTempoLog.setTesteId(teste.getId());
                testeTempoLog.setFieldTimestamp(fieldTimestamp);
                testeTempoLog.setTesteLocalId(teste.getLocalId());
                testeTempoLog.setTimestamp(jsonObject.isNull("timestamp")?null:jsonObject.getString("timestamp"));
                testeTempoLog.setPause(jsonObject.isNull("is_pause")?null:jsonObject.getBoolean("is_pause"));
                testeTempoLog.setAutomatic(jsonObject.isNull("is_automatic")?null:jsonObject.getBoolean("is_automatic"));
                testeTempoLog.setObservacao(jsonObject.isNull("observacao")?null:jsonObject.getString("observacao"));
                testeTempoLog.setUserId(jsonObject.getInt("user_id"));
                testeTempoLog.setUid(jsonObject.getString("uid"));
                testeTempoLog.setCreatedAt(jsonObject.isNull("created_at")?null:jsonObject.getString("created_at"));
                testeTempoLog.setUpdatedAt(jsonObject.isNull("updated_at")?null:jsonObject.getString("updated_at"));
                testeTempoLog.setDeletedAt(jsonObject.isNull("deleted_at")?null:jsonObject.getString("deleted_at"));
                testeTempoLog.setDisabledAt(jsonObject.isNull("disabled_at")?null:jsonObject.getString("disabled_at"));
                // The insert flag set above decides between insert for a new row and
                // updateOnlyData for an existing one.
                if(insert) {
                    testeTempoLog.insert();
                } else {
                    testeTempoLog.updateOnlyData();
                }
            }
        }
    }

}
