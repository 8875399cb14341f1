/*
 * Asks the get_testes_by_params route whether a product and lot on a line already has tests
 * matching a status, a count and tags, and can pull each returned test into local storage.
 * hasPendingProduto stores the force-pull flag in a field, posts the parameters and throws
 * RESTTransferException when no body arrives. syncTestesByParamCallInternal then reads that field
 * while walking the reply, so the flag is instance state shared between the two calls.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.helpers.RemoteTesteHelper;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTestesByParamREST {
    private boolean isForcePullEnabled;

    public boolean hasPendingProduto(boolean pForcePullEnabled, String produtoRi, String lote, int linhaId,
                                      int tipoStatusOSEsperado, int qntTestes, Integer agendamentoId,
                                      List<Tag> tags) throws RESTTransferException {
        isForcePullEnabled = pForcePullEnabled;

        List<RESTParam> params = new ArrayList<>();
        params.add(  new RESTParam("produto_ri", produtoRi) );
        params.add( new RESTParam("linha_id", Integer.toString( linhaId )) );
        params.add( new RESTParam("status", Integer.toString( tipoStatusOSEsperado )) );
        params.add( new RESTParam("qnt_testes", Integer.toString( qntTestes )) );
        // An empty lote is sent as the text "null" from JSONObject.NULL, and empty tags as "[]".
        params.add( new RESTParam("lote", !TextUtils.isEmpty(lote) ? lote : String.valueOf(JSONObject.NULL.toString())
        ));

        params.add( new RESTParam("tags", !ListUtils.isEmpty(tags) ? JsonUtils.toJsonArray(tags).toString() : "[]" ) );

        // No method is set, so the builder's default is used.
        String response = RESTApi.RESTBuilder.newBuilder()
            .uri("get_testes_by_params")
            .formParamsBody(params)
            .build()
            .readString();

        if ( response == null ) {
            throw new RESTTransferException("Failure retrieving remote data");
        }

        return syncTestesByParamCallInternal(response);
    }

    private boolean syncTestesByParamCallInternal(String jsonString) throws RESTTransferException {
        JSONParser jsonParser = new JSONParser(jsonString);

        // A remote error is reported as false, not as an exception.
        if ( jsonParser.hasRemoteError() ) {
            return false;
        }

        boolean hasPendingWorks = false;
        JSONObject jsonObj = null;
        JSONArray jsonArray = null;
        try {
            jsonArray = jsonParser.getJSONArray();
            // A reply that is not an array makes this throw; the outer handler logs it and returns
            // false.
            int len = jsonArray.length();
            if ( len > 0 ) {
                // Any element makes the answer true. With force pull each helper call overwrites
                // it, so the last element decides: helper results true, false, true give true.
                hasPendingWorks = true;
                for ( int i = 0; i < len; i++ ) {

                    try {
                        jsonObj = (JSONObject) jsonArray.get(i);

                        int testeId = jsonObj.getInt("id");
                        long fieldTimestamp = (Long) JsonUtils.getValue(Long.class, jsonObj, "field_timestamp");
                        if ( isForcePullEnabled ) {
                            hasPendingWorks = RemoteTesteHelper.getTesteByIdAndFieldtimestamp(testeId, fieldTimestamp, true);
                        }
                    } catch ( Exception e ) {
                        // The element failure is rethrown to the outer handlers: a
                        // RESTTransferException propagates to the caller, while other exceptions
                        // are logged again and stop the loop, returning the flag as it stood.
                        QLog.e(GetTestesByParamREST.class, e);
                        throw e;
                    }
                }
            }
        } catch ( RESTTransferException e ) {
           throw e;
        } catch ( Exception e ) {
            QLog.e(GetTestesByParamREST.class, e);
        }
        return hasPendingWorks;
    }
}
