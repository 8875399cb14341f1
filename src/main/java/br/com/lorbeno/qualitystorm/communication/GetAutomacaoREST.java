/*
 * Asks the server for the automations set up for a line and an action type, and reports whether
 * any of them run synchronously. hasSyncTriggers is the public entry point. It calls execute,
 * which posts linha_id and tipo as form parameters and reads the body as a string. sync then maps
 * that body to a list of AutomacaoItem through Jackson. A null or empty body, a remote error found
 * by JSONParser, or a failed mapping each come back as an empty Optional, which hasSyncTriggers
 * reads as false. execute is static synchronized, so only one such request runs at a time across
 * the class.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GetAutomacaoREST {

    /**
     * The action is sent by its numeric value, so CREATE goes out as tipo=0 and UPDATE as tipo=1.
     */
    private static synchronized Optional<List<AutomacaoItem>> execute(int linhaId, @NonNull Action action) {
        List<RESTParam> params = new LinkedList<>();
        params.add(new RESTParam("linha_id", Integer.toString(linhaId)));
        params.add(new RESTParam("tipo", Integer.toString(action.getValue())));

        String response = RESTApi.RESTBuilder.newBuilder()
                .formParamsBody(params)
                .uri("get_automacao_by_linha")
                .ignoreHttpErrorCodes(404)
                .build()
                .readString();

        // A null readString result is turned into an empty Optional here rather than parsed.
        if (response != null)
            return sync(response);
        else
            return Optional.empty();
    }

    /**
     * Returns true only when the list was obtained and at least one item has concorrencia SYNC.
     * For example, items typed ASYNC and SYNC give a count of 1 and true, while an empty list, a
     * failed request or an unparsable body all leave false.
     */
    public static boolean hasSyncTriggers(int linhaId, @NonNull Action action) {
        // The result is held in an AtomicBoolean because the lambda below cannot assign to a plain
        // local variable.
        final AtomicBoolean bool = new AtomicBoolean(false);

        GetAutomacaoREST
                .execute(linhaId, action)
                .ifPresent(items -> {
                    long count = items.stream()
                            .filter(it -> it.getConcorrencia() == Concurrence.SYNC)
                            .count();

                    bool.set(count > 0);
                });

        return bool.get();
    }

    private static Optional<List<AutomacaoItem>> sync(String response) {
        if (TextUtils.isEmpty(response))
            return Optional.empty();

        JSONParser parser = new JSONParser(response);
        // The body is checked for a remote error before mapping, so an error payload is not read
        // as a list.
        if (parser.hasRemoteError())
            return Optional.empty();

        List<AutomacaoItem> items;
        try {
            items = JsonUtils.readAsList(response, AutomacaoItem.class);
        }
        catch (Exception e) {
            // Any mapping failure is logged and becomes null, which ofNullable turns into an empty
            // Optional.
            QLog.e(GetAutomacaoREST.class, e);
            items = null;
        }
        return Optional.ofNullable(items);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class AutomacaoItem {

        @JsonProperty("id")
        private int id;

        @JsonProperty("nome")
        private String nome;

        @JsonProperty("acao_id")
        private Integer acaoId;

        @JsonProperty("destino_id")
        private Integer destinoId;

        @JsonProperty("linhas")
        private ArrayList linhas;

        @JsonProperty("tipo")
        private Concurrence concorrencia;

        @JsonProperty("status")
        private Integer status;

        @JsonProperty("created_at")
        private String createdAt;

        @JsonProperty("updated_at")
        private String updatedAt;

        @JsonProperty("disabled_at")
        private String disabledAt;

        @JsonProperty("deleted_at")
        private String deletedAt;
    }

    public enum Action {
        CREATE(0), UPDATE(1);

        private int value;

        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * SYNC, with value 1, is the only constant hasSyncTriggers counts.
     */
    public static enum Concurrence {
        ASYNC(0), SYNC(1);

        private int value;

        Concurrence(int value) {
            this.value = value;
        }

        @JsonValue
        public int getValue() {
            return value;
        }
    }
}
