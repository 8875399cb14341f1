/*
 * Checks on the server whether a test already exists for an individualizer, aggregator, line and
 * tag set, through the get_check_teste route. execute sends the parameters and throws
 * RESTTransferException when no body arrives; syncCheckTesteExecute throws JSONRemoteException on
 * a remote error and otherwise fills a TesteConstraintsResult with the response code and, when
 * present, the matching test and its tag names. Transport and remote failures surface as
 * exceptions, while parse failures yield null.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.dto.TesteConstraintsResult;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.exceptions.JSONRemoteException;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTesteConstraintsREST {

    public TesteConstraintsResult execute(String individualizador, String agregador, int linhaId, List<Tag> listTag) throws RESTTransferException, JSONRemoteException {
        List<RESTParam> listParam = new ArrayList<>();

        listParam.add(new RESTParam("individualizador",individualizador));
        listParam.add(new RESTParam("linha_id", Integer.toString(linhaId)));
        // An empty or null agregador is sent as the text "null" from JSONObject.NULL, so the
        // server receives the word rather than a missing field.
        listParam.add(new RESTParam("agregador", !TextUtils.isEmpty(agregador) ? agregador : String.valueOf(JSONObject.NULL.toString())));
        // A null or empty tag list is sent as the literal "[]".
        listParam.add(new RESTParam("tags", !ListUtils.isEmpty(listTag) ? JsonUtils.toJsonArray(listTag).toString() : "[]"));

        // No method is set, so the builder's default is used.
        String strResponse = RESTApi.RESTBuilder.newBuilder()
                .uri("get_check_teste")
                .formParamsBody(listParam)
                .build()
                .readString();

        if ( strResponse == null ) {
            throw new RESTTransferException();
        }

        return syncCheckTesteExecute(strResponse);
    }

    /**
     * Parse retorno da chamada REST do método "get_check_teste"
     * @param strResponse
     * @return TesteConstraintsResult
     */
    private TesteConstraintsResult syncCheckTesteExecute(String strResponse) throws JSONRemoteException {
        JSONParser jsonParser = new JSONParser(strResponse);

        if ( jsonParser.hasRemoteError()) {
            throw new JSONRemoteException();
        }

        // The result is created before parsing, so a reply without a teste still returns an object
        // carrying only responseCode.
        TesteConstraintsResult testeConstraintsResult = new TesteConstraintsResult();
        JSONObject jsonObject = null;

        try {
            jsonObject = jsonParser.getJSONObject();
            if (jsonObject != null ) {
                if ( jsonObject.has("response")) {
                    testeConstraintsResult.responseCode = jsonObject.getInt("response");
                }
                if ( jsonObject.has("teste") && !jsonObject.isNull("teste") ) {
                    JSONObject jsonTeste = jsonObject.getJSONObject("teste");
                    // parseTeste writes straight into the result's teste and testeTags, so a new
                    // TesteConstraintsResult must already hold both; otherwise the resulting
                    // exception is caught below.
                    parseTeste(testeConstraintsResult, jsonTeste);
                }
            }
        } catch (Exception e) {
            QLog.e(GetTesteConstraintsREST.class, e);
            // Any parse failure discards the partly filled result and returns null.
            testeConstraintsResult = null;
        }
        return testeConstraintsResult;
    }


    private void parseTeste(TesteConstraintsResult testeConstraintsResult, JSONObject jsonTeste) throws JSONException {
        // id, linha_id, individualizador and user_id are required; a missing one throws
        // JSONException and the caller returns null.
        testeConstraintsResult.teste.setId(jsonTeste.getInt("id"));
        testeConstraintsResult.teste.setLinhaId(jsonTeste.getInt("linha_id"));
        testeConstraintsResult.teste.setAgregador((jsonTeste.isNull("agregador")) ? null : jsonTeste.getString("agregador"));
        testeConstraintsResult.teste.setIndividualizador(jsonTeste.getString("individualizador"));
        testeConstraintsResult.teste.setUserId(jsonTeste.getInt("user_id"));
        if ( jsonTeste.has("created_at") ) {
            // Timestamps arrive as objects whose date field holds the text, e.g. {"date":"..."}; a
            // JSON null clears the value.
            testeConstraintsResult.teste.setCreatedAt(jsonTeste.isNull("created_at") ? null : jsonTeste.getJSONObject("created_at").getString("date"));
        }
        if ( jsonTeste.has("updated_at") ) {
            testeConstraintsResult.teste.setUpdatedAt(jsonTeste.isNull("updated_at") ? null : jsonTeste.getJSONObject("updated_at").getString("date"));
        }
        if ( jsonTeste.has("tags") ) {
            JSONArray ja = jsonTeste.getJSONArray("tags");
            JSONObject jsonObjTag;
            for ( int i = 0; i < ja.length(); i++ ) {
                jsonObjTag = ja.getJSONObject(i);
                // Only the nome of each tag is kept, in server order, appended to any names
                // already in the list.
                testeConstraintsResult.testeTags.add(jsonObjTag.getString("nome"));
            }
        }
    }
}
