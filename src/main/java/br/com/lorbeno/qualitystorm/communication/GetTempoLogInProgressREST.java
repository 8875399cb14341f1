/*
 * Queries the get_current_running_testeId route for one line id. It returns the parsed
 * TempoLogInProgressResult only when it carries a positive testeId; every other outcome yields
 * null.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.dto.TempoLogInProgressResult;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class GetTempoLogInProgressREST {

    public static final String ROUTE_GET = "get_current_running_testeId";

    public GetTempoLogInProgressREST() {}

    /**
     * linhaId must be non-null because toString is called on it. It is sent as the linha parameter
     * on the URL.
     */
    public TempoLogInProgressResult execute(Integer linhaId) {
        List<RESTParam> params = new ArrayList<>();

        params.add(new RESTParam("linha", linhaId.toString()));

        String json = RESTApi.RESTBuilder.newBuilder()
            .uri(ROUTE_GET)
            .formParamsBody(params)
            .paramsOnUrl(true)
        .build().readString();

        if (json != null) {
            return sync(json);
        }

        return null;
    }


        private TempoLogInProgressResult sync(String json) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return null;
        }

        TempoLogInProgressResult result = null;
        try {
            if (!parser.isWellFormatted()) {
                return null;
            }

            // Data that is well formed but not a JSON object leaves result null, so null is
            // returned.
            if (parser.isJSONObject()) {
                result               = JsonUtils.readAsObject(parser.getData().toString(), TempoLogInProgressResult.class);

                if (result.getTesteId() == null) {
                    return null;
                }

                // A testeId of zero or less also yields null, the same as a missing one.
                if (result.getTesteId() <= 0) {
                    return null;
                }
            }
        } catch (Exception e) {
            QLog.e(GetTempoLogInProgressREST.class, e);
        }

        return result;
    }

}
