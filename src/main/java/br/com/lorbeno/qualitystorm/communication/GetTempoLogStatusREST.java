/*
 * Asks the server for the timing status of one test and maps the reply to a Status constant.
 * execute sends teste_id as a form parameter to the get_teste_tempo_status route with HTTP errors
 * ignored, then hands any body to sync. sync rejects remote errors, reads the status field through
 * Jackson and looks the text up with Status.cast. Every failure path yields null instead of an
 * exception, so callers must read null as an unknown status.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class GetTempoLogStatusREST {
    public static final String ROUTE_GET = "get_teste_tempo_status";

    /**
     * Returns null when no body comes back, when the server reports an error, or when the status
     * text matches no constant.
     */
    public static Status execute(int testeId) {

        List<RESTParam> params = new LinkedList<>();
        params.add(new RESTParam("teste_id", Integer.toString(testeId)));

        String strResponse = RESTApi.RESTBuilder.newBuilder()
            .method(RESTApi.Method.GET)
            .uri(ROUTE_GET)
            .gzip(false)
            .formParamsBody(params)
            .ignoreAllHttpErrors(true)
            .build()
            .readString();

        Status status = null;
        if ( strResponse != null ) {
            status = sync(strResponse);
        }
        return status;
    }

    private static Status sync(String jsonString) {
        JSONParser jsonParser = new JSONParser(jsonString);
        if ( jsonParser.hasRemoteError() ) {
            return null;
        }

        Status status = null;
        try {
            // TempoLogStatus ignores unknown JSON fields, so only the status key matters; a parse
            // exception is logged and leaves status null.
            TempoLogStatus tempoLogStatus = (TempoLogStatus) JsonUtils.readAsObject(jsonString, TempoLogStatus.class);
            if ( tempoLogStatus != null && tempoLogStatus.getStatus() != null ) {
                Optional<Status> oStatus = Status.cast(tempoLogStatus.getStatus());
                if ( oStatus.isPresent() ) {
                    status = oStatus.get();
                }
            }
        } catch ( Exception e ) {
            QLog.e(GetTempoLogStatusREST.class, e);
        }
        return status;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    static class TempoLogStatus {
        @JsonProperty("status")
        private String status;
    }

    public enum Status {
        STATUS_NAO_INICIADO("nao_iniciado"),
        STATUS_EM_PROGRESSO("em_progresso"),
        STATUS_PAUSADO_AUTOMATICAMENTE("pausado_automaticamente"),
        STATUS_PAUSADO_MANUALMENTE("pausado_manualmente"),
        STATUS_FINALIZADO("finalizado");

        /**
         * Wire text the server uses for this state, compared exactly by cast.
         */
        private String status;
        Status(String status) {
            this.status = status;
        }

        public String getStatus() {
            return this.status;
        }

        /**
         * Searches every constant for an exact, case-sensitive match of the wire text, e.g.
         * "pausado_manualmente" gives STATUS_PAUSADO_MANUALMENTE, while null or
         * "PAUSADO_MANUALMENTE" gives an empty Optional.
         */
        public static Optional<Status> cast(String status) {
            Optional<Status> cast = EnumSet.allOf(Status.class)
                .stream()
                .filter(s -> s.getStatus().equals(status))
                .findFirst();
            return cast;
        }
    }

}
