/*
 * Sends a form request to "get_agregador_predefinido" with a line id, a search term and a page
 * number, and turns the JSON reply into an AgregadorPredefinidoSearchResult. HTTP error codes are
 * ignored by the request and handed to onHttpResponseCallback, which only logs them. search
 * returns an empty result when no body is read. parse returns null when the server flags a remote
 * error or mapping throws, so callers of search must handle null as well.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.dto.AgregadorPredefinidoSearchResult;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class GetAgregadorPredefinidoSearchREST implements RESTApi.RESTBuilder.HttpErrorCodeListener {

  public GetAgregadorPredefinidoSearchREST() {
  }

  public AgregadorPredefinidoSearchResult search(Linha linha, String search, int page) {
    List<RESTParam> params = new ArrayList<>();
    params.add(new RESTParam("linha_id", linha.getId().toString()));
    // TextUtils.isEmpty is true for null and "", so both are sent as "*".
    params.add(new RESTParam("search", TextUtils.isEmpty(search) ? "*" : search));
    params.add(new RESTParam("page", Integer.toString(page)));

    String jsonResponse = RESTApi.RESTBuilder.newBuilder()
            .uri("get_agregador_predefinido")
            .formParamsBody(params)
            .ignoreAllHttpErrors(true)
            .onHttpErrorCode(this)
            .build()
            .readString();
    // Only a null body gives a fresh empty result; a body that parse rejects still yields null.
    if (jsonResponse != null)
      return parse(jsonResponse);

    return new AgregadorPredefinidoSearchResult();
  }

  @Override
  public void onHttpResponseCallback(int errorCode, Response response) {
    QLog.d(GetAgregadorPredefinidoSearchREST.class, "Http ErrorCode=" + errorCode);
  }

  private AgregadorPredefinidoSearchResult parse(String jsonArray) {
    JSONParser json = new JSONParser(jsonArray);
    // A remote error yields null, not an empty result.
    if (json.hasRemoteError())
      return null;

    AgregadorPredefinidoSearchResult result = null;
    try {

      // An empty JSON array maps to an empty result without calling JsonUtils. A JSON object or a
      // non-empty array is mapped. For example, "[]" gives new AgregadorPredefinidoSearchResult(),
      // while "{...}" is read as the class.
      if ( !json.isJSONArray() ||
           (json.getJSONArray().length() != 0) ) {
        result = JsonUtils.readAsObject(jsonArray, AgregadorPredefinidoSearchResult.class);
      } else {
        result = new AgregadorPredefinidoSearchResult();
      }

    } catch (Exception e) {
      // If mapping fails, the exception is logged and result stays null.
      QLog.e(GetAgregadorPredefinidoSearchREST.class, e);
    }
    return result;
  }

}
