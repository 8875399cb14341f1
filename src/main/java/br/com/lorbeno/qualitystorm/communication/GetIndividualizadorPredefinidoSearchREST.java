/*
 * Runs a paged search of predefined individualizers for one Linha through the
 * get_individualizador_predefinido route. search posts the line id, the search text and the page
 * number, with all HTTP errors ignored and their status codes only logged through the listener
 * callback. parse then turns the body into an IndividualizadorPredefinidoSearchResult.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.dto.IndividualizadorPredefinidoSearchResult;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;

public class GetIndividualizadorPredefinidoSearchREST implements RESTApi.RESTBuilder.HttpErrorCodeListener {

    public IndividualizadorPredefinidoSearchResult search(Linha linha, String search, int page) {
        ArrayList<RESTParam> params = new ArrayList<>();
        // linha and its id must be non-null; an empty or null search is sent as *.
        params.add(new RESTParam("linha_id", linha.getId().toString()));
        params.add(new RESTParam("search", TextUtils.isEmpty(search) ? "*" : search));
        params.add(new RESTParam("page", Integer.toString(page)));

        String resultado = RESTApi.RESTBuilder.newBuilder()
                .uri("get_individualizador_predefinido")
                .formParamsBody(params)
                .ignoreAllHttpErrors(true)
                .onHttpErrorCode(this)
                .build()
                .readString();

        // A null body yields an empty result object, while parse can return null on a remote error
        // or a parse failure, so callers must handle both.
        if (resultado != null) {
            return parse(resultado);
        }

        return new IndividualizadorPredefinidoSearchResult();
    }

    /**
     * Only logs the status code; it changes neither the request nor the returned result.
     */
    @Override
    public void onHttpResponseCallback(int httpStatusCode, Response response) {
        QLog.d(GetIndividualizadorPredefinidoSearchREST.class, "Http ErrorCode=" + httpStatusCode);
    }

    private IndividualizadorPredefinidoSearchResult parse(String result) {
        JSONParser parser = new JSONParser(result);
        if (parser.hasRemoteError())
            return null;

        try {
            // An empty JSON array is treated as no matches and returns an empty result; any other
            // body, whether an object or a non-empty array, is deserialised into the result class.
            if (parser.isJSONArray()) {
                JSONArray jsonArray = parser.getJSONArray();
                if (jsonArray.length() == 0) {
                    return new IndividualizadorPredefinidoSearchResult();
                }
            }

            return JsonUtils.readAsObject(result, IndividualizadorPredefinidoSearchResult.class);
        } catch (Exception ex) {
            QLog.e(GetIndividualizadorPredefinidoSearchREST.class, ex);
        }
        return null;
    }
}
