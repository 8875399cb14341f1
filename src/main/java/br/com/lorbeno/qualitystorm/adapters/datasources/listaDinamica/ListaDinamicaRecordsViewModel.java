/*
 * Holds the paging state for the records of one dynamic list. prepare must be called before the
 * LiveData getters return anything. It creates the data source factory once, copies the list,
 * query and filter into it, and builds a new LiveData paged list with placeholders and pages of
 * 10. The standalone query and filter fields and their setters only hold values; they reach the
 * factory only through prepare's arguments.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedList;

import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;

import java.util.HashMap;

public class ListaDinamicaRecordsViewModel extends ViewModel {

    //region variable declaration
    private LiveData<PageKeyedDataSource<Integer, HashMap>> liveDataSource;
    /**
     * Replaced with a new instance on every prepare call, so observers must subscribe to the new
     * LiveData after each one.
     */
    private LiveData<PagedList<HashMap>> liveDataPagedList;
    private ListaDinamicaRecordsDataSourceFactory dataSourceFactory;
    private String searchQuery;
    private String filterValue;
    private String filterField;
    private String filterCond;
    private ListaDinamica listaDinamica;

    public LiveData<PagedList<HashMap>> getLiveDataPagedList() {
        return liveDataPagedList;
    }

    public LiveData<PageKeyedDataSource<Integer, HashMap>> getLiveDataSource() {
        return liveDataSource;
    }
    //endregion

    public ListaDinamicaRecordsDataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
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

    public ListaDinamica getListaDinamica() {
        return listaDinamica;
    }

    public void setListaDinamica(ListaDinamica listaDinamica) {
        this.listaDinamica = listaDinamica;
    }

    public void prepare(ListaDinamica listaDinamica, String query, String filterField, String filterCond, String filterValue) {
        // The factory is built only on the first call. Later calls refresh the list, the query
        // and the filter on it.
        if (dataSourceFactory == null) {
            dataSourceFactory = new ListaDinamicaRecordsDataSourceFactory(listaDinamica, query, filterField, filterCond, filterValue);
        }
        // Runs on every call, including the first, so the factory always holds the arguments of
        // the latest prepare.
        dataSourceFactory.setListaDinamica(listaDinamica);
        dataSourceFactory.setSearchQuery(query);
        dataSourceFactory.setFilterField(filterField);
        dataSourceFactory.setFilterCond(filterCond);
        dataSourceFactory.setFilterValue(filterValue);
        liveDataSource = dataSourceFactory.getLiveData();
        PagedList.Config config = (new PagedList.Config.Builder()).setEnablePlaceholders(true).setPageSize(10).build();
        // A new builder is created on each call, so loading starts with the factory's updated
        // values instead of reusing the previous paged list.
        liveDataPagedList = (new LivePagedListBuilder<>(dataSourceFactory, config)).build();
    }
}
