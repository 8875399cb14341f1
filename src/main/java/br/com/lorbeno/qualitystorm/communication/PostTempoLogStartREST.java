/*
 * Starts a time-log entry for a test and stores the server's record locally. execute generates a
 * random UUID as the entry's uid and uses the current time as both start and timestamp. It posts
 * the body and hands any non-null reply to sync. sync creates or updates the row by server id,
 * then records the saved uid through storeUid, keyed by the test's local id and the logged-in
 * user. The result is null when there is no reply, on a remote error or on any exception.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.dto.TesteTempoLogStartRequest;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Processa o método post_teste_tempoLog/start
 */
public class PostTempoLogStartREST {

    public static final String ROUTE_POST = "post_teste_tempoLog/start";

    public TesteTempoLog execute(Teste teste) {
        // A fresh UUID is created on every call, so each start gets its own uid; the uid later
        // kept locally is the one read back from the reply.
        String uid = UUID.randomUUID().toString();
        String isoDateTime = DateUtils.nowIsoDateTime();
        // gera o body
        String jsonBody = JsonUtils.writeAsString(new TesteTempoLogStartRequest(isoDateTime, isoDateTime, teste.getId(), uid));

        // processa o post
        String response = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri(ROUTE_POST)
                .gzip(false)
                .rawBody(jsonBody)
                .ignoreAllHttpErrors(true)
                .build()
                .readString();

        // A null reply means nothing is saved and null is returned.
        if (response != null) {
            return sync(teste, response);
        }
        return null;
    }

    private TesteTempoLog sync(Teste teste, String response) {
        JSONParser jsonParser = new JSONParser(response);
        if (jsonParser.hasRemoteError()) {
            return null;
        }
        TesteTempoLog tempoLog = null;
        try {
            JSONObject jObj = jsonParser.getJSONObject();
            int id = jObj.getInt("id");
            Long fieldTimestamp = jObj.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jObj, "field_timestamp");

            tempoLog = TesteTempoLog.findById(TesteTempoLog.class, id);
            if (tempoLog == null) {
                tempoLog = new TesteTempoLog();
            }
            tempoLog.setId(jObj.getInt("id"));
            // Test ids are taken from the Teste passed in, not from the reply, so the local link
            // never depends on a lookup.
            tempoLog.setTesteId(teste.getId());
            tempoLog.setTesteLocalId(teste.getLocalId());
            tempoLog.setInicio(jObj.isNull("inicio") ? null : jObj.getString("inicio"));
            tempoLog.setTimestamp(jObj.isNull("timestamp") ? null : jObj.getString("timestamp"));
            tempoLog.setPause(jObj.isNull("is_pause") ? null : jObj.getBoolean("is_pause"));
            tempoLog.setAutomatic(jObj.isNull("is_automatic") ? null : jObj.getBoolean("is_automatic"));
            tempoLog.setFieldTimestamp(fieldTimestamp);
            tempoLog.setUserId(jObj.getInt("user_id"));
            tempoLog.setUid(jObj.isNull("uid") ? null : jObj.getString("uid"));
            tempoLog.setObservacao(jObj.isNull("observacao") ? null : jObj.getString("observacao"));
            tempoLog.setCreatedAt(jObj.isNull("created_at") ? null : jObj.getString("created_at"));
            tempoLog.setUpdatedAt(jObj.isNull("updated_at") ? null : jObj.getString("updated_at"));
            tempoLog.setDeletedAt(jObj.isNull("deleted_at") ? null : jObj.getString("deleted_at"));
            tempoLog.setDisabledAt(jObj.isNull("disabled_at") ? null : jObj.getString("disabled_at"));

            // A row found by server id already has a local id and is updated; a new object has
            // none and is inserted.
            if (tempoLog.getLocalId() == null) {
                tempoLog.insert();
            } else {
                tempoLog.update();
            }

            // storeUid runs after the row is saved and only for a non-empty uid; it needs a
            // logged-in user, and an exception here still returns null even though the row is
            // already stored.
            if (!TextUtils.isEmpty(tempoLog.getUid())) {
                TesteTempoLog.storeUid(teste.getLocalId(), UserSession.getLoggedUser().getId(), tempoLog.getUid());
            }
        } catch (Exception e) {
            QLog.e(PostTempoLogStartREST.class, e);
            tempoLog = null;
        }
        return tempoLog;
    }
}
