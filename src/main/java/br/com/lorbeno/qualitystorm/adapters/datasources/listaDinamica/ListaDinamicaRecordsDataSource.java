/*
 * Pages map-shaped records from a remote list search for the Android Paging library, using page
 * numbers as keys. Each request sends listaDinamica, searchQuery, the page number, and the field,
 * condition and value filter to the REST object; the rows come one level down, in
 * result.getResult(). loadInitial starts at page 1 and loadAfter follows the key returned before,
 * adding one to the current page until the last page. Every field starts null and is read again on
 * each request.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import br.com.lorbeno.qualitystorm.communication.GetListasDinamicasSearchREST;
import br.com.lorbeno.qualitystorm.communication.dto.ListaDinamicaSearchResult;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;

import java.util.ArrayList;
import java.util.HashMap;

public class ListaDinamicaRecordsDataSource extends PageKeyedDataSource<Integer, HashMap> {

    public static final int FIRST_PAGE = 1;
    private ListaDinamica listaDinamica;
    private String searchQuery;
    /**
     * The three filter values are passed to search in the order field, condition, value, not in
     * the order they are declared here.
     */
    private String filterValue;
    private String filterField;
    private String filterCond;

    /**
     * Each source has its own search client, so each source the factory creates makes its own
     * requests.
     */
    private GetListasDinamicasSearchREST getListasDinamicasSearchREST = new GetListasDinamicasSearchREST();

    public ListaDinamica getListaDinamica() {
        return listaDinamica;
    }

    public void setListaDinamica(ListaDinamica listaDinamica) {
        this.listaDinamica = listaDinamica;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getFilterField() {
        return filterField;
    }

    public void setFilterField(String filterField) {
        this.filterField = filterField;
    }

    public String getFilterCond() {
        return filterCond;
    }

    public void setFilterCond(String filterCond) {
        this.filterCond = filterCond;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> loadInitialParams
            , @NonNull LoadInitialCallback<Integer, HashMap> loadInitialCallback) {
        ListaDinamicaSearchResult result
                = getListasDinamicasSearchREST
                .search(listaDinamica, searchQuery, FIRST_PAGE, filterField
                        , filterCond, filterValue);
        if (result != null) {
            // This expects getResult() to be non-null whenever the outer result is non-null.
            if (result.getResult().getRows() != null && !result.getResult().getRows().isEmpty()) {
                Integer next = null;
                // Example: current page 1 with last page 3 gives next key 2, while page 3 of 3
                // leaves next null and paging stops.
                if (result.getResult().getCurrentPage() < result.getResult().getLastPage()) {
                    next = result.getResult().getCurrentPage() + 1;
                }
                // The rows are copied into a new ArrayList typed as HashMap, the element type the
                // callback expects.
                loadInitialCallback.onResult(new ArrayList<HashMap>(result.getResult().getRows()), result.getResult().getCurrentPage(), next);
            } else {
                // A search with no rows reports an empty first page with no next key, which ends
                // paging.
                loadInitialCallback.onResult(new ArrayList<>(), FIRST_PAGE, null);
            }
        } else {
            // A null search result ends paging in the same way as an empty page.
            loadInitialCallback.onResult(new ArrayList<>(), FIRST_PAGE, null);
        }
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> loadParams
            , @NonNull LoadCallback<Integer, HashMap> loadCallback) {
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Integer> loadParams
            , @NonNull LoadCallback<Integer, HashMap> loadCallback) {
        // loadParams.key is the next key from the previous load, sent along with the same filter
        // triple.
        ListaDinamicaSearchResult result
                = getListasDinamicasSearchREST
                .search(listaDinamica, searchQuery, loadParams.key, filterField, filterCond, filterValue);
        if (result != null) {
            if (result.getResult().getRows() != null && !result.getResult().getRows().isEmpty()) {
                Integer next = null;
                if (result.getResult().getCurrentPage() < result.getResult().getLastPage()) {
                    next = result.getResult().getCurrentPage() + 1;
                }
                // As on the first page, a null next key at the last page stops any further
                // loadAfter calls.
                loadCallback.onResult(new ArrayList<HashMap>(result.getResult().getRows()), next);
            }
        }
    }
}
