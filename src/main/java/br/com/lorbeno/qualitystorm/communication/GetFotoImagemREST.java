/*
 * Requests the photo for one field timestamp from the get_foto route and returns the raw response
 * body as a stream, with no local lookup or database write, unlike GetFotoREST, which stores the
 * bytes.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;

import java.io.InputStream;
import java.util.ArrayList;

public class GetFotoImagemREST {

    public static final String LOG_NAME = "GetFotoImagemREST";
    public static final String ROUTE_GET = "get_foto";

    public InputStream execute(long fieldtimestamp) {
        ArrayList<RESTParam> postParam = new ArrayList<>();
        postParam.add(new RESTParam("field_timestamp", String.valueOf(fieldtimestamp)));
        return RESTApi.RESTBuilder.newBuilder()
                .uri(ROUTE_GET)
                .formParamsBody(postParam)
                .build()
                .readInputStream();
    }
}
