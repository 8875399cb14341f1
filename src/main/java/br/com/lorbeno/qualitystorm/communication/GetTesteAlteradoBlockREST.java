/*
 * Posts a batch of local tests with their sync timestamps to the get_testes_atualizados route and
 * collects the references the server returns. A constructor fixes the tests and the last sync
 * time, the two setters toggle deleted records and updated_at, execute builds and posts the form,
 * and syncTestesBlockExecute fills mListTestesReferencia, which the two getters then read.
 * References accumulate across calls on the same instance, since the shown code only ever adds to
 * that list.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilizada para sincronizar blocos de testes realizados
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GetTesteAlteradoBlockREST {
    public static final String ROUTE_POST = "get_testes_atualizados";

    protected List<Teste> mListTestes;
    // Filled only by syncTestesBlockExecute, one entry per object in the server reply.
    protected List<Teste.TesteReferencia> mListTestesReferencia;
    // Epoch millis sent as the datetime parameter; stays 0 with the single-test constructor, so
    // that call sends the datetime of Date(0).
    protected long mLastSyncMillis;
    protected boolean mWithDeleted = true;
    protected boolean mWithUpdatedAt = true;

    public GetTesteAlteradoBlockREST(Teste item) {
        mListTestes = new LinkedList<>();
        mListTestes.add(item);
        mListTestesReferencia = new LinkedList<>();
    }

    public GetTesteAlteradoBlockREST(List<Teste> listTestes, long lastSyncMillis) {
        // The caller's list is kept by reference, so changes to it before execute change what is
        // sent.
        mListTestes = listTestes;
        mListTestesReferencia = new LinkedList<>();
        mLastSyncMillis = lastSyncMillis;
    }

    /**
     * Adiciona o parâmetro para informar se deve ou não receber registros
     * removidos (deletados).
     *
     * @param withDeleted
     * @return
     */
    public GetTesteAlteradoBlockREST setWithDeleted(boolean withDeleted) {
        mWithDeleted = withDeleted;
        return this;
    }

    /**
     * Adiciona o timestamp de última atualização ao chamar a API REST
     * @param withUpdatedAt
     * @return
     */
    public GetTesteAlteradoBlockREST setWithUpdatedAt(boolean withUpdatedAt) {
        mWithUpdatedAt = withUpdatedAt;
        return this;
    }

    public Boolean execute() {
        List<RESTParam> listParam = new ArrayList<>();
        JSONObject jsonObj;
        JSONArray jsonTesteArray = new JSONArray();

        if ( mListTestes.size() > 0 )
        {
            // Each test becomes a JSON object holding only its non-null fields; a test whose
            // serialization throws is logged and skipped, and the rest are still sent.
            for ( Teste teste : mListTestes ) {
                try {
                    jsonObj = new JSONObject();

                    if (teste.getId() != null)
                        jsonObj.put("id", String.valueOf(teste.getId()));
                    if (teste.getFieldTimestamp() != null)
                        jsonObj.put("field_timestamp", String.valueOf(teste.getFieldTimestamp()));
                    if ( mWithUpdatedAt ) {
                        String remoteUpdatedAt = teste.getRemoteUpdatedAt();
                        // Prefers the remote updated_at and falls back to the local one, so a test
                        // never synced still reports its local time.
                        if ( remoteUpdatedAt == null && teste.getUpdatedAt() != null)
                            remoteUpdatedAt = teste.getUpdatedAt();

                        if ( remoteUpdatedAt != null ) {
                            jsonObj.put("updated_at", remoteUpdatedAt);
                        }
                    }

                    jsonTesteArray.put(jsonObj);

                }catch (Exception e) {
                    QLog.e(GetTesteAlteradoBlockREST.class, e);
                }
            }
        }

        // When no test was serialized no parameters are added at all, but the request below is
        // still sent with an empty form.
        if ( jsonTesteArray.length() > 0 ) {

            String datetime = DateUtils.formatToIsoDateTime(new Date(mLastSyncMillis));
            String strArrayTestes = jsonTesteArray.toString();

            listParam.add(new RESTParam("testes", strArrayTestes));
            listParam.add(new RESTParam("datetime", datetime));
            // The server expects the flag as "1" or "0", not as a boolean word.
            listParam.add(new RESTParam("with_deleted", mWithDeleted ? "1" : "0"));
        }

        String strResponse = RESTApi.RESTBuilder.newBuilder().method(RESTApi.Method.POST)
                .uri(ROUTE_POST)
                .encode( false )
                .gzip( false )
                .formParamsBody(listParam)
                .build()
                .readString();

        // Null (not false) tells the caller that no response body arrived.
        return (strResponse != null) ? syncTestesBlockExecute(strResponse) : null;
    }


    /**
     * Parse retorno da chamada REST do metodo "get_testes_atualizados"
     * @param strResponse
     * @return boolean
     */
    private boolean syncTestesBlockExecute(String strResponse) {

        JSONParser jsonParser = new JSONParser(strResponse);

        if ( jsonParser.hasRemoteError()) {
            return false;
        }

        boolean hasPendingBlocks = false;
        JSONArray jsonArray = null;

        try {

            jsonArray = jsonParser.getJSONArray();

            if ( jsonArray != null ) {
                // An empty array gives true with no references. A non-empty array of objects gives
                // true with one reference per element. Any element that is not an object,
                // including a leading null, is logged and returns false at once, keeping
                // references already added.
                hasPendingBlocks = jsonArray.length() == 0 || jsonArray.isNull(0);
                for (int i = 0; i < jsonArray.length(); i++) {

                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Teste.TesteReferencia ref = new Teste.TesteReferencia();
                        ref.id = jsonObject.isNull("id") ? null : jsonObject.getInt("id");
                        ref.fieldtimestamp = jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

                        mListTestesReferencia.add(ref);
                        hasPendingBlocks = true;
                    } catch ( Exception e ) {
                        QLog.e(GetTesteAlteradoBlockREST.class, e);
                        return false;
                    }

                }

            }
        } catch (Exception e) {
            QLog.e(GetTesteAlteradoBlockREST.class, e);
            // A failure outside the loop, such as a reply that is not an array, is logged and
            // reported as false.
            hasPendingBlocks = false;
        }

        return hasPendingBlocks;

    }

    public List<Teste.TesteReferencia> getListTestesReferencia() { return mListTestesReferencia; }
    // Returns the first reference whose field timestamp equals the argument, or null; references
    // without a timestamp never match.
    public Teste.TesteReferencia getListTesteReferencia( long fieldTimestamp ) {
        for ( Teste.TesteReferencia ref : mListTestesReferencia ) {
            if ( ref.fieldtimestamp != null && ref.fieldtimestamp == fieldTimestamp ) {
                return ref;
            }
        }
        return null;
    }

}
