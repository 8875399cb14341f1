/*
 * Asks the get_testes_by_block route for the server's field timestamps of one test, its items and
 * its photos, so they can be compared against local copies. execute serializes the test id and
 * field timestamp as a one-element array; syncTestesBlockExecute walks the reply, and the three
 * set helpers write into one TesteThumbprintResult. Timestamps the server leaves null are stored
 * as -1.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.dto.TesteThumbprintResult;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilizada para sincronizar testes
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GetTesteBlockThumbprintREST {
    public static final String ROUTE_POST = "get_testes_by_block";

    private Teste teste;

    public GetTesteBlockThumbprintREST(Teste teste) {
        this.teste = teste;
    }

    public TesteThumbprintResult execute() {
        List<RESTParam> listParam = new ArrayList<>();
        JSONObject jsonObj;
        JSONArray jsonTesteArray = new JSONArray();

        try {
            jsonObj = new JSONObject();

            // String.valueOf turns a null id or timestamp into the text "null" rather than
            // omitting the key.
            jsonObj.put("id", String.valueOf(teste.getId()));
            jsonObj.put("field_timestamp", String.valueOf(teste.getFieldTimestamp()));
            // The flag is sent as the string "true" inside each test object.
            jsonObj.put("with_trashed", Boolean.toString(true));

            jsonTesteArray.put(jsonObj);

        } catch (Exception e) {
            QLog.e(GetTesteBlockThumbprintREST.class, e);
        }

        // The testes parameter is added only if the object was built; otherwise the form goes out
        // empty.
        if (jsonTesteArray.length() > 0) {
            String strArrayTestes = jsonTesteArray.toString();
            listParam.add(new RESTParam("testes", strArrayTestes));
        }

        String strResponse = RESTApi.RESTBuilder.newBuilder().method(RESTApi.Method.POST)
                .uri(ROUTE_POST)
                .encode(false)
                .gzip(false)
                .formParamsBody(listParam)
                .build()
                .readString();

        // Null means no body arrived; the parser also returns null for remote errors and empty
        // replies.
        return (strResponse != null) ? syncTestesBlockExecute(strResponse) : null;
    }


    /**
     * Parse retorno da chamada REST do metodo "get_testes_by_block"
     *
     * @param strResponse
     * @return TesteThumbprintResult
     */
    private TesteThumbprintResult syncTestesBlockExecute(String strResponse) {

        JSONParser jsonParser = new JSONParser(strResponse);

        if (jsonParser.hasRemoteError()) {
            return null;
        }

        TesteThumbprintResult testeThumbprintResult = null;
        JSONArray jsonArray = null;

        try {

            jsonArray = jsonParser.getJSONArray();
            // An absent or empty array gives null, not an empty result.
            if (jsonArray != null && jsonArray.length() > 0) {
                testeThumbprintResult = new TesteThumbprintResult();
                // Every element writes into the same result: the test timestamp and both lists are
                // replaced, so with several elements only the last one's values remain. A failing
                // element discards everything and returns null.
                for (int i = 0; i < jsonArray.length() && jsonArray.length() > 0; i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        setTestThumbprint(jsonObject, testeThumbprintResult);
                        setTesteItems(jsonObject.getJSONArray("teste_items"), testeThumbprintResult);
                        setFotos(jsonObject.getJSONArray("fotos"), testeThumbprintResult);
                    } catch (Exception e) {
                        QLog.e(GetTesteBlockThumbprintREST.class, e);
                        return null;
                    }
                }

            }
        } catch (Exception e) {
            QLog.e(GetTesteBlockThumbprintREST.class, e);
        }
        return testeThumbprintResult;

    }

    private void setTestThumbprint(JSONObject jsonObject, TesteThumbprintResult testeThumbprintResult) throws JSONException {
        // -1 marks a null field_timestamp; e.g. {"field_timestamp":null} stores -1.
        testeThumbprintResult.testeFieldtimestamp = jsonObject.isNull("field_timestamp") ? -1 : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");
    }

    // Throws if teste_items is absent, because getJSONArray is called on the outer object, which
    // aborts the whole parse.
    private void setTesteItems(JSONArray testeItemJsonArray, TesteThumbprintResult testeThumbprintResult) throws Exception {
        testeThumbprintResult.testeItemsFieldtimestamp = new LinkedList<>();
        for ( int i = 0; i < testeItemJsonArray.length(); i++ ) {
            JSONObject jsonObject = testeItemJsonArray.getJSONObject(i);
            long itemFieldtimeStamp = jsonObject.isNull("field_timestamp") ? -1 : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");
            testeThumbprintResult.testeItemsFieldtimestamp.add(itemFieldtimeStamp);
        }
    }

    // Same -1 rule as the items; the list order follows the server's photo order.
    private void setFotos(JSONArray photosJsonArray, TesteThumbprintResult testeThumbprintResult) throws Exception {
        testeThumbprintResult.photosFieldtimestamp = new LinkedList<>();
        for ( int i = 0; i < photosJsonArray.length(); i++ ) {
            JSONObject jsonObject = photosJsonArray.getJSONObject(i);
            long photoFieldtimestamp = jsonObject.isNull("field_timestamp") ? -1 : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");
            testeThumbprintResult.photosFieldtimestamp.add(photoFieldtimestamp);
        }
    }
}
