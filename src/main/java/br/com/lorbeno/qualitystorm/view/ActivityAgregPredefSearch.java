/*
 * Paged, searchable list tied to a Linha from the intent; tapping an item returns its text to the
 * caller as EXTRA_AGREG. A LiveDataFragment hosts the list, and its callbacks hand the current
 * linha and mSearchTerm to AgregPredefViewModel. Submitting or closing a search updates
 * mSearchTerm and then calls reset, which prepares the model again and invalidates the data source
 * so the list reloads. isSearch switches between the normal and search toolbars;
 * supportInvalidateOptionsMenu rebuilds the menu after each switch. The result stays canceled
 * until an item is picked.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedListAdapter;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.datasources.agregPredef.AgregPredefPagedAdapter;
import br.com.lorbeno.qualitystorm.adapters.datasources.agregPredef.AgregPredefViewModel;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.view.fragments.LiveDataFragment;

@SyncDisabled
public class ActivityAgregPredefSearch extends AppCompatActivity implements SimpleViewHolder.ViewItemClickListener {

    public static final String EXTRA_LINHA = "linha";
    public static final String EXTRA_AGREG = "agregador";

    private Toolbar mToolbar, mSearchToolbar;
    /**
     * Chooses which menu onCreateOptionsMenu inflates and which toolbar is active.
     */
    private boolean isSearch = false;
    /**
     * Empty term means the list is loaded without a search filter.
     */
    private String mSearchTerm = "";
    private LiveDataFragment searchFragment;
    private Linha linha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listadinamica_query);
        initComponents();
        prepareActionBar(mToolbar);
        AndroidUtils.systemBarLolipop(this);
        parseIntent(getIntent());
        // Back or close without a selection returns RESULT_CANCELED; only onItemClick replaces
        // this with RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    public void parseIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_LINHA)) {
            // updateTitle reads linha.getId(), so it is called only when the extra exists.
            linha = (Linha) intent.getSerializableExtra(EXTRA_LINHA);
            updateTitle();
        }
    }

    private void initComponents() {
        mToolbar = findViewById(R.id.toolbar_viewpager);
        mSearchToolbar = findViewById(R.id.toolbar_search);
        AgregPredefPagedAdapter adapter = new AgregPredefPagedAdapter(this);
        AgregPredefViewModel model = ViewModelProviders.of(this).get(AgregPredefViewModel.class);
        // The callbacks read linha and mSearchTerm when the fragment invokes them, not when they
        // are created. So values set later by parseIntent or a search are still seen.
        searchFragment = new LiveDataFragment(new LiveDataFragment.SetupLiveData() {

            @Override
            public PagedListAdapter createAdapter() {
                return adapter;
            }

            @Override
            public void bindAdapterAndViewModel() {
                // Must run before the LiveData is observed, so that the first page is built from
                // the current linha and term.
                model.prepare(linha, mSearchTerm);
                model.getLiveDataPagedList().observe(ActivityAgregPredefSearch.this, datas -> {
                    adapter.submitList(datas);
                });
            }

            @Override
            public void reset() {
                model.prepare(linha, mSearchTerm);
                ((PageKeyedDataSource) model.getDataSourceFactory().getLiveData().getValue()).invalidate();
            }
        });
        setFragment(searchFragment);
    }

    private void prepareActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search mode gets a SearchView menu, and normal mode gets a menu with only the search
        // action.
        getMenuInflater().inflate((isSearch ? R.menu.menu_searchview : R.menu.menu_search), menu);
        if (isSearch) {
            MenuItem searchItem = menu.findItem(R.id.menuitem_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // Opens the SearchView expanded so typing can start at once.
            searchView.setIconified(false);
            searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_listadinamica_query_toolbar_search)));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchTerm = query;
                    // The term is stored before reset so that the reload is filtered by it.
                    searchFragment.setSearchTerm(mSearchTerm);
                    searchFragment.reset();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to default handling, so a search runs only on
                    // submit.
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    // Clearing the term before reset reloads the unfiltered list.
                    mSearchTerm = "";
                    searchFragment.reset();
                    closeSearch();
                    return true;
                }
            });
        }
        prepareUserInputPopupMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void prepareUserInputPopupMenu(Menu menu) {
        // Adds an untitled item with a filter icon that is always shown in the bar, in both menu
        // variants.
        MenuItem menuItem = menu.add("");
        menuItem.setIcon(R.drawable.ic_baseline_filter_alt_24);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener((item) -> {
            return true;
        });
    }

    private void closeSearch() {
        // The guard makes repeated closes harmless once search mode is already off.
        if (isSearch) {
            isSearch = false;
            prepareActionBar(mToolbar);
            mSearchToolbar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuitem_search:
                // Entering search mode swaps in the search toolbar; invalidating the menu reruns
                // onCreateOptionsMenu with the search variant.
                isSearch = true;
                mSearchToolbar.setVisibility(View.VISIBLE);
                prepareActionBar(mSearchToolbar);
                supportInvalidateOptionsMenu();
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super alone would only pop the fragment transaction added in setFragment, so finish()
        // closes the activity on the same press.
        super.onBackPressed();
        finish(); // Finalizar a atividade atual
    }

    private void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_content, fragment);
        // The transaction goes on the back stack, which is why onBackPressed also calls finish().
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onItemClick(View v, Object data, int position, int viewType) {
        Intent in = new Intent();
        // The caller receives data.toString(), not the item object itself.
        in.putExtra(EXTRA_AGREG, data.toString());
        setResult(RESULT_OK, in);
        finish();
    }

    public void updateTitle() {
        // The title is a label resource filled with the Linha id; this needs linha to be non-null.
        setTitle(LabelHelper.getLabel(R.string.activity_search_agregpredef_title, linha.getId()));
    }
}
