/*
 * Holds, for one screen, the paged list of strings and the live data source for a given line and
 * search query. The getters for the live data return null until prepare has run. prepare reuses
 * one factory across calls, updates its line and query, and builds a fresh LiveData of paged lists
 * each time. Callers must therefore observe the newly returned LiveData after every prepare call.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.agregPredef;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedList;

import br.com.lorbeno.qualitystorm.database.entities.Linha;

public class AgregPredefViewModel extends ViewModel {

    ///--------PROPERTIES
    private Linha linha;
    private String searchQuery;

    public LiveData<PagedList<String>> getLiveDataPagedList() {
        return liveDataPagedList;
    }

    public LiveData<PageKeyedDataSource<Integer, String>> getLiveDataSource() {
        return liveDataSource;
    }

    public AgregPredefDataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public Linha getLinha() {
        return linha;
    }

    public void setLinha(Linha linha) {
        this.linha = linha;
    }

    ///---------FIELDS
    private LiveData<PagedList<String>> liveDataPagedList;
    private LiveData<PageKeyedDataSource<Integer, String>> liveDataSource;
    private AgregPredefDataSourceFactory dataSourceFactory;

    public void prepare( final Linha linha, final String searchQuery) {

        // The factory is created once, and later calls only change the values used by sources it
        // creates afterwards.
        if( this.dataSourceFactory == null ) {
            this.dataSourceFactory = new AgregPredefDataSourceFactory(linha, searchQuery);
        }
        this.dataSourceFactory.setLinha( linha );
        this.dataSourceFactory.setSearchQuery( searchQuery );

        this.liveDataSource = this.dataSourceFactory.getLiveData();
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(true)
                .setPageSize(10).build();
        // Pages are requested ten items at a time, and the first load asks for three times the
        // page size by the PagedList.Config default.
        this.liveDataPagedList = new LivePagedListBuilder(dataSourceFactory, config).build();

    }

}
