package br.com.lorbeno.qualitystorm.communication.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@ToString
@Data
@AllArgsConstructor
public class TesteTempoLogPauseRequest {
    /**
     * The constructor follows this field order, and reordering the String fields still compiles.
     */
    private String inicio;
    private String timestamp;
    private int testeId;

    /** Indica se este teste tempo log foi pausado automaticamente pelo sistema. */
    private int isAutomatic;

    private String uid;
    private String observacao;

}
