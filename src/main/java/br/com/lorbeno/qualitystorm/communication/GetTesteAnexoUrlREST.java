/*
 * Fetches the download URL of one test attachment: execute sends teste_anexo_id to the
 * get_teste_anexo_url route and syncAtividadeAnexoUrlExecute pulls the url field out of the reply.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.TesteAnexo;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetTesteAnexoUrlREST {

    /**
     * teste must not be null because its id is read; returns null when no body arrives.
     */
    public String execute(TesteAnexo teste) {
        List<RESTParam> listParam = new ArrayList<>();

        listParam.add(new RESTParam("teste_anexo_id", String.valueOf(teste.getId())));

        String strResponse = RESTApi.RESTBuilder.newBuilder().method(RESTApi.Method.GET)
                .uri("get_teste_anexo_url")
                .formParamsBody(listParam)
                .build()
                .readString();

        return (strResponse != null) ? syncAtividadeAnexoUrlExecute(strResponse) : null;
    }

    /**
     * Parse retorno da sincronização da URL do  teste-anexo
     * @param strResponse
     * @return String
     */
    public String syncAtividadeAnexoUrlExecute(String strResponse) {
        JSONParser jsonParser = new JSONParser(strResponse);
        String strUrl = null;
        // A remote error gives null without parsing.
        if ( !jsonParser.hasRemoteError() ) {
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonParser.getJSONObject();
                // org.json reports an absent key as null too, so a reply without url, with url
                // null, or failing to parse all give null.
                strUrl =  jsonObj.isNull("url") ? null : jsonObj.getString("url");
            } catch ( Exception e ) {
                QLog.e(GetTesteAnexoUrlREST.class, e);
            }
        }
        return strUrl;
    }
}
