/*
 * Pages a list of strings from a search call for the Android paging library, keyed by page number.
 * A line entity and a search filter, given at construction or through the setters, are sent with
 * each page number. loadInitial always asks for page 1, and loadAfter asks for the key it is
 * given. Each reply yields the next key: the current page plus one while the current page is below
 * the last page, or null to end paging. loadBefore does nothing, so no earlier pages are ever
 * loaded.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.agregPredef;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import br.com.lorbeno.qualitystorm.communication.GetAgregadorPredefinidoSearchREST;
import br.com.lorbeno.qualitystorm.communication.dto.AgregadorPredefinidoSearchResult;
import br.com.lorbeno.qualitystorm.database.entities.Linha;

import java.util.ArrayList;

public class AgregPredefDataSource extends PageKeyedDataSource<Integer, String> {

    public static final int FIRST_PAGE = 1;

    ///---------PROPERTIES
    private Linha linha;
    private String searchFilter;

    public Linha getLinha() {
        return linha;
    }

    public void setLinha(Linha linha) {
        this.linha = linha;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    ///---------FIELDS
    private GetAgregadorPredefinidoSearchREST getAgregadorPredefinidoSearchREST;


    ///------------INITIALIZATION
    public AgregPredefDataSource( Linha linha, String searchQuery ) {
        this.getAgregadorPredefinidoSearchREST = new GetAgregadorPredefinidoSearchREST();
        this.linha = linha;
        this.searchFilter = searchQuery;
    }


    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, String> callback) {
        AgregadorPredefinidoSearchResult result = this.getAgregadorPredefinidoSearchREST.search( this.linha, this.searchFilter, FIRST_PAGE );

        if ( result != null ) {
            if ( result.getRows() != null && !result.getRows().isEmpty() ) {
                Integer nextPage = null;
                // For example, current page 2 of last page 5 gives next key 3, while current page
                // 5 of 5 gives null.
                if ( result.getCurrentPage() < result.getLastPage() ) {
                    nextPage = result.getCurrentPage() + 1;
                }
                callback.onResult( result.getRows(), result.getCurrentPage(), nextPage );
            } else {
                // A reply with no rows is still reported, as an empty list at page 1 with no next
                // key, so the list ends instead of staying unloaded.
                callback.onResult( new ArrayList<>(), FIRST_PAGE, null );
            }
        } else {
            callback.onResult( new ArrayList<>(), FIRST_PAGE, null );
        }
    }


    @Override
    public void loadBefore( @NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, String> callback ) {
    }


    @Override
    public void loadAfter( @NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, String> callback ) {
        AgregadorPredefinidoSearchResult result = this.getAgregadorPredefinidoSearchREST.search( this.linha, this.searchFilter, params.key );

        // A null reply or one without rows leaves onResult uncalled for this key.
        if (result != null && result.getRows() != null && !result.getRows().isEmpty() ) {
            Integer adjacentKey = null;
            if ( result.getCurrentPage() < result.getLastPage() ) {
                adjacentKey = result.getCurrentPage() + 1;
            }
            callback.onResult( result.getRows(), adjacentKey );
        }
    }
}
