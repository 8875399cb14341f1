/*
 * Asks the server whether the test for a product RI on a given linha may be continued. It posts
 * produto_ri and linha_id to "get_continuar_teste" and returns the reply's "resposta" flag. No
 * response, a remote error or a missing or unreadable field all give false.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetContinuarTesteREST {


    public GetContinuarTesteREST() {

    }

    /**
     * linha must be non-null because its id is read unconditionally.
     */
    public boolean execute(String ri, Linha linha) {

        ArrayList<RESTParam> bodyParams = new ArrayList<>();

        bodyParams.add(new RESTParam("produto_ri", ri));
        bodyParams.add(new RESTParam("linha_id", String.valueOf(linha.getId())));


        RESTApi.RESTBuilder builder = RESTApi.RESTBuilder.newBuilder()
                .uri("get_continuar_teste")
                .formParamsBody(bodyParams);

        String response = builder
                .build()
                .readString();

        if (response != null) {
            return syncContinuarTesteExecute(response);
        }
        return false;
    }

    private boolean syncContinuarTesteExecute(final String json) {
        boolean response;
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return false;
        }
        try {
            JSONObject object = parser.getJSONObject();
            // org.json's getBoolean accepts a JSON boolean or the strings "true"/"false"; anything
            // else throws and falls to false.
            response = object.getBoolean("resposta");
        } catch (Exception e) {
            response = false;
            QLog.e(GetContinuarTesteREST.class, e);
        }

        return response;
    }
}
