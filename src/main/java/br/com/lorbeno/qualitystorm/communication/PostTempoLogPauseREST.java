/*
 * Sends a pause entry for a test's time log to the server and mirrors the record the server sends
 * back into the local database. The Teste overload finds the test's last start entry and reuses
 * its uid, so a pause is only posted when such an entry exists. The int overload builds the JSON
 * body, posts it and passes any non-null reply to sync. sync creates or updates the TesteTempoLog
 * matching the server id and returns it. On a missing reply, a remote error or any exception, null
 * is returned.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.dto.TesteTempoLogPauseRequest;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Processa o método post_teste_tempoLog/pause
 */
public class PostTempoLogPauseREST {

    public static final String ROUTE_POST = "post_teste_tempoLog/pause";

    private String timestamp;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public TesteTempoLog execute(Teste teste, boolean automatic, String observacao) {
        // The pause is linked to the start entry through its uid; with no start entry there is
        // nothing to pause, so null is returned without any network call.
        TesteTempoLog testeTempoLog = teste.getTempoLogLastStart();
        if (testeTempoLog == null) {
            return null;
        }
        return execute(teste.getId(), automatic, observacao, testeTempoLog.getUid());
    }

    public TesteTempoLog execute(final int testeId, final boolean automatic, final String observacao, final String uid) {
        // inicio e timestamp são os mesmos em start pause
        String isoDateTime = DateUtils.nowIsoDateTime();
        // gera o body
        String jsonBody = JsonUtils.writeAsString(new TesteTempoLogPauseRequest(isoDateTime, isoDateTime, testeId, automatic ? 1 : 0, uid, observacao));

        // processa o post
        String response = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri(ROUTE_POST)
                .gzip(false)
                .ignoreAllHttpErrors(true)
                .rawBody(jsonBody)
                .build()
                .readString();

        // A null reply leads to a null result rather than an exception, the same result as a
        // remote error.
        if (response != null) {
            return sync(response);
        }

        return null;
    }

    private TesteTempoLog sync(String response) {
        JSONParser jsonParser = new JSONParser(response);
        if (jsonParser.hasRemoteError()) {
            return null;
        }

        TesteTempoLog tempoLog = null;
        try {
            JSONObject jObj = jsonParser.getJSONObject();
            int id = jObj.getInt("id");
            // field_timestamp is read as a Long through JsonUtils; a JSON null stays null instead
            // of being converted.
            Long fieldTimestamp = jObj.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jObj, "field_timestamp");
            // The local test is looked up by the server's teste_id only to fill the local foreign
            // key; if it is not stored locally, TesteLocalId is set to null.
            Teste teste = Teste.findById(Teste.class, jObj.getInt("teste_id"));

            // Reusing the row that has the same server id keeps repeated replies for one entry
            // from creating duplicate rows; only a new object goes through insert below.
            tempoLog = TesteTempoLog.findById(TesteTempoLog.class, id);
            if (tempoLog == null) {
                tempoLog = new TesteTempoLog();
            }
            tempoLog.setId(jObj.getInt("id"));
            tempoLog.setTesteId(jObj.getInt("teste_id"));
            tempoLog.setTesteLocalId(teste != null ? teste.getLocalId() : null);
            tempoLog.setInicio(jObj.isNull("inicio") ? null : jObj.getString("inicio"));
            tempoLog.setTimestamp(jObj.isNull("timestamp") ? null : jObj.getString("timestamp"));
            tempoLog.setPause(jObj.isNull("is_pause") ? null : jObj.getBoolean("is_pause"));
            tempoLog.setAutomatic(jObj.isNull("is_automatic") ? null : jObj.getBoolean("is_automatic"));
            tempoLog.setUserId(jObj.getInt("user_id"));
            tempoLog.setFieldTimestamp(fieldTimestamp);
            tempoLog.setUid(jObj.isNull("uid") ? null : jObj.getString("uid"));
            tempoLog.setObservacao(jObj.isNull("observacao") ? null : jObj.getString("observacao"));
            tempoLog.setCreatedAt(jObj.isNull("created_at") ? null : jObj.getString("created_at"));
            tempoLog.setUpdatedAt(jObj.isNull("updated_at") ? null : jObj.getString("updated_at"));
            tempoLog.setDeletedAt(jObj.isNull("deleted_at") ? null : jObj.getString("deleted_at"));
            tempoLog.setDisabledAt(jObj.isNull("disabled_at") ? null : jObj.getString("disabled_at"));

            if (tempoLog.getLocalId() == null) {
                tempoLog.insert();
            } else {
                tempoLog.update();
            }
        } catch (Exception e) {
            // Any failure is logged and null returned, including a missing id, teste_id or user_id
            // (getInt throws) or a database error, so callers cannot tell this apart from a remote
            // error.
            QLog.e(PostTempoLogPauseREST.class, e);
            tempoLog = null;
        }
        return tempoLog;
    }
}
