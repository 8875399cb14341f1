/*
 * Asks the server to create a test from an individualizador, an agregador, a line and an activity,
 * and returns the new test's id and field timestamp. execute builds a TesteParamRequest that also
 * carries the logged-in user's id and sends it as JSON using the names from its annotations. A
 * transport failure throws RESTTransferException. A remote error or a reply that cannot be parsed
 * gives null. Nothing is written to the local database here.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Processa o método criar_teste_by_params
 */
public class PostTestesByParamREST {
    /**
     * Executa a chamada ao método criar_teste_by_params
     *
     * @param individualizador O individualizador (ri)
     * @param agregador        O código do agregador
     * @param linhaId          ID da linha pai do teste
     * @param atividadeId      ID da atividade de inclusão do teste
     * @return Objeto de resposta do serviço
     * @throws RESTTransferException Quando houver um problema na requisição
     */
    public static TesteParamResponse execute(@NonNull String individualizador,
                                             String agregador,
                                             int linhaId,
                                             List<Tag> tags,
                                             Integer atividadeId) throws RESTTransferException {
        // UserSession.getLoggedUser() must return a user, otherwise getId() fails before any
        // request is made.
        TesteParamRequest params = TesteParamRequest.builder()
                .individualizador(individualizador)
                .agregador(agregador)
                .linhaId(linhaId)
                .atividadeId(atividadeId)
                .userId(UserSession.getLoggedUser().getId())
                .build();

        // The call object is kept in a variable so that its exception message can still be read
        // when the reply comes back null.
        RESTApi.RESTCall postRest = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri("criar_teste_by_params")
                .gzip(false)
                .rawBody(JsonUtils.writeAsString(params))
                .build();

        String response = postRest.readString();
        // A missing reply is thrown rather than returned as null, so callers can tell a transfer
        // failure apart from a remote error, which gives null.
        if (response == null) {
            throw new RESTTransferException(postRest.getExceptionMessage());
        }

        return sync(response);

    }

    private static TesteParamResponse sync(String response) {
        JSONParser jsonParser = new JSONParser(response);
        // A remote error reported in the body gives null instead of an exception.
        if (jsonParser.hasRemoteError()) {
            return null;
        }

        try {
            // Jackson maps id to testeId and field_timestamp to testeFieldTimestamp; extra keys
            // are ignored because of ignoreUnknown.
            return JsonUtils.readAsObject(response, TesteParamResponse.class);
        } catch (Exception e) {
            QLog.e(PostTestesByParamREST.class, e);
        }
        return null;
    }


    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TesteParamRequest {
        /**
         * The JSON keys are the server's parameter names: linhaId goes out as linha and
         * individualizador as ri.
         */
        @JsonProperty("linha")
        private int linhaId;
        @JsonProperty("ri")
        private String individualizador;
        @JsonProperty("agregador")
        private String agregador;
        @JsonProperty("atividade_id")
        private Integer atividadeId;
        @JsonProperty("user_id")
        private Integer userId;
    }


    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TesteParamResponse {
        /**
         * Both fields are wrappers, so a key that is missing from the reply leaves null rather
         * than zero.
         */
        @JsonProperty("id")
        private Integer testeId;
        @JsonProperty("field_timestamp")
        private Long testeFieldTimestamp;
    }

}
