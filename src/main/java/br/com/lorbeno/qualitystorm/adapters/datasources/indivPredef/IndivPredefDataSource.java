/*
 * Pages string rows from a remote search for the Android Paging library, using page numbers as
 * keys. loadInitial asks the REST search object for page 1, and loadAfter asks for the key that
 * the previous load returned; each request passes the current linha and searchFilter. The next key
 * is the reported current page plus one, or null on the last page, and a null key tells the paging
 * library to stop asking. Changing linha or searchFilter on an instance that has already loaded
 * affects only its later page requests.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.indivPredef;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import br.com.lorbeno.qualitystorm.communication.GetIndividualizadorPredefinidoSearchREST;
import br.com.lorbeno.qualitystorm.communication.dto.IndividualizadorPredefinidoSearchResult;
import br.com.lorbeno.qualitystorm.database.entities.Linha;

import java.util.ArrayList;

public class IndivPredefDataSource extends PageKeyedDataSource<Integer, String> {
    /**
     * Page key for the first request, and the key reported when the first search returns nothing
     * or no rows.
     */
    public static final int FIRST_PAGE = 1;
    private Linha linha;
    private String searchFilter;
    private GetIndividualizadorPredefinidoSearchREST getIndividualizadorPredefinidoSearchREST
            = new GetIndividualizadorPredefinidoSearchREST();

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

    public IndivPredefDataSource(Linha linha, String searchFilter) {
        this.linha = linha;
        this.searchFilter = searchFilter;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> loadInitialParams
            , @NonNull LoadInitialCallback<Integer, String> loadInitialCallback) {
        IndividualizadorPredefinidoSearchResult result
                = getIndividualizadorPredefinidoSearchREST
                    .search(linha, searchFilter, FIRST_PAGE);
        if (result != null) {
            if (result.getRows() != null && !result.getRows().isEmpty()) {
                Integer next = null;
                // Example: currentPage 2 with lastPage 5 gives next key 3, while currentPage 5
                // with lastPage 5 leaves next null, so no further page is requested.
                if (result.getCurrentPage() < result.getLastPage()) {
                    next = result.getCurrentPage() + 1;
                }
                loadInitialCallback.onResult(result.getRows(), result.getCurrentPage(), next);
            } else {
                // An empty list with a null next key ends paging at once, so the list shows no
                // rows.
                loadInitialCallback.onResult(new ArrayList<>(), FIRST_PAGE, null);
            }
        } else {
            // A null search result is handled the same way as a page with no rows.
            loadInitialCallback.onResult(new ArrayList<>(), FIRST_PAGE, null);
        }
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> loadParams
            , @NonNull LoadCallback<Integer, String> loadCallback) {
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Integer> loadParams
            , @NonNull LoadCallback<Integer, String> loadCallback) {
        // loadParams.key is the next key returned by the previous loadInitial or loadAfter call.
        IndividualizadorPredefinidoSearchResult result
                = getIndividualizadorPredefinidoSearchREST
                    .search(linha, searchFilter, loadParams.key);
        if (result != null) {
            if (result.getRows() != null && !result.getRows().isEmpty()) {
                Integer next = null;
                if (result.getCurrentPage() < result.getLastPage()) {
                    next = result.getCurrentPage() + 1;
                }
                // Only the next key is reported here; a null key stops further loadAfter calls.
                loadCallback.onResult(result.getRows(), next);
            }
        }
    }
}
