/*
 * Builds a new ListaDinamicaRecordsDataSource on each paging request, copying the current list,
 * search query and filter triple into it. Each new source is posted to liveData, so anyone holding
 * the factory can reach the latest one. The setters change only the sources created after them.
 * Null values are skipped while copying; the new source's fields are null already, so a skipped
 * value still leaves that field null.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;

import java.util.HashMap;
import java.util.Optional;

public class ListaDinamicaRecordsDataSourceFactory extends DataSource.Factory {

    /**
     * Holds the most recently created source. It is posted rather than set, so observers see it
     * after create returns, on the main thread.
     */
    private MutableLiveData<PageKeyedDataSource<Integer, HashMap>> liveData
            = new MutableLiveData<>();

    private ListaDinamica listaDinamica;
    private String searchQuery;
    private String filterValue;
    private String filterField;
    private String filterCond;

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

    /**
     * The constructor takes the filter as field, condition, value, the same order in which the
     * source passes it to search, even though the fields are declared value first.
     */
    public ListaDinamicaRecordsDataSourceFactory(ListaDinamica listaDinamica, String searchQuery
            , String filterField, String filterCond, String filterValue) {
        this.listaDinamica = listaDinamica;
        this.searchQuery = searchQuery;
        this.filterValue = filterValue;
        this.filterField = filterField;
        this.filterCond = filterCond;
    }

    public MutableLiveData<PageKeyedDataSource<Integer, HashMap>> getLiveData() {
        return liveData;
    }

    @Override
    public DataSource create() {
        ListaDinamicaRecordsDataSource source = new ListaDinamicaRecordsDataSource();
        source.setListaDinamica(listaDinamica);
        // Optional.ofNullable skips the setter for a null value; a non-null value, even an empty
        // string, is copied.
        Optional.ofNullable(searchQuery)
                .ifPresent(s -> source.setSearchQuery(s));
        Optional.ofNullable(filterField)
                .ifPresent(s -> source.setFilterField(s));
        Optional.ofNullable(filterCond)
                .ifPresent(s -> source.setFilterCond(s));
        Optional.ofNullable(filterValue)
                .ifPresent(s -> source.setFilterValue(s));
        // postValue may be called from the background thread on which the paging library can call
        // create.
        liveData.postValue(source);
        return source;
    }
}
