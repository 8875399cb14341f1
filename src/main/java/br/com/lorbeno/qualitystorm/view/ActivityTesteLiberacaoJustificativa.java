/*
 * Shows the list of release justifications in a fragment and lets the user filter it from a search
 * toolbar. onCreate binds the toolbars, installs the main one as action bar and commits the list
 * fragment into frame_content. Search mode is held in isSearch. The search menu item switches to
 * the search toolbar, and closing the SearchView switches back. Each switch rebuilds the options
 * menu so that onCreateOptionsMenu inflates the menu matching the flag.
 */
package br.com.lorbeno.qualitystorm.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.view.fragments.FragmentAdapter;
import br.com.lorbeno.qualitystorm.view.fragments.TesteLiberacaoJustificativaListFragment;

import com.google.android.material.appbar.AppBarLayout;

@SyncDisabled
public class ActivityTesteLiberacaoJustificativa extends AppCompatActivity {

    private Toolbar toolbar;
    private boolean isSearch = false;
    private AppBarLayout appBarLayout;
    private Toolbar searchToolbar;
    /**
     * Kept in a field so the SearchView text listener can reach the fragment's adapter filter.
     */
    private TesteLiberacaoJustificativaListFragment fJustificativas;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_liberacao_justificativa);
        initComponent();

        prepareActionBar(toolbar);

        initAction();
        setTitle(LabelHelper.getLabel(R.string.activity_liberacao_justificativa_title));
        AndroidUtils.systemBarLolipop(this);
        // Defaults the result to cancelled, so returning by back or up tells the caller nothing
        // was chosen.
        setResult(RESULT_CANCELED);
    }

    private void initAction() {
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());

        fJustificativas = new TesteLiberacaoJustificativaListFragment();
        adapter.addFragment(fJustificativas, fJustificativas.getTitle());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace empties frame_content first, so only this fragment is shown.
        ft.replace(R.id.frame_content, fJustificativas);
        ft.commit();
    }


    private void initComponent() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_viewpager);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
    }

    /**
     * Installs the given toolbar as the support action bar with the up arrow. It is called with
     * the main toolbar at start and on search close, and with searchToolbar when search opens.
     */
    private void prepareActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Which menu is inflated depends on isSearch, so this must run again through
        // supportInvalidateOptionsMenu whenever the flag changes.
        getMenuInflater().inflate(isSearch ? R.menu.menu_searchview : R.menu.menu_search, menu);
        if (isSearch) {
            SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuitem_search));
            sv.setIconified(false);
            sv.setQueryHint("...");
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // False leaves submit to the SearchView's default handling; the list is
                    // already filtered as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change refilters the fragment's adapter through its Filter, which
                    // works asynchronously.
                    fJustificativas.getAdapter().getFilter().filter(newText);
                    return true;
                }
            });

            sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning true consumes the event, so closing is handled only by closeSearch
                    // restoring the main toolbar.
                    closeSearch();
                    return true;
                }
            });

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuitem_search:
                // Set before supportInvalidateOptionsMenu so the rebuilt menu is menu_searchview
                // with the live SearchView.
                isSearch = true;
                searchToolbar.setVisibility(View.VISIBLE);
                prepareActionBar(searchToolbar);
                supportInvalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeSearch() {
        // Skips work when search is already closed, so a repeated close does not rebuild the menu.
        if (isSearch) {
            isSearch = false;
            prepareActionBar(toolbar);
            searchToolbar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }
}
