/*
 * Shows a tag list fragment for one photo, looked up by the local id passed in the intent, and
 * lets the user filter that list from a search toolbar. onCreate binds the views, installs the
 * main toolbar as action bar, commits the list fragment into frame_content and then loads the
 * photo, which getFoto hands out. The isSearch flag decides which menu onCreateOptionsMenu
 * inflates. Choosing the search item sets the flag and swaps in the search toolbar, and closing
 * the SearchView clears it and swaps back, each time forcing the menu to be rebuilt. The result
 * stays RESULT_CANCELED unless other code sets it.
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
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.view.fragments.FragmentAdapter;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotoTagListFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

@SyncDisabled
public class ActivityTesteFotoTag extends AppCompatActivity {

    /**
     * Intent extra holding the photo's local id as an int; parseIntent reads it with -1 as the
     * default.
     */
    public static final String PARAM_FOTO_LOCAL_ID = "foto.local_id";

    private Toolbar toolbar;
    /**
     * True while the search toolbar is the action bar; onCreateOptionsMenu reads it to pick
     * menu_searchview over menu_search.
     */
    private boolean isSearch = false;
    private AppBarLayout appBarLayout;
    private Toolbar searchToolbar;
    private Foto mFoto;
    private FloatingActionButton mFabTag;
    /**
     * Kept in a field so the SearchView text listener can filter this fragment's adapter.
     */
    private TesteFotoTagListFragment fTag;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_foto_tag);
        initComponent();

        prepareActionBar(toolbar);

        initAction();
        setTitle(LabelHelper.getLabel(R.string.activity_foto_tag_title));
        AndroidUtils.systemBarLolipop(this);
        // Starts as cancelled so that leaving by back or up reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        parseIntent();
    }

    /**
     * Returns null when no valid id was passed or no photo matched it.
     */
    public Foto getFoto() {
        return mFoto;
    }

    private void parseIntent() {
        int photoId = getIntent().getIntExtra(PARAM_FOTO_LOCAL_ID, -1);
        // Only positive ids are looked up: a missing extra gives -1 and an id of 0 is also
        // skipped, and both leave mFoto null.
        if (photoId > 0) {
            mFoto = Foto.findByLocalId(Foto.class, photoId);
        }
    }

    private void initAction() {
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());

        fTag = new TesteFotoTagListFragment();
        adapter.addFragment(fTag, fTag.getTitle());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever is already in frame_content, so the container holds just this
        // fragment.
        ft.replace(R.id.frame_content, fTag);
        ft.commit();
    }


    private void initComponent() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_viewpager);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);

        mFabTag = (FloatingActionButton) findViewById(R.id.fb_tag);
        mFabTag.setVisibility(View.GONE);
        mFabTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Makes the given toolbar the support action bar and enables the up arrow. getSupportActionBar
     * is set right after setSupportActionBar with a toolbar, so ab is used without a null check.
     * Called again each time search mode switches toolbars.
     */
    private void prepareActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after each supportInvalidateOptionsMenu call, so the menu follows isSearch:
        // menu_search holds the search item, and menu_searchview holds the SearchView.
        getMenuInflater().inflate(isSearch ? R.menu.menu_searchview : R.menu.menu_search, menu);
        if (isSearch) {
            SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuitem_search));
            // Opens the SearchView already expanded so typing can start at once.
            sv.setIconified(false);
            sv.setQueryHint("...");
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering has already happened on each change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke, so typing "ab" filters first by "a" and then by
                    // "ab". The Filter works asynchronously, so the list updates a moment later.
                    fTag.getAdapter().getFilter().filter(newText);
                    return true;
                }
            });

            sv.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning true consumes the close, so the SearchView does not collapse by
                    // itself; closeSearch swaps back to the main toolbar instead.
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
                // isSearch must be set before supportInvalidateOptionsMenu, or the rebuilt menu
                // would still be the plain search menu.
                isSearch = true;
                searchToolbar.setVisibility(View.VISIBLE);
                prepareActionBar(searchToolbar);
                supportInvalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeSearch() {
        // The guard turns a second close into a no-op instead of rebuilding the menu again.
        if (isSearch) {
            isSearch = false;
            prepareActionBar(toolbar);
            searchToolbar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
