/*
 * Asks the server, with a gzip GET to "get_atividade_anexo_url", for the attachment URL of one
 * activity and returns it. It returns null when no body arrives, when the server flags a remote
 * error, when "url" is absent or JSON null, or when reading fails.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetAtividadeAnexoUrlREST {

  public static String execute(Integer atividadeId) {
    String url = null;
    List<RESTParam> params = new ArrayList<>();
    params.add(new RESTParam("atividade_id", String.valueOf(atividadeId)));

    String jsonResponse = RESTApi.RESTBuilder.newBuilder()
            .method(RESTApi.Method.GET)
              .uri("get_atividade_anexo_url")
            .gzip(true)
            .formParamsBody(params)
            .build()
            .readString();
    if (jsonResponse != null)
      url = syncAtividadeAnexoUrlExecute(jsonResponse);

    return url;
  }


  /**
   * Reads the "url" member of the top-level object. org.json's isNull is true both for a missing
   * key and for an explicit null, so either case leaves the result null.
   */
  public static String syncAtividadeAnexoUrlExecute(String jsonObject) {
    JSONParser json = new JSONParser(jsonObject);
    if (json.hasRemoteError())
      return null;

    String url = null;
    try {
      JSONObject object = json.getJSONObject();

      if (!object.isNull("url"))
        url = object.getString("url");

    } catch (Exception e) {
      // Parsing errors are logged and swallowed; the caller only sees null.
      QLog.e(GetAtividadeAnexoUrlREST.class, e);
    }
    return url;
  }


}
