/*
 * Shows a list of processes (Linha entities) in a fragment, with a toolbar that can switch into a
 * search mode. onCreate inflates the layout, finds both toolbars, sets the title and installs the
 * normal toolbar as action bar. It then puts a ProcessosListFragment into the frame and points it
 * at the parent of any Linha passed in the intent. The isSearch flag decides which menu is
 * inflated. In search mode, typed text filters the fragment's adapter, and an extra icon opens a
 * UserPopupFragment whose scan or voice results go to the fragment's findByObject. Back is handed
 * to the fragment until it has no current process, then the screen finishes cancelled.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;
import br.com.lorbeno.qualitystorm.view.fragments.FragmentAdapter;
import br.com.lorbeno.qualitystorm.view.fragments.ProcessosListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

public class ActivityProcessos extends AppCompatActivity {

    /**
     * Intent extra key whose value is a serialized Linha; its parent, not the Linha itself,
     * becomes the fragment's starting process.
     */
    public final static String EXTRA_PROCESSO = "processo";

    private Toolbar toolbar;
    private Toolbar searchToolbar;

    /**
     * True while the search toolbar is the action bar; each change is followed by
     * supportInvalidateOptionsMenu so the menu is rebuilt for the new state.
     */
    private boolean isSearch = false;

    private ProcessosListFragment fProcessos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_frame);

        // Must run before prepareActionBar, which uses the toolbar field; prepareFragment must
        // likewise run before parseIntentData, which calls setProcesso on fProcessos.
        initComponent();

        updateTitle();

        prepareActionBar(toolbar);
        prepareFragment();
        AndroidUtils.systemBarLolipop(this);

        parseIntentData(getIntent());

        setResult(RESULT_CANCELED);
    }

    /**
     * If the extra is missing or null, or linhaParent() returns null, the fragment keeps its
     * default state; a Linha whose parent is P opens the list at P.
     */
    private void parseIntentData(Intent intent) {
        if (intent.hasExtra(EXTRA_PROCESSO)) {
            Linha processoPai = (Linha) intent.getSerializableExtra(EXTRA_PROCESSO);
            if (processoPai != null) {
                processoPai = processoPai.linhaParent();
                if (processoPai != null) {
                    fProcessos.setProcesso(processoPai);
                }
            }
        }
    }

    public void updateTitle() {
        this.setTitle(LabelHelper.getLabel(R.string.activity_select_processos_are_title));
    }

    private void prepareFragment() {
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        // The assignment inside the call both creates the fragment and stores it in fProcessos for
        // later use.
        adapter.addFragment(fProcessos = new ProcessosListFragment(), getTitle().toString());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_content, fProcessos);
        transaction.commit();
    }

    private void initComponent() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_viewpager);
        searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
    }

    /**
     * Used for both toolbars; each call makes the given one the support action bar and enables the
     * up arrow on it.
     */
    private void prepareActionBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate((isSearch) ? R.menu.menu_searchview : R.menu.menu_search, menu);

        if (isSearch) {
            // Opening the SearchView expanded lets typing start at once without tapping the icon.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuitem_search));
            searchView.setIconified(false);
            searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_select_processos_toolbar_search)));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens on each change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change reruns the adapter's Filter with the whole current text,
                    // including empty text.
                    fProcessos.getAdapter().getFilter().filter(newText);
                    return true;
                }
            });
            // Closing the SearchView leaves search mode, and returning true consumes the close
            // event.
            searchView.setOnCloseListener(() -> {
                closeSearch();
                return true;
            });

            prepareUserInputPopupMenu(menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuitem_search: {
                // Order matters: the flag is set before the menu is invalidated, so the rebuilt
                // menu inflates menu_searchview.
                isSearch = true;
                searchToolbar.setVisibility(View.VISIBLE);
                prepareActionBar(searchToolbar);
                supportInvalidateOptionsMenu();
                return true;
            }
            case android.R.id.home: {
                // The up arrow follows the same path as the back key.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareUserInputPopupMenu(Menu menu) {
        // The item has an empty title and always shows as an icon in the bar.
        MenuItem menuItem = menu.add("");
        menuItem.setIcon(R.drawable.ic_apps_white_24dp);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener(item -> {
            showUserInputFragment();
            return true;
        });
    }

    private void showUserInputFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        UserPopupFragment dialogFragment = new UserPopupFragment();
        dialogFragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
            @Override
            public void onFinishQrcodeScan(Object entity) {
                // Null results from the popup are ignored.
                if (entity != null) {
                    fProcessos.findByObject(entity);
                }
            }

            @Override
            public void onFinishOcrScan(Object entity, Uri pAudioUri) {
                if (entity != null) {
                    fProcessos.findByObject(entity);
                }
                if (pAudioUri != null) {
                    // The Uri delivered with the OCR result is deleted once handled, whether or
                    // not an entity came back.
                    FileUtils.deleteUri(pAudioUri);
                }
            }

            @Override
            public void onFinishVoice(Object entity) {
                if (entity != null) {
                    fProcessos.findByObject(entity);
                }
            }

            @Override
            public void onFinishGpsLocation(Object entity) {
            }

            @Override
            public void onVisibilityChange(boolean visibility) {
                if (visibility) {
                    // The keyboard is dismissed whenever the popup becomes visible.
                    StringUtils.hideKeyboard(ActivityProcessos.this);
                }
            }
        });
        dialogFragment.show(fragmentManager, "");
    }

    private void closeSearch() {
        // The guard makes repeated close calls do nothing once search mode has ended.
        if (isSearch) {
            isSearch = false;
            prepareActionBar(toolbar);
            searchToolbar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // With no current process the screen finishes with RESULT_CANCELED; otherwise back goes to
        // the fragment and the activity stays open.
        if (fProcessos.getProcesso() == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            fProcessos.onBackPressed();
        }
    }

}
