/*
 * Keeps the paging pipeline for the string list in a ViewModel, so it survives configuration
 * changes. prepare creates the factory once or reuses it, gives it linha and the query, and builds
 * a LiveData of PagedList with pages of ten and placeholders on. liveDataSource exposes the
 * factory's LiveData holding the latest data source. The getters return null until prepare has
 * run, and the linha and searchQuery fields are not updated by prepare.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.indivPredef;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedList;

import br.com.lorbeno.qualitystorm.database.entities.Linha;

public class IndivPredefViewModel extends ViewModel {

    private IndivPredefDataSourceFactory dataSourceFactory;
    private LiveData<PagedList<String>> liveDataPagedList;
    private LiveData<PageKeyedDataSource<Integer, String>> liveDataSource;

    private Linha linha;
    private String searchQuery;

    public LiveData<PagedList<String>> getLiveDataPagedList() { return liveDataPagedList; }

    public LiveData<PageKeyedDataSource<Integer, String>> getLiveDataSource() { return liveDataSource; }

    public IndivPredefDataSourceFactory getDataSourceFactory() {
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

    public void prepare(Linha linha, String searchQuery) {
        // Because the factory is kept after the first call, liveDataSource stays the same LiveData
        // object, and later calls change only the factory's values.
        if(this.dataSourceFactory == null) {
            this.dataSourceFactory = new IndivPredefDataSourceFactory(linha, searchQuery);
        }
        this.dataSourceFactory.setLinha(linha);
        this.dataSourceFactory.setSearchQuery(searchQuery);

        liveDataSource = this.dataSourceFactory.getLiveData();

        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(true)
                .setPageSize(10)
                .build();
        // Each call builds a new LiveData of PagedList, so observers of the old one must observe
        // the new value from getLiveDataPagedList again.
        liveDataPagedList = (new LivePagedListBuilder(this.dataSourceFactory, config))
                .build();

    }

}
