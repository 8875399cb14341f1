/*
 * Builds AgregPredefDataSource instances for the paging library from the current line and search
 * query. It also publishes each new instance through a MutableLiveData so observers can reach the
 * live source. The setters only affect sources built by later create calls.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.agregPredef;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import br.com.lorbeno.qualitystorm.database.entities.Linha;

import java.util.Optional;

public class AgregPredefDataSourceFactory extends DataSource.Factory{

    ///---------PROPERTIES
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

    ///---------FIELDS
    private MutableLiveData<PageKeyedDataSource<Integer, String>> liveData;


    public AgregPredefDataSourceFactory( Linha linha, String searchQuery ) {
        this.liveData = new MutableLiveData<>();
        this.linha = linha;
        this.searchQuery = searchQuery;
    }


    public MutableLiveData<PageKeyedDataSource<Integer, String>> getLiveData() {
        return liveData;
    }


    @Override
    public DataSource create() {
        AgregPredefDataSource source = new AgregPredefDataSource(this.linha, this.searchQuery );
        source.setLinha( this.linha );
        // The constructor already passes the query, and this setter runs only for a non-null
        // query, so the source's filter matches the factory's value either way.
        Optional.ofNullable( this.searchQuery ).ifPresent( searchQuery -> source.setSearchFilter( searchQuery ) );
        // postValue can be called from any thread, and observers get the source later on the main
        // thread.
        liveData.postValue( source );
        return source;
    }


}
