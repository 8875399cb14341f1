/*
 * Builds a new IndivPredefDataSource each time the paging library asks for one, from the linha and
 * search query held at that moment. Each new source is also posted to liveData, so observers can
 * reach the current one. The setters change only the sources created after them.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.indivPredef;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import br.com.lorbeno.qualitystorm.database.entities.Linha;

import java.util.Optional;

public class IndivPredefDataSourceFactory extends DataSource.Factory {

    private MutableLiveData<PageKeyedDataSource<Integer, String>> liveData
            = new MutableLiveData<>();

    private Linha linha;
    private String searchQuery;

    public Linha getLinha() {
        return linha;
    }

    public void setLinha(Linha linha) {
        this.linha = linha;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public IndivPredefDataSourceFactory(Linha linha, String searchQuery) {
        this.linha = linha;
        this.searchQuery = searchQuery;
    }

    public MutableLiveData<PageKeyedDataSource<Integer, String>> getLiveData() {
        return liveData;
    }

    @Override
    public DataSource create() {
        IndivPredefDataSource source = new IndivPredefDataSource(linha, searchQuery);
        source.setLinha(linha);
        // The constructor has already stored the same query, so this repeats it only for a
        // non-null value.
        Optional.ofNullable(searchQuery)
                .ifPresent(s -> source.setSearchFilter(s));

        // postValue may be called from a background thread, where the paging library can call
        // create; observers get the value later on the main thread.
        liveData.postValue(source);
        return source;
    }

}
