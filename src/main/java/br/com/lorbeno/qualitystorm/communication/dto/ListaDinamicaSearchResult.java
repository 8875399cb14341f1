/*
 * Holds one page of dynamic list rows, each row a raw map, with an ordered label map, bound by
 * Jackson property names. The outer no-argument constructor fills result with an empty SearchData,
 * so getResult is not null before data arrives.
 */
package br.com.lorbeno.qualitystorm.communication.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import lombok.Data;

@Data
public class ListaDinamicaSearchResult {

    @JsonProperty("data")
    private SearchData result;

    @JsonProperty("labels")
    private LinkedHashMap<String, String> labels;

    public ListaDinamicaSearchResult(SearchData result, LinkedHashMap<String, String> labels) {
        this.result = result;
        this.labels = labels;
    }

    public ListaDinamicaSearchResult() {
        this.result = new SearchData();
    }

    /**
     * Non-static inner class, so each instance needs an enclosing ListaDinamicaSearchResult to be
     * created.
     */
    @Data
    public class SearchData {

        /**
         *  {"total":1,"current_page":1,"last_page":1,"per_page":30,"data":[...]}
         */

        @JsonProperty("data")
        private ArrayList<LinkedHashMap> rows;

        @JsonProperty("total")
        private Integer total = 0;

        @JsonProperty("current_page")
        private Integer currentPage = 0;

        @JsonProperty("last_page")
        private Integer lastPage = 1;

        @JsonProperty("per_page")
        private Integer perPage = 0;

        public SearchData(){}

        /**
         * Passes values through as given, so null arguments replace the zero and one defaults.
         */
        public SearchData(ArrayList<LinkedHashMap> rows, Integer total, Integer currentPage, Integer lastPage, Integer perPage)
        {
            this.rows = rows;
            this.total = total;

            this.currentPage = currentPage;
            this.lastPage = lastPage;
            this.perPage = perPage;
        }

    }

}
