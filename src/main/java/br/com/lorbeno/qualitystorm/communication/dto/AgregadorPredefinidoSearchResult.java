/*
 * Jackson-mapped page of string rows with paging counters. Unknown JSON keys are skipped and
 * absent counters keep their defaults; for example, a body without last_page reads as a single
 * page.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgregadorPredefinidoSearchResult implements Serializable {

    @JsonProperty("data")
    private ArrayList<String> rows;
    @JsonProperty("total")
    private int total = 0;
    @JsonProperty("current_page")
    private int currentPage = 0;
    @JsonProperty("last_page")
    private int lastPage = 1;
    @JsonProperty("per_page")
    private int perPage = 10;

    public AgregadorPredefinidoSearchResult() {

    }

}
