/*
 * Main screen that hosts the navigation drawer, the toolbar, and a tab-linked ViewPager whose list
 * fragments depend on the session's execution mode. It also reflects the state of the background
 * data services. onCreate finds the views, builds the action bar and adapter, and then wires the
 * tabs. onResume refreshes the fragments and, on a worker thread, binds and starts the periodical
 * and user data services; onPause stops them and stores the current tab in a static field. The
 * service listeners drive the progress bar, floating buttons, snackbars and sync banner. Page
 * selection and the isSearch flag decide which chrome, menu and search filter apply.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.ListaDinamicaHelper;
import br.com.lorbeno.qualitystorm.helpers.SnackbarHelper;
import br.com.lorbeno.qualitystorm.helpers.UserLoginStatusHelper;
import br.com.lorbeno.qualitystorm.services.AbstractService;
import br.com.lorbeno.qualitystorm.services.NetworkService;
import br.com.lorbeno.qualitystorm.services.listeners.MenuItemServiceListener;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.view.components.CountDrawable;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragment;
import br.com.lorbeno.qualitystorm.view.fragments.AgendaListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.FragmentAdapter;
import br.com.lorbeno.qualitystorm.view.fragments.ListasDinamicasListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.TesteListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;

import java.util.concurrent.CompletableFuture;

/**
 * Any of the four fragment fields may stay null when the execution mode or user excludes that
 * page, so most code paths null-check them before use.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Banner states: SYNCING is set only when the user data service reports a start; SYNCED and
     * ERROR come from the pending-record count in updateSyncState.
     */
    private enum SyncState {SYNCED, ERROR, SYNCING}
    /**
     * Logical pages, not adapter positions; goToPage(TabPages) maps each to the position of its
     * fragment, because which pages exist depends on the mode.
     */
    private enum TabPages {ACOES, INDIVIDUALIZADORES, AGENDA, LISTAS}

    /**
     * Static, so the last tab outlives this Activity instance: onPause writes it and onResume
     * jumps back to it.
     */
    private static int mTabCurrentPage = 0;

    /**
     * Last pending agenda count shown in the toolbar badge; it is compared on each periodical
     * refresh so the menu is invalidated only when the number changes.
     */
    private long mNotificationAgendaPendingCount = 0;

    //Components
    private View parent_view;
    private Toolbar mToolbar;
    private Toolbar mSearchToolbar;
    private AppBarLayout mAppBarLayout;
    /**
     * Captured the first time onPrepareOptionsMenu runs in default mode and never replaced; the
     * badge update reads it.
     */
    private Menu mMenuDefault;
    /**
     * Captured the first time onPrepareOptionsMenu runs in search mode; setMenuSearchQuery needs
     * it to reach the SearchView.
     */
    private Menu mMenuSearch;
    /**
     * Selects the menu resource inflated in onCreateOptionsMenu and whether the drawer toggle is
     * built or updated; only openMenuSearch and closeMenuSearch change it.
     */
    private boolean isSearch = false;
    private ViewPager mViewPager;
    private FragmentAdapter mViewPagerAdapter;
    private ProgressBar mPgBar;
    private BottomNavigationView mBottomNavView;
    private FloatingActionButton mFbSync, mFbSearch;
    private RelativeLayout mLayoutProcesso;
    private TextView mProcesso;
    private TabLayout mTabLayout;
    private AcoesFragment fAcoes;
    private TesteListFragment fIndividualizador;
    private AgendaListFragment fAgenda;
    private ListasDinamicasListFragment fListaDinamica;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private MaterialTextView mTvUsername;
    private RelativeLayout mRlSyncInfo;
    private ImageView micSyncInfo;
    private MaterialTextView mtvSyncInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        parent_view = findViewById(R.id.main_content);
        // The order matters: the drawer layout must exist before setupActionBar builds the toggle,
        // initComponents must fill mToolbar and mViewPager before they are used, and the adapter
        // must be set before initAction links the tabs to it.
        setupDrawerMenuLayout();
        initComponents();

        setupActionBar(mToolbar);
        setupViewPager();

        initAction();

        setTitle(LabelHelper.getLabel(R.string.app_name_title));

        AndroidUtils.systemBarLolipop(this);

    }

    @Override
    public void onResume(){
        super.onResume();
        // The sync and search buttons stay disabled while the user data service is still running
        // from before.
        setFloatingButtonsEnabled(!AppServices.getInstance().getUserDataService().isRunning());
        // Passing the stored page makes goToPage(int) fire onPageSelected directly, so the label,
        // buttons and bottom menu are rebuilt even though the pager does not move.
        goToPage(mTabCurrentPage);
        if (null!=fIndividualizador){
            fIndividualizador.updateDataset();
        }
        if (null!=fAgenda) {
            fAgenda.updateDataset();
            // The count is refreshed here so the next menu preparation draws the current badge
            // value.
            mNotificationAgendaPendingCount = fAgenda.countPending();
        }
        if (null!=fListaDinamica) fListaDinamica.updateDataset();

        // When getNome throws, the "?" placeholder is shown; when no user is logged in, the text
        // view is left untouched.
        String username = "?";
        if (null!=UserSession.getLoggedUser()){
            try{ username = UserSession.getLoggedUser().getNome(); } catch (Exception exception){ QLog.e(ActivityMain.class, exception); }
            mTvUsername.setText(username);
        }

        updateSyncState();

        // The service binding and starting work runs off the UI thread; the only UI change inside
        // it is posted with runOnUiThread, and any failure is just logged.
        new Thread(() -> {
            try {
                AppServices.getInstance().bindPeriodicalDataService(mPeriodicalDataServiceListener);
                AppServices.getInstance().startPeriodicalDataService();

                AppServices.getInstance().bindUserDataService(mUserDataServiceListener);
                // A sync already in progress only needs the progress bar; otherwise an automatic
                // sync is scheduled with a delay of 20000, and only when the database-sync
                // preference is on.
                if (AppServices.getInstance().getUserDataService().isRunning()){
                    runOnUiThread(() -> mPgBar.setVisibility(View.VISIBLE));
                }else{
                    if (AppPreferences.isDatabaseSyncEnabled()){
                        AppServices.getInstance().getUserDataService().startDelayed(20000);
                    }
                }

                // Runs on this worker thread; checkUserStatus posts its dialog to the UI thread
                // itself.
                checkUserStatus();
            }catch (Exception exception){
                QLog.e(ActivityMain.class, exception);
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stored before the services stop so that the next onResume can restore the tab; the push
        // service is stopped too, although this class does not start it.
        mTabCurrentPage = mViewPager.getCurrentItem();
        AppServices.getInstance().stopUserDataService();
        AppServices.getInstance().stopPeriodicalDataService();
        AppServices.getInstance().stopPushDataService();

        mPgBar.setVisibility(View.GONE);
    }


    /*-------------------------------------
    *
    *   Aliases
    *
    *------------------------------------ */

    private void initComponents(){

        mToolbar = findViewById(R.id.toolbar_viewpager);
        mAppBarLayout = findViewById(R.id.app_bar_layout);
        mSearchToolbar = findViewById(R.id.toolbar_search);
        mViewPager = findViewById(R.id.viewpager);
        mPgBar = findViewById(R.id.pgbar);
        // Hidden until a sync actually starts.
        mPgBar.setVisibility(View.GONE);
        mBottomNavView = findViewById(R.id.bottomnav_view);
        mFbSync = findViewById(R.id.fb_sync);
        mFbSearch = findViewById(R.id.fb_search);
        mTabLayout = findViewById(R.id.tabs);
        mLayoutProcesso = findViewById(R.id.ln_processo);
        mProcesso = findViewById(R.id.vp_processo);
        mTvUsername = findViewById(R.id.tv_username);

        mRlSyncInfo = findViewById(R.id.rl_sync_info);
        micSyncInfo = findViewById(R.id.ic_sync_info);
        mtvSyncInfo = findViewById(R.id.tv_sync_info);

        // Called with VISIBLE here so that the label text is filled once at startup, as the first
        // page can be the actions page.
        setProcessoLabelVisibility(View.VISIBLE);

        // A manual sync uses a much shorter delay (100) than the automatic one scheduled in
        // onResume (20000).
        mFbSync.setOnClickListener(v -> AppServices.getInstance().getUserDataService().startDelayed(100));
        // The search button enters search mode first, so the popup's scan results can be written
        // into the search field.
        mFbSearch.setOnClickListener(view -> showUserPopupFragment());
    }


    /*-------------------------------------
    *
    *   Actions
    *
    *------------------------------------ */

    private void initAction(){

        // Creates one tab per adapter page, titled with the titles passed to addFragment.
        mTabLayout.setupWithViewPager(mViewPager);

        // Tab taps leave search mode and go through goToPage(int), which keeps mTabCurrentPage in
        // step with the pager.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                runOnUiThread(() ->{
                    closeMenuSearch();
                    goToPage(tab.getPosition());
                });
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

    }

    /**
     * Chooses the surrounding chrome by fragment type. For example, the agenda page hides the
     * processo label and shows the floating buttons and a bottom bar with the agenda menu. The
     * dynamic lists page hides both; its updateBottomNavigationMenu call just clears the menu,
     * since no branch there matches LISTAS.
     */
    private final ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            runOnUiThread(() -> {
                Fragment fragment = mViewPagerAdapter.getItem(position);
                if (fragment instanceof AcoesFragment){
                    setProcessoLabelVisibility(View.VISIBLE);
                    setFloatingButtonsVisibility(View.GONE);
                    setBottomNavigationVisibility(View.GONE);
                }else if (fragment instanceof TesteListFragment){
                    setProcessoLabelVisibility(View.GONE);
                    setFloatingButtonsVisibility(View.VISIBLE);
                    setBottomNavigationVisibility(View.VISIBLE);
                    updateBottomNavigationMenu(TabPages.INDIVIDUALIZADORES);
                }else if (fragment instanceof AgendaListFragment){
                    setProcessoLabelVisibility(View.GONE);
                    setFloatingButtonsVisibility(View.VISIBLE);
                    setBottomNavigationVisibility(View.VISIBLE);
                    updateBottomNavigationMenu(TabPages.AGENDA);
                }else if (fragment instanceof ListasDinamicasListFragment){
                    setProcessoLabelVisibility(View.GONE);
                    setFloatingButtonsVisibility(View.GONE);
                    setBottomNavigationVisibility(View.GONE);
                    updateBottomNavigationMenu(TabPages.LISTAS);

                }
            });
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Callbacks from the user data (sync) service; they may arrive off the UI thread, so every
     * view change is posted with runOnUiThread.
     */
    protected AbstractService.ServiceListener mUserDataServiceListener = new AbstractService.ServiceListener(){

        @Override
        public void onBound() {

        }

        @Override
        public void onStart() {
            // The banner switches to SYNCING before the connection check, so it shows even when
            // the sync then finds no network.
            setSyncsState(SyncState.SYNCING);
            runOnUiThread(() -> {
                // Without a connection the buttons are re-enabled right away and an unauthorized
                // flag left by the network service is checked, which may force a new login.
                if (AppServices.getInstance().getNetworkService().isAppConnected()){
                    mPgBar.setVisibility(View.VISIBLE);
                    setFloatingButtonsEnabled(false);
                    SnackbarHelper.info(ActivityMain.this,  parent_view, getString(R.string.activity_main_snackbar_syncing)).show();
                }else{
                    setFloatingButtonsEnabled(true);
                    SnackbarHelper.error(ActivityMain.this,  parent_view, getString(R.string.activity_main_snackbar_network_unavailable)).show();
                    checkUnauthorizedException();
                }
            });

        }

        @Override
        public void onProgressChange(int status, String result, Integer quantidadeNovosRegistros, Integer quantidadeTotalRegistros) {

        }

        // The progress bar is hidden but the buttons stay disabled while the service is busy.
        @Override
        public void onBusy() {
            runOnUiThread(() -> {
                mPgBar.setVisibility(View.GONE);
                setFloatingButtonsEnabled(false);
            });
        }

        // The UI refresh is posted, while restarting the periodical service, the user check and
        // the banner recount run on the callback's own thread.
        @Override
        public void onFinish() {
            runOnUiThread(() -> {
                mPgBar.setVisibility(View.GONE);
                try{
                    if (null!=fIndividualizador) fIndividualizador.updateDataset();
                }catch (Exception exception){
                    QLog.e(ActivityMain.class, exception);
                }
                ActivityMain.this.setFloatingButtonsEnabled(true);
            });
            AppServices.getInstance().getPeriodicalDataService().start();
            checkUserStatus();
            updateSyncState();
        }

        // With some connection, the warning text depends on whether automatic sync is enabled and
        // the periodical service is restarted. With no connection, only the network error is shown
        // and the unauthorized check runs.
        @Override
        public void onError() {
            runOnUiThread(() -> {
                mPgBar.setVisibility(View.GONE);
                try {
                    if (null!=fIndividualizador) fIndividualizador.updateDataset();
                    if (AppServices.getInstance().getNetworkService().getConnectionState() != NetworkService.ConnectionState.STATE_NO_CONNECTION){
                        String msg = AppPreferences.isDatabaseSyncEnabled() ? getString(R.string.activity_main_syncservice_error_autorecovery) : getString(R.string.activity_main_syncservice_error_manualrecovery);
                        SnackbarHelper.warning(ActivityMain.this, parent_view, msg).show();
                        AppServices.getInstance().getPeriodicalDataService().start();
                    }else{
                        SnackbarHelper.error(ActivityMain.this, parent_view, getString(R.string.activity_main_snackbar_network_unavailable)).show();
                        checkUnauthorizedException();
                    }
                }catch (Exception exception){
                    QLog.e(ActivityMain.class, exception);
                }
                ActivityMain.this.setFloatingButtonsEnabled(true);
                // The banner is recomputed from the pending count, so a failed sync with unsent
                // records ends in ERROR.
                updateSyncState();
            });
        }
    };

    /**
     * Never produces SYNCING. For example, 0 records pending gives SYNCED, and 3 pending gives
     * ERROR.
     */
    private void updateSyncState(){
        setSyncsState((Teste.countPendingToSync()==0)? SyncState.SYNCED : SyncState.ERROR);
    }

    /**
     * Safe to call from any thread: only the resource ids are chosen here, and the view updates
     * are posted to the UI thread.
     */
    private void setSyncsState(SyncState state){
        Integer resIcon = null, resMessage = null, resColor = null;
        if (state == SyncState.SYNCED){
            resIcon = R.drawable.ic_check_white_24dp;
            resMessage = R.string.activity_main_syncok_text;
            resColor = R.color.colorPrimary;
        }else if (state == SyncState.SYNCING){
            resIcon = R.drawable.ic_checking_running_grey_24dp;
            resMessage = R.string.activity_main_syncing_text;
            resColor = R.color.colorPrimaryLight;
        }else if (state == SyncState.ERROR){
            resIcon = R.drawable.ic_baseline_warning_amber_24;
            resMessage = R.string.activity_main_syncnok_text;
            resColor = R.color.qs_yellowdark;
        }

        // The lambda needs effectively final variables, and the three locals above are reassigned,
        // so they are copied first.
        Integer finalResIcon = resIcon, finalResMessage = resMessage, finalResColor = resColor;
        runOnUiThread(() -> {
            micSyncInfo.setImageResource(finalResIcon);
            mtvSyncInfo.setText(getString(finalResMessage));
            mRlSyncInfo.setBackgroundColor(getResources().getColor(finalResColor));
        });
    }

    /**
     * Only onFinish acts: after each periodical run, the agenda and individualizador lists are
     * reloaded.
     */
    protected AbstractService.ServiceListener mPeriodicalDataServiceListener = new AbstractService.ServiceListener(){

        @Override
        public void onBound() {}

        @Override
        public void onStart() {}

        @Override
        public void onProgressChange(int status, String result, Integer quantidadeNovosRegistros, Integer quantidadeTotalRegistros) {}

        @Override
        public void onBusy() {}

        @Override
        public void onFinish() {
            runOnUiThread(() ->{
                try{
                    if (null!=fAgenda) {
                        fAgenda.updateDataset();
                        long newCounter = fAgenda.countPending();
                        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which redraws the
                        // badge; skipping it when the count is unchanged avoids rebuilding the
                        // menu on every run.
                        if (newCounter!=mNotificationAgendaPendingCount){
                            mNotificationAgendaPendingCount = newCounter;
                            invalidateOptionsMenu();
                        }
                    }

                    if (null!=fIndividualizador) fIndividualizador.updateDataset();
                }catch (Exception exception){
                    QLog.e(ActivityMain.class, exception);
                }
            });
        }

        @Override
        public void onError() {}

    };

    /**
     * Maps the bottom menu item to view modes 0 to 4 and then reloads the list; an unknown item
     * keeps the current mode but still reloads. It is attached only when fIndividualizador exists.
     */
    protected BottomNavigationView.OnNavigationItemSelectedListener mBottomNavViewIndividualizadoresListener = new BottomNavigationView.OnNavigationItemSelectedListener(){
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            runOnUiThread(() -> {
                switch (item.getItemId()){
                    case R.id.menuitem_indv_pendentes:
                        fIndividualizador.setViewMode(0);
                        break;
                    case R.id.menuitem_indv_finalizados:
                        fIndividualizador.setViewMode(1);
                        break;
                    case R.id.menuitem_indv_deletados:
                        fIndividualizador.setViewMode(2);
                        break;
                    case R.id.menuitem_indv_cancelados:
                        fIndividualizador.setViewMode(3);
                        break;
                    case R.id.menuitem_indv_nao_sincronizados:
                        fIndividualizador.setViewMode(4);
                        break;

                }
                fIndividualizador.updateDataset();

            });
            // Returning true marks the tapped item as selected in the bottom bar.
            return true;
        }
    };

    /**
     * Maps the agenda items to view modes 0 to 3, the reverse of the mapping used in
     * updateBottomNavigationMenu, and then reloads the agenda list.
     */
    protected BottomNavigationView.OnNavigationItemSelectedListener mBottomNavViewAgendaListener = new BottomNavigationView.OnNavigationItemSelectedListener(){
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            runOnUiThread(() -> {
                switch (item.getItemId()){
                    case R.id.menuitem_agenda_pendentes:
                        fAgenda.setViewMode(0);
                        break;
                    case R.id.menuitem_agenda_execucao:
                        fAgenda.setViewMode(1);
                        break;
                    case R.id.menuitem_agenda_finalizados:
                        fAgenda.setViewMode(2);
                        break;
                    case R.id.menuitem_agenda_cancelados:
                        fAgenda.setViewMode(3);
                        break;
                }
                fAgenda.updateDataset();

            });
            return true;
        }
    };


    /*-------------------------------------
    *
    *   Support Methods
    *
    *------------------------------------ */

    private void setProcessoLabelVisibility(int visibility){
        // The text is rebuilt only when the label becomes visible; hiding it leaves the old text
        // in place.
        mLayoutProcesso.setVisibility(visibility);
        if (visibility == View.VISIBLE){
            if (null!=UserSession.getCurrentProcesso()){
                String processoName = UserSession.getCurrentProcesso().getNome();
                // Inserts the session's current processo name into the "selected" string; without
                // a processo, the "unselected" string is used.
                String processoLabel = String.format(getString(R.string.activity_main_textview_processo_selected), processoName);
                mProcesso.setText(LabelHelper.getLabel(processoLabel));
            }else{
                String processoLabel = getString(R.string.activity_main_textview_processo_unselected);
                mProcesso.setText(LabelHelper.getLabel(processoLabel));
            }
        }
    }

    private void setupViewPager(){
        // Modes 0 and 2 add the actions and individualizador pages, and modes 0 and 1 add
        // individualizador and agenda. The null checks stop individualizador from being added
        // twice in mode 0, giving the order actions, individualizador, agenda. Any other mode
        // value adds none of these pages. For example, mode 1 with a dynamic list gives positions
        // 0 individualizador, 1 agenda and 2 lists, with countFragments equal to 3.
        mViewPagerAdapter = new FragmentAdapter(getSupportFragmentManager());

        int countFragments = 0;
        int modo = UserSession.getModoExecucao();

        if (modo==0 || modo==2){
            if (null==fAcoes) {
                fAcoes = new AcoesFragment();
                mViewPagerAdapter.addFragment(fAcoes, fAcoes.getTitle());
                countFragments++;
            }
            if (null==fIndividualizador) {
                fIndividualizador = new TesteListFragment();
                mViewPagerAdapter.addFragment(fIndividualizador, fIndividualizador.getTitle());
                countFragments++;
            }
        }

        if (modo==0 || modo==1){
            if (null==fIndividualizador) {
                fIndividualizador = new TesteListFragment();
                mViewPagerAdapter.addFragment(fIndividualizador, fIndividualizador.getTitle());
                countFragments++;
            }
            if (null==fAgenda){
                fAgenda = new AgendaListFragment();
                mViewPagerAdapter.addFragment(fAgenda, fAgenda.getTitle());
                countFragments++;
            }
        }

        User user = UserSession.getLoggedUser();
        if (ListaDinamicaHelper.hasListaDinamica(user)) {
            if (null == fListaDinamica){
                fListaDinamica = new ListasDinamicasListFragment();
                mViewPagerAdapter.addFragment(fListaDinamica, fListaDinamica.getTitle());
                countFragments++;
            }
        }

        mViewPager.setAdapter(mViewPagerAdapter);
        // The limit equals the page count, so every page stays alive and the fragment fields can
        // be updated directly even when a page is off screen.
        mViewPager.setOffscreenPageLimit(countFragments);
        mViewPager.addOnPageChangeListener(mViewPagerOnPageChangeListener);

        // Opens on the actions page when it exists and otherwise falls back to agenda, for example
        // in mode 1.
        if (!goToPage(TabPages.ACOES)) goToPage(TabPages.AGENDA);
    }

    private void setupActionBar(Toolbar toolbar){
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // In search mode the drawer toggle is not rebuilt; openMenuSearch and closeMenuSearch set
        // isSearch before calling this so that the check sees the new mode.
        if (!isSearch) {
            setupDrawerMenu();
        }

    }

    private void setupDrawerMenu(){
        // The toggle is always tied to mToolbar, even when the search toolbar is the active action
        // bar.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_drawer_open, R.string.app_drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Replaces any earlier drawer listener, so a toggle rebuilt after leaving search is the
        // only one listening.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }


    private void setupDrawerMenuLayout() {

        mDrawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Header 0 is filled with the logged user's e-mail and username; a failure reading the
        // user is logged and leaves the header text as it was.
        View navigationHeaderView = navigationView.getHeaderView(0);
        if (null != navigationHeaderView) {
            TextView tvNavEmail = navigationHeaderView.findViewById(R.id.tv_nav_email);
            TextView tvNavUsername = navigationHeaderView.findViewById(R.id.tv_nav_username);
            ImageView ivNavUserIcon = navigationHeaderView.findViewById(R.id.tv_nav_usericon);

            ivNavUserIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorTextPrimary), PorterDuff.Mode.SRC_IN);

            try {
                User user = UserSession.getLoggedUser();
                if (null != user) {
                    tvNavEmail.setText(user.getEmail());
                    tvNavUsername.setText(user.getUsuario());
                }
            } catch (Exception exception) {
                QLog.e(ActivityMain.class, exception);
            }
        }

        navigationView.setNavigationItemSelectedListener(menuItem -> {
            runOnUiThread(() -> {
                switch (menuItem.getItemId()) {
                    case R.id.menuitem_nav_home:
                        mDrawerLayout.closeDrawers();
                        break;
                    case R.id.menuitem_nav_settings:
                        startActivity(new Intent(ActivityMain.this, ActivitySettings.class));
                        mDrawerLayout.closeDrawers();
                        break;
                    case R.id.nav_about:
                        startActivity(new Intent(ActivityMain.this, ActivityAbout.class));
                        mDrawerLayout.closeDrawers();
                        break;
                    case R.id.nav_terms_of_use:
                        callTermOfUse();
                        mDrawerLayout.closeDrawers();
                        break;
                    // The Activity finishes and sign-out runs asynchronously on the common pool,
                    // so the login screen may open before sign-out has completed.
                    case R.id.menuitem_nav_logout:
                        finish();
                        CompletableFuture.runAsync(UserSession::signOut);
                        startActivity(new Intent(ActivityMain.this, ActivityLogin.class));
                        break;
                }
            });
            return true;
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the restored drawer state; mDrawerToggle already exists
        // because onCreate builds it while isSearch is false.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only from default mode, so configuration updates reach it only outside
        // search.
        if (!isSearch) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        if (!isSearch){
            // Each menu is kept from its first preparation; the badge is drawn only in default
            // mode, where the notification item exists.
            if (null==mMenuDefault){
                mMenuDefault = menu;
            }
            setAppBarNotificationCounter(mNotificationAgendaPendingCount);
        }else{
            if (null==mMenuSearch){
                mMenuSearch = menu;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate((isSearch)? R.menu.menu_searchview : R.menu.menu_main,menu);
        if (isSearch) {
            prepareSearchView(menu);
        }else{
            // A MenuItemServiceListener already registered is only pointed at the new login-state
            // item, so each menu rebuild reuses it instead of registering a new one.
            AbstractService.ServiceListener serviceListener = AppServices.getInstance().getNetworkService().getServiceListener();
            if ((null==serviceListener || !(serviceListener instanceof MenuItemServiceListener))){
                AppServices.getInstance().getNetworkService().setServiceListener(new MenuItemServiceListener(this, menu.findItem(R.id.menuitem_loginstate)));
            }else{
                ((MenuItemServiceListener)serviceListener).setMenuItemAppConnectivity(menu.findItem(R.id.menuitem_loginstate));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.menuitem_loginstate:
                // Tapping the login-state icon restarts the network service, which presumably
                // rechecks connectivity.
                AppServices.getInstance().getNetworkService().start();
                return true;

            case R.id.menuitem_network:
                IntentUtils.callConnectivitySettings(ActivityMain.this);
                return true;

            case R.id.menuitem_search:
                openMenuSearch();
                return true;

            case R.id.menuitem_notification:
                // The notification icon jumps to the agenda page; when agenda is absent, goToPage
                // returns false and nothing happens.
                goToPage(TabPages.AGENDA);
                return true;

            case android.R.id.home:
                // The up button ends search mode; outside search, closeMenuSearch does nothing.
                closeMenuSearch();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ViewIds.ID_SETTINGS_CONNECTIVITY:
                // After returning from the connectivity settings, the menu is rebuilt so that the
                // connection icon can change.
                invalidateOptionsMenu();
                break;
        }

        // Reapplies the current visibility, which refreshes the processo text if the label is
        // shown, because another screen may have changed the processo.
        setProcessoLabelVisibility(mLayoutProcesso.getVisibility());

    }

    private void closeMenuSearch(){
        // The guard makes this a no-op outside search, so tab selection can call it every time.
        if (isSearch){
            isSearch = false;
            setupActionBar(mToolbar);
            mSearchToolbar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }

    private void openMenuSearch(){
        // The flag is set before setupActionBar so that the drawer toggle is not rebuilt for the
        // search toolbar; supportInvalidateOptionsMenu then triggers inflation of the search menu.
        isSearch = true;
        mSearchToolbar.setVisibility(View.VISIBLE);
        setupActionBar(mSearchToolbar);
        supportInvalidateOptionsMenu();
    }

    private void prepareSearchView(Menu menu){
        MenuItem item = menu.findItem(R.id.menuitem_search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(item);
        // The SearchView opens already expanded, with a hint that depends on the current page; the
        // dynamic lists page gets no hint.
        searchView.setIconified(false);

        Fragment fragment = mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
        if (null!=fragment) {
            if (fragment instanceof AcoesFragment) {
                searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_main_page_acoes_toolbar_search)));
            } else if (fragment instanceof TesteListFragment) {
                searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_main_page_individualizador_toolbar_search)));
            } else if (fragment instanceof AgendaListFragment) {
                searchView.setQueryHint(getString(R.string.activity_main_page_agendamento_toolbar_search));
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {return false;}

            @Override
            public boolean onQueryTextChange(String newText) {
                runOnUiThread(() -> {
                    try {
                        Fragment fragment = mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                        if (null != fragment) {
                            // Each page's adapter filter receives the raw text. If the fragment or
                            // its adapter fails, the error is logged and the login screen is
                            // opened.
                            if (fragment instanceof TesteListFragment) {
                                fIndividualizador.getAdapter().getFilter().filter(newText);
                            } else if (fragment instanceof AgendaListFragment) {
                                fAgenda.getAdapter().getFilter().filter(newText);
                            }else if (fragment instanceof ListasDinamicasListFragment) {
                                fListaDinamica.getAdapter().getFilter().filter(newText);
                            }
                        }
                    }catch (Exception exception){
                        QLog.e(ActivityMain.class, exception);
                        callLogin();
                    }
                });
                return true;
            }
        });

        // Closing the SearchView leaves search mode and restores the main toolbar and drawer
        // toggle.
        searchView.setOnCloseListener(() -> {
            closeMenuSearch();
            return true;
        });
    }

    private void setMenuSearchQuery(String query){
        // Empty or null queries are ignored. The search menu must already have been captured by
        // onPrepareOptionsMenu, otherwise the query is dropped.
        if (TextUtils.isEmpty(query)){
            return;
        }
        if (null!=mMenuSearch) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mMenuSearch.findItem(R.id.menuitem_search));
            // Passing true submits the query; the text change also reaches onQueryTextChange,
            // which filters the current page.
            searchView.setQuery(query, true);
        }
    }

    @Override
    public void onBackPressed() {
        AppBase appBase = AppBase.getInstance();
        // super is never called, so the Back button does nothing unless AppBase allows exiting, in
        // which case the whole task is closed.
        if (appBase.doExitApp()){
            finishAffinity();
        }
    }

    /**
     * Status 0 means the user is fine. Any other status shows a message whose confirmation signs
     * the user out, closes this screen and opens login. It can be called from a worker thread
     * because the dialog is posted.
     */
    private void checkUserStatus(){
        if (null == UserSession.getLoggedUser()){
            return;
        }
        int status = UserLoginStatusHelper.getLoginStatus(UserSession.getLoggedUser());
        boolean isUserOk = (status==0);

        if (!isUserOk) {
            runOnUiThread(() -> UserLoginStatusHelper.showMessage(ActivityMain.this,
                    status, (dialog, which) -> runOnUiThread(() -> {
                        UserSession.signOut();
                        finish();
                        startActivity(new Intent(ActivityMain.this, ActivityLogin.class));
                    })));
        }
    }

    /**
     * Opens login without finishing this Activity or signing out.
     */
    private void callLogin(){
        runOnUiThread(() -> startActivity(new Intent(ActivityMain.this, ActivityLogin.class)));
    }

    private void updateBottomNavigationMenu(TabPages tabPage){
        BottomNavigationView bottomNavViewAgenda = mBottomNavView;
        // The menu is cleared first, so a page with no matching branch, such as LISTAS, ends up
        // with an empty bottom bar.
        bottomNavViewAgenda.getMenu().clear();
        if (tabPage == TabPages.AGENDA && null!=fAgenda) {
            bottomNavViewAgenda.inflateMenu(R.menu.menu_bottomnav_agenda);
            // The listener is set before the selection, and the selected item follows the
            // fragment's current view mode; for example, agenda mode 2 selects "finalizados".
            bottomNavViewAgenda.setOnNavigationItemSelectedListener(mBottomNavViewAgendaListener);
            if (fAgenda.getViewMode() == 0){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_agenda_pendentes);
            }else if (fAgenda.getViewMode() == 1){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_agenda_execucao);
            }else if (fAgenda.getViewMode() == 2){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_agenda_finalizados);
            }else if (fAgenda.getViewMode() == 3){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_agenda_cancelados);
            }
        }else if (tabPage == TabPages.INDIVIDUALIZADORES && null!=fIndividualizador){
            bottomNavViewAgenda.inflateMenu(R.menu.menu_bottomnav_individualizadores);
            bottomNavViewAgenda.setOnNavigationItemSelectedListener(mBottomNavViewIndividualizadoresListener);
            if (fIndividualizador.getViewMode() == 0){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_indv_pendentes);
            }else if (fIndividualizador.getViewMode() == 1){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_indv_finalizados);
            }else if (fIndividualizador.getViewMode() == 2){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_indv_deletados);
            }else if (fIndividualizador.getViewMode() == 3){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_indv_cancelados);
            }else if (fIndividualizador.getViewMode() == 4){
                bottomNavViewAgenda.setSelectedItemId(R.id.menuitem_indv_nao_sincronizados);
            }
        }
    }

    private void goToPage(int page){
        // ViewPager reports only real page changes, so selecting the stored page again calls the
        // listener directly to refresh the chrome.
        if (page == mTabCurrentPage){
            mViewPagerOnPageChangeListener.onPageSelected(page);
        }
        mViewPager.setCurrentItem(page);
        mTabCurrentPage = page;
    }

    private boolean goToPage(TabPages page){
        Fragment fragment = null;
        if (page == TabPages.ACOES){
            fragment = fAcoes;
        }else if (page == TabPages.INDIVIDUALIZADORES){
            fragment = fIndividualizador;
        }else if (page == TabPages.AGENDA){
            fragment = fAgenda;
        }else if (page == TabPages.LISTAS){
            fragment = fListaDinamica;
        }
        // Only a real index counts as found; POSITION_NONE and POSITION_UNCHANGED mean the page is
        // absent, and the method returns false.
        int position = mViewPagerAdapter.getItemPosition(fragment);
        if (position != PagerAdapter.POSITION_NONE && position != PagerAdapter.POSITION_UNCHANGED){
            goToPage(position);
            return true;
        }
        return false;
    }

    private void setBottomNavigationVisibility(int visibility){
        mBottomNavView.setVisibility(visibility);
    }

    private void setFloatingButtonsVisibility(int visibility){
        mFbSync.setVisibility(visibility);
        mFbSearch.setVisibility(visibility);
    }

    private void setFloatingButtonsEnabled(boolean enabled){
        mFbSync.setEnabled(enabled);
        mFbSearch.setEnabled(enabled);
    }

    /**
     * Does nothing until the default menu has been captured; any failure, such as an icon that is
     * not a LayerDrawable, is logged and ignored.
     */
    private void setAppBarNotificationCounter(long count){
        Menu menu = mMenuDefault;

        if (null==menu) return;

        try {
            MenuItem menuItem = menu.findItem(R.id.menuitem_notification);
            LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

            Drawable drawable = icon.findDrawableByLayerId(R.id.ic_notifications_counter);
            // Reuses the CountDrawable already in the counter layer, or creates one. For example,
            // a count of 5 is shown as the text "5".
            CountDrawable badge = null != drawable && drawable instanceof CountDrawable ? (CountDrawable) drawable : new CountDrawable(this);
            badge.setCount(Long.toString(count));

            // Mutating first keeps the badge change from affecting other users of the same icon
            // drawable.
            icon.mutate();
            icon.setDrawableByLayerId(R.id.ic_notifications_counter, badge);
        }catch (Exception exception){
            QLog.e(ActivityMain.class, exception);
        }
    }

    private void checkUnauthorizedException(){
        // Shows message code 12. On confirmation, the flag is cleared before sign-out so that the
        // message is not raised again, then the screen is replaced by login.
        if (AppServices.getInstance().getNetworkService().isUnauthorizedException()){
            runOnUiThread(() -> UserLoginStatusHelper.showMessage(ActivityMain.this,
                    12, (dialog, which) -> runOnUiThread(() -> {
                        AppServices.getInstance().getNetworkService().setUnauthorizedException(false);
                        UserSession.signOut();
                        finish();
                        startActivity(new Intent(ActivityMain.this, ActivityLogin.class));
                    })));
        }
    }

    private void callTermOfUse(){
        // Opens the terms-of-use address from resources in whatever app handles ACTION_VIEW.
        String url = getString(R.string.url_term_of_use);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        startActivity(i);

    }

    private void showUserPopupFragment(){
        // Search mode is opened first so that the search menu exists when a popup result is
        // written into the query.
        openMenuSearch();
        UserPopupFragment fragment = new UserPopupFragment();
        fragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
            @Override
            public void onFinishQrcodeScan(Object code) {
                // Each text result is trimmed, and blank results are dropped before reaching the
                // search field.
                String codeValue = code.toString().trim();
                if (!codeValue.isEmpty()){
                    setMenuSearchQuery(codeValue);
                }
            }

            @Override
            public void onFinishOcrScan(Object ocr, Uri picture) {
                String ocrValue = ocr.toString().trim();
                if (!ocrValue.isEmpty()) {
                    setMenuSearchQuery(ocrValue);
                }

                // The OCR picture is deleted after its text is used, whether or not any text was
                // found.
                if (null!=picture){
                    FileUtils.deleteUri(picture);
                }
            }

            @Override
            public void onFinishVoice(Object voice) {
                String voiceValue = voice.toString().trim();
                if (!voiceValue.isEmpty()) {
                    setMenuSearchQuery(voiceValue);
                }
            }

            @Override
            public void onFinishGpsLocation(Object location) {
                // A location is searched by its toString form and is only checked for null.
                if(null!=location){
                    setMenuSearchQuery(location.toString());
                }
            }

            @Override
            public void onVisibilityChange(boolean isShowing) {}
        });
        fragment.show(getSupportFragmentManager(), ActivityListaDinamicaSearch.class.getName());
    }

}
