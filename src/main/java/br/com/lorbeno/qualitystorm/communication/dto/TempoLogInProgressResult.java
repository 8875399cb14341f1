/*
 * Jackson-mapped response holding a teste_id, which is null when absent, and a has_observacao
 * flag.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class TempoLogInProgressResult {

    @JsonProperty("teste_id")
    private Integer testeId = null;

    @JsonProperty("has_observacao")
    private Boolean hasObservacao;

}
