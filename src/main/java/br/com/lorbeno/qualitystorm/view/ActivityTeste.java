/*
 * Runs the screen where a user fills in and closes one quality test (mTeste) held by the session's
 * TesteHelper, from loading it to approving, defecting, releasing or leaving it pending. onCreate
 * builds the tabbed fragments, the info panel, the permission-tagged floating buttons and an
 * optional elapsed-time counter that runs between onStart and onStop. Each closing action may
 * first ask for confirmation, then validates through TesteHelper and may launch another activity
 * for defect reasons, release justification or a signature. onActivityResult routes those answers
 * by request code. Values gathered before a signature screen are kept in fields until its result
 * arrives.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.TesteExpandableListAdapter;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolderUserOptionListaDinamica;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolderUserOptionSignature;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacao;
import br.com.lorbeno.qualitystorm.database.entities.Label;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.GaugeHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.TempoLogHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.helpers.TextDrawable;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.services.AbstractService;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.services.listeners.MenuItemServiceListener;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.KeyboardUtils;
import br.com.lorbeno.qualitystorm.view.fragments.FragmentAdapter;
import br.com.lorbeno.qualitystorm.view.fragments.ListasDinamicasListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.TesteAgendaFragment;
import br.com.lorbeno.qualitystorm.view.fragments.TesteAnexosListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.TesteExpandableListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.TesteExtraInfoFragment;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.hootsuite.nachos.NachoTextView;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity expects UserSession.getTesteHelper() to already hold a test when it is created:
 * initComponents, initFloatingButtons and updateTesteInfo dereference the helper and mTeste
 * without checks.
 */
@SyncDisabled
public class ActivityTeste
        extends AppCompatActivity
{
    /**
     * Boolean intent extra. When present, parseIntentData copies it into mReadonly and pushes it
     * to the list, photo and extra-info fragments; when absent the screen stays editable.
     */
    public static final String EXTRA_SOMENTE_LEITURA = "teste.somente_leitura";


    /**
     * Points at the started activity: set in onCreate and again in onStart, cleared in onStop.
     * getInstance therefore returns null before creation and while the screen is stopped, so
     * callers must check for null.
     */
    private static ActivityTeste instance;

    public static ActivityTeste getInstance() {
        return instance;
    }


    // #######################################
    // ATRIBUTOS
    // #######################################
    private boolean isSearch = false;
    /**
     * When true, the floating buttons stay hidden, timer ticks skip counting, and onBackPressed
     * lets the system close the screen.
     */
    private boolean mReadonly = false;
    /**
     * Becomes true the first time elapsed seconds pass the planned time, so the red colouring is
     * applied only once per activity instance.
     */
    private boolean flagTimingControlIsLate = false;
    /**
     * Seeded from mTeste.getTempoLogElapsedSeconds() in startTimingControl, incremented once per
     * second on the timer thread, and set to 0 in stopTimingControl. It is cast to int for
     * display.
     */
    private long timingControlElapsedSeconds;
    /**
     * Planned duration, compared directly with the elapsed seconds; a value of 0 or less turns off
     * the late check.
     */
    private int timingControlPlanned;
    /**
     * Non-null only while the counter is scheduled. startTimingControl uses null as its guard, so
     * a second onStart cannot schedule a second timer.
     */
    private Timer tmrTimingControl;

    /**
     * The observation and the reason-to-causes map from the defect-reasons screen. They are kept
     * here so onActivityResultReprovarWithSignature can pass them to setAsReprovado after the
     * signature returns; reprovar() resets them to null and an empty map.
     */
    private String mReprovarObservacao;
    private HashMap mReprovarDefeitosCausas;
    /**
     * The release justification text and signing-user data from the release screen. They are kept
     * for onActivityResultLiberarWithSignature; liberar() resets both to null.
     */
    private String mLiberarJustificativaTexto;
    private TokenSignatureData mLiberarUserData;

    /**
     * Taken from the session helper in initParams. Most methods use it without a null check.
     */
    private Teste mTeste;

    private LinearLayout llRoot;
    /**
     * Busy overlay toggled by showBusyProgressBar.
     */
    private RelativeLayout atRlProgressBar;

    /**
     * Collapsible details panel toggled by the info menu item; initComponents hides it at start.
     */
    private RelativeLayout layoutInfo;
    /**
     * Timer panel, hidden in initComponents and shown by initTimingControl only when time control
     * applies to this test.
     */
    private RelativeLayout rlControleTempo;

    /**
     * Text views in the info panel, filled by updateTesteInfo with labelled process, aggregator,
     * individualiser and process version values.
     */
    private TextView tvIndividualizadorPro;
    private TextView tvIndividualizadorAgr;
    private TextView tvIndividualizadorInd;
    private TextView tvIndividualizadorProVersao;
    /**
     * Chip-style view listing the test's tags. It is hidden when the test has none.
     */
    private NachoTextView tvTags;

    private TextView tvTempoEmProgresso;
    private TextView tvTempoPlanejado;

    private TabLayout tabLayout;
    /**
     * Its page order is fixed by prepareViewPager, and index-based code in onTabSelected and the
     * search menu relies on that order.
     */
    private ViewPager viewPager;

    private Toolbar toolbar;
    /**
     * Swapped with toolbar as the support action bar when search opens and closes.
     */
    private Toolbar searchToolbar;

    /**
     * Each button carries a Boolean view tag, set from per-process permissions, that
     * setFloatingButtonsVisibility reads before it shows the button.
     */
    private FloatingActionButton fbSetApproved;
    private FloatingActionButton fbSetDefected;
    private FloatingActionButton fbSetReleased;
    private FloatingActionButton fbPending;
    private FloatingActionButton fbSave;

    /**
     * Page fragments created once in prepareViewPager. The agenda, attachments and dynamic-list
     * fragments are created only when their condition holds, so they can stay null.
     */
    private TesteExpandableListFragment fListaTestes;
    private TesteFotosFragment fFotos;
    private TesteExtraInfoFragment fExtraInfo;
    private TesteAgendaFragment fTesteAgenda;
    private TesteAnexosListFragment fTesteAnexos;
    private ListasDinamicasListFragment fListaDinamica;



    /**
     * The order matters. initParams must run first because initComponents reads mTeste for the tag
     * hint and the button labels. initComponents creates the fragments that parseIntentData then
     * marks read-only. setEditionMode runs after the intent is parsed so that read-only mode hides
     * the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste);
        instance = this;

        initParams();
        initComponents();
        initTimingControl();
        initActionBar(toolbar);
        updateTesteInfo();

        if (getIntent() != null) {
            parseIntentData(getIntent());
        }

        setEditionMode();
        AndroidUtils.systemBarLolipop(this);
        setTitle(LabelHelper.getLabel(R.string.activity_teste_title));
        initGauger();
    }

    /**
     * When GaugeHelper reports no existing connection, creates a new helper instance from the base
     * context. Any exception is logged and the screen continues without it; when a connection
     * already exists, nothing is created.
     */
    private void initGauger() {
        if (GaugeHelper.hasConnection()) {
            QLog.d(ActivityTeste.class,"[ActivityTeste] initGauger -> init()");
        }
        else {
            try {
                QLog.d(ActivityTeste.class,"[ActivityTeste] initGauger -> init()");
                GaugeHelper.newInstance(this.getBaseContext());
            }
            catch (Exception e) {
                QLog.e(ActivityTeste.class,e);
            }
        }
    }

    /**
     * Returns true only while GaugeHelper reports a connection. Otherwise it asks an existing
     * helper to request permissions and returns false, so callers must try again later instead of
     * waiting on this call.
     */
    public boolean isConnectedBluetooth() {
        if (GaugeHelper.hasConnection()) {
            return true;
        }
        else {
            if (GaugeHelper.getInstance() != null) {
                GaugeHelper.getInstance().requestPermissions(this.getBaseContext(),this);
            }
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes button visibility from mReadonly only; the permission tags still keep disallowed
     * buttons hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        setFloatingButtonsVisibility(mReadonly ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the counter, hides the floating buttons while the soft keyboard is visible so they do
     * not cover input, dismisses any open keyboard, and sets instance again because onStop cleared
     * it.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        startTimingControl();
        KeyboardUtils.registerListener(llRoot, isVisible -> {
            setFloatingButtonsVisibility((mReadonly || isVisible) ? View.GONE : View.VISIBLE);
        });
        KeyboardUtils.dismissKeyboard(this, llRoot);
        instance = this;
    }

    /**
     * stopTimingControl zeroes the in-memory count, so the next onStart seeds it again from mTeste
     * rather than carrying on from the previous value.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopTimingControl();
        KeyboardUtils.unregister();
        instance = null;
    }

    /**
     * Pairs with initGauger: the GaugeHelper singleton is reset when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // RESET GAUGER
        GaugeHelper.resetInstance();
    }

    /**
     * Dispatches by request code. Camera and drawing results refresh the item list whatever their
     * result code. Every other branch acts only on RESULT_OK, so a cancelled child screen changes
     * nothing; for example, an item's defect-reason screen returning OK first saves the reasons
     * and then refreshes the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        QLog.d(ActivityTeste.class,"[ActivityTeste] onActivityResult -> entry()");
        if ((requestCode == ViewIds.ID_ANDROID_CAMERA) || (requestCode == ViewIds.ID_ANDROID_DRAWING)) {
            if (fListaTestes != null) {
                fListaTestes.updateItems();
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_FOTO_TAG) {
            if (resultCode == Activity.RESULT_OK) {
                if (fListaTestes != null) {
                    fListaTestes.updateItems();
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTEITEM_MOTIVO_REPROVACAO) {
            if (resultCode == Activity.RESULT_OK) {
                onActivityResultTesteItemMotivoReprovacao(data);
                if (fListaTestes != null) {
                    fListaTestes.updateItems();
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTEITEM_LISTA_DINAMICA) {
            if (resultCode == Activity.RESULT_OK) {
                onActivityResultTesteItemListaDinamica(data);
                if (fListaTestes != null) {
                    fListaTestes.updateItems();
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_TESTEITEM_COMENTARIOS) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing position gives -1, and then neither the refresh nor the scroll
                // happens.
                int itemPosition = data.getIntExtra("testeitem.item_position", -1);
                if (itemPosition >= 0) {
                    fListaTestes.updateItems();
                    fListaTestes.scrollToPosition(itemPosition);
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_TESTEITEM_ASSINATURA) {
            if (resultCode == Activity.RESULT_OK) {
                onActivityResultTesteItemSignature(data);
                if (fListaTestes != null) {
                    fListaTestes.updateItems();
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_MOTIVO_REPROVACAO) {
            if (resultCode == Activity.RESULT_OK) {
                onActivityResultReprovar(data);
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_LIBERACAO) {
            if (resultCode == Activity.RESULT_OK) {
                onActivityResultLiberar(data);
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_APROVADO_ASSINATURA) {
            if (resultCode == Activity.RESULT_OK) {
                // The three signature branches act only when "result_data" is present. Without it
                // the approval, defect or release stays where it stood before the signature was
                // requested.
                if (data.hasExtra("result_data")) {
                    TokenSignatureData result_data = (TokenSignatureData) data.getSerializableExtra("result_data");
                    onActivityResultAprovarWithSignature(result_data);
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_REPROVADO_ASSINATURA) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("result_data")) {
                    TokenSignatureData result_data = (TokenSignatureData) data.getSerializableExtra("result_data");
                    onActivityResultReprovarWithSignature(result_data);
                }
            }
        }
        else if (requestCode == ViewIds.ID_TESTE_LIBERADO_ASSINATURA) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("result_data")) {
                    TokenSignatureData result_data = (TokenSignatureData) data.getSerializableExtra("result_data");
                    onActivityResultLiberarWithSignature(result_data);
                }
            }
        }
        QLog.d(ActivityTeste.class,"[ActivityTeste] onActivityResult -> exit()");
    }

    /**
     * Inflates either the search menu or the main menu depending on isSearch.
     * supportInvalidateOptionsMenu in the search open and close paths re-runs this method to
     * switch between them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuRef = isSearch ? R.menu.menu_searchview : R.menu.menu_teste_main;
        getMenuInflater().inflate(menuRef, menu);
        if (isSearch) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menuitem_search));
            searchView.setIconified(false);

            // Pages 0 to 3 each get their own hint string; any other page index keeps the
            // SearchView default.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_teste_page_test_toolbar_search)));
                    break;
                case 1:
                    searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_teste_page_photo_toolbar_search)));
                    break;
                case 2:
                    searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_teste_page_extra_toolbar_search)));
                    break;
                case 3:
                    searchView.setQueryHint(LabelHelper.getLabel(getString(R.string.activity_teste_page_attach_toolbar_search)));
                    break;
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // Only the list page (0) and the photos page (1) filter on the text; other
                    // pages ignore it. Returning true marks the change as handled.
                    switch (viewPager.getCurrentItem()) {
                        case 0:
                            fListaTestes.getFilter().filter(newText);
                            break;
                        case 1:
                            fFotos.mAdapter.getFilter().filter(newText);
                            break;
                    }
                    return true;
                }
            });
            // Returning true stops SearchView from handling the close itself; closeSearch restores
            // the main toolbar and menu.
            searchView.setOnCloseListener(() -> { closeSearch(); return true; });
        }
        else {
            // The menu is re-inflated on every invalidation, so the login-state item changes each
            // time. An existing MenuItemServiceListener is pointed at the new item; otherwise a
            // new listener is installed on the network service.
            AbstractService.ServiceListener networkService = AppServices.getInstance().getNetworkService().getServiceListener();
            if (networkService == null || !(networkService instanceof MenuItemServiceListener)) {
                AppServices.getInstance().getNetworkService().setServiceListener(new MenuItemServiceListener(this, menu.findItem(R.id.menuitem_loginstate)));
            }
            else {
                MenuItemServiceListener msl = (MenuItemServiceListener) networkService;
                msl.setMenuItemAppConnectivity(menu.findItem(R.id.menuitem_loginstate));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuitem_info:
                if (layoutInfo.getVisibility() == View.GONE) {
                    layoutInfo.setVisibility(View.VISIBLE);
                } else {
                    layoutInfo.setVisibility(View.GONE);
                }
                return true;
            case R.id.menuitem_loginstate:
                AppServices.getInstance().getNetworkService().start();
                return true;
            // Shows the search toolbar, makes it the action bar and rebuilds the menu, which
            // onCreateOptionsMenu then inflates as the search menu.
            case R.id.menuitem_search:
                this.isSearch = true;
                searchToolbar.setVisibility(View.VISIBLE);
                initActionBar(searchToolbar);
                supportInvalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * For an open test whose list is editable, back runs the pending flow, which can finish the
     * screen after a successful save. super.onBackPressed runs only in read-only mode, so in edit
     * mode back never closes the screen directly.
     */
    @Override
    public void onBackPressed()
    {
        if ( (!mTeste.isEncerrado()) && (!fListaTestes.isReadonly()) ) {
            pendente();
        }
        if (mReadonly) {
            super.onBackPressed();
        }
    }

    // #######################################
    // PUBLIC ACCESS METHODS
    // #######################################
    public Fragment getTesteListFragment()
    {
        // Returns the Fragment behind the list wrapper; it is valid only after onCreate has built
        // the pages.
        return fListaTestes.getFragment();
    }


    // #######################################
    // PRIVATE METHODS
    // #######################################
    private void initParams()
    {
        // If the session has no helper, mTeste stays null, yet later steps dereference it, so a
        // helper with a test is a precondition of this screen.
        TesteHelper helper = UserSession.getTesteHelper();
        if (helper != null) {
            mTeste = helper.getTeste();
        }
    }

    private void parseIntentData(Intent intent)
    {
        // This has to run after initComponents, because it writes the read-only flag into
        // fragments created there.
        if (intent.hasExtra(EXTRA_SOMENTE_LEITURA)) {
            mReadonly = intent.getBooleanExtra(EXTRA_SOMENTE_LEITURA, false);
            fListaTestes.setReadonly(mReadonly);
            fFotos.setReadonly(mReadonly);
            fExtraInfo.setReadonly(mReadonly);
        }
    }

    private void initComponents()
    {
        llRoot = findViewById(R.id.ll_root);

        tvTags = findViewById(R.id.tv_tags);
        // The hint is a label resolved for this test's process id.
        tvTags.setHint(LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_layout_hint_tag), mTeste.getLinhaId()));

        atRlProgressBar = findViewById(R.id.at_rl_pgbar);

        toolbar = findViewById(R.id.toolbar_viewpager);
        searchToolbar = findViewById(R.id.toolbar_search);

        layoutInfo = findViewById(R.id.rl_teste_info);
        layoutInfo.setVisibility(View.GONE);

        rlControleTempo = findViewById(R.id.rl_tempo_emprogresso);
        rlControleTempo.setVisibility(View.GONE);

        tvTempoEmProgresso = findViewById(R.id.tv_tempo_emprogresso);
        // Both timer texts show "0:00" until startTimingControl writes real values.
        tvTempoEmProgresso.setText("0:00");
        tvTempoPlanejado = findViewById(R.id.tv_tempo_planejado);
        tvTempoPlanejado.setText("0:00");

        tvIndividualizadorPro = findViewById(R.id.tv_individualizador_pro);
        tvIndividualizadorAgr = findViewById(R.id.tv_individualizador_agr);
        tvIndividualizadorInd = findViewById(R.id.tv_individualizador_ind);
        tvIndividualizadorProVersao = findViewById(R.id.tv_individualizador_pro_versao);

        initFloatingButtons();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The listener selects the pager page itself and refreshes fragments according to the new
        // page index.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Leaves search mode so the old page's filter and search toolbar do not carry over
                // to the new page.
                closeSearch();
                viewPager.setCurrentItem(tab.getPosition());
                // Page 0 reloads the items and hides photos, page 1 refreshes photos, and page 2
                // hides photos; later pages need no extra work.
                switch (tab.getPosition()) {
                    case 0:
                        fListaTestes.updateItems();
                        fFotos.hide();
                        break;
                    case 1:
                        fFotos.update();
                        break;
                    case 2:
                        fFotos.hide();
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // The offscreen limit equals the page count, so every page stays alive and fields such as
        // fExtraInfo and fFotos keep pointing at live fragments while other tabs are shown.
        int maxCount = prepareViewPager(viewPager);
        viewPager.setOffscreenPageLimit(maxCount);
        viewPager.setCurrentItem(0);
    }

    /**
     * Applies permission tags first, then label-driven colour and icon for the approve and release
     * buttons, then the click handlers. Every action handler calls fExtraInfo.forceUpdate before
     * acting. The busy overlay is shown and hidden around a call that may only open a dialog, so
     * it can disappear before the user answers.
     */
    private void initFloatingButtons() {
        // Aprovar
        fbSetApproved = findViewById(R.id.fb_aprovar);
        fbSetDefected = findViewById(R.id.fb_reprovar);
        fbSetReleased = findViewById(R.id.fb_liberar);
        fbPending = findViewById(R.id.fb_pendente);
        fbSave = findViewById(R.id.fb_salvar);

        updateFloatingButtonsTagsPermissions();

        // BOTAO APROVAR: cor e icone customizados pelo label
        Label label = LabelHelper.getObjectLabel("#bapr", UserSession.getTesteHelper().getTeste().getLinhaId());
        if (label != null ) {

            QLog.i("logger", "LABEL > " + label.getCor());
            if ((label.getCor() != null) && (!label.getCor().isEmpty())) {

                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, String> keyValuePairs = new HashMap<String, String>();

                try {
                    // convert JSON string to Map
                    Map<String,String> map = mapper.readValue(label.getCor(), HashMap.class);
                    QLog.i("logger", "COLOR > " + (String) map.get("hexa"));
                    fbSetApproved.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) map.get("hex"))));
                }
                catch (Exception e) {
                    QLog.d("logger", e.getMessage());
                }
            }

            if ((label.getIcon() != null) && (!label.getIcon().isEmpty())) {

                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, String> keyValuePairs = new HashMap<String, String>();
                QLog.d("logger", "ActivityTeste.fbSetReleased- ICON #1");
                try {
                    // convert JSON string to Map
                    Map<String,String> map = mapper.readValue(label.getIcon(), Map.class);
                    QLog.d("logger", "ActivityTeste.fbSetReleased- ICON #2");
                    TextDrawable drawable = new TextDrawable.Builder(this, (String) map.get("icon"))
                            .setColor(this.getColor(R.color.qs_white))
                            .build();
                    QLog.d("logger", "ActivityTeste.fbSetReleased- ICON #3");
                    if (drawable != null) {
                        fbSetApproved.setImageDrawable(drawable);
                    }
                }
                catch (Exception e) {
                    QLog.d("logger", e.getMessage());
                }
            }
        }
        fbSetApproved.setOnClickListener((View v) -> {
            fExtraInfo.forceUpdate();
            showBusyProgressBar(true);
            aprovar();
            showBusyProgressBar(false);
        });

        /* OBRIGATORIEDADE:
         * Para reprovar, todos os testes devem estar preenchidos com REMARKS.
         */
        fbSetDefected.setOnClickListener((View v) -> {
            // If any item lacks remarks, only an error dialog is shown and the defect flow is not
            // started.
            if (UserSession.getTesteHelper().allTestesWithRemarks()) {
                fExtraInfo.forceUpdate();
                showBusyProgressBar(true);
                reprovar();
                showBusyProgressBar(false);
            }
            else {
                MessageHelper.okDialog(this,
                        getString(R.string.activity_teste_result_reproval_missingremarks_error_title),
                        LabelHelper.getLabel(getString(R.string.activity_teste_result_reproval_missingremarks_error_message)));
            }
        });

        // BOTAO LIBERAR: cor e icone customizados pelo label
        Label labelBlib = LabelHelper.getObjectLabel("#blib", UserSession.getTesteHelper().getTeste().getLinhaId());
        if (labelBlib != null ) {

            QLog.i("logger", "LABEL > " + labelBlib.getCor());
            if ((labelBlib.getCor() != null) && (!labelBlib.getCor().isEmpty())) {

                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, String> keyValuePairs = new HashMap<String, String>();

                try {
                    // convert JSON string to Map
                    Map<String,String> map = mapper.readValue(labelBlib.getCor(), HashMap.class);
                    QLog.i("logger", "COLOR > " + (String) map.get("hexa"));
                    fbSetReleased.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor((String) map.get("hex"))));
                }
                catch (Exception e) {
                    QLog.d("logger", e.getMessage());
                }
            }

            if ((labelBlib.getIcon() != null) && (!labelBlib.getIcon().isEmpty())) {

                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, String> keyValuePairs = new HashMap<String, String>();
                QLog.d("logger", "ActivityTeste.fbSetReleased- ICON #1");
                try {
                    // convert JSON string to Map
                    Map<String,String> map = mapper.readValue(labelBlib.getIcon(), Map.class);
                    QLog.d("logger", "ActivityTeste.fbSetReleased- ICON #2");
                    TextDrawable drawable = new TextDrawable.Builder(this, (String) map.get("icon"))
                            .setColor(this.getColor(R.color.qs_white))
                            .build();
                    QLog.d("logger", "ActivityTeste.fbSetReleased- ICON #3");
                    if (drawable != null) {
                        fbSetReleased.setImageDrawable(drawable);
                    }
                }
                catch (Exception e) {
                    QLog.d("logger", e.getMessage());
                }
            }
        }

        fbSetReleased.setOnClickListener((View v) -> {
            fExtraInfo.forceUpdate();
            showBusyProgressBar(true);
            liberar();
            showBusyProgressBar(false);
        });

        // The pending and save buttons both run pendente; pendenteAction tells them apart only by
        // checking whether the save button is visible.
        fbPending.setOnClickListener((View v) -> {
            fExtraInfo.forceUpdate();
            showBusyProgressBar(true);
            pendente();
            showBusyProgressBar(false);
        });

        fbSave.setOnClickListener((View v) -> {
            fExtraInfo.forceUpdate();
            showBusyProgressBar(true);
            pendente();
            showBusyProgressBar(false);
        });
    }

    /**
     * The panel is shown only when company time control is on and the test has a time log;
     * otherwise it stays hidden from initComponents.
     */
    private void initTimingControl()
    {
        if ((mTeste != null) && (EmpresaHelper.isControleTempoHabilitado())) {
            rlControleTempo.setVisibility(mTeste.hasTempoLog() ? View.VISIBLE : View.GONE);
            rlControleTempo.setVisibility(mTeste.hasTempoLog() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies per-process permissions into the button tags. When no permission object exists, the
     * tags stay unset.
     */
    private void updateFloatingButtonsTagsPermissions() {
        UserSession.UserButtonsPermission ubp = UserSession.getButtonsPermissions(mTeste.getLinhaId());
        if (ubp != null) {
            fbSetApproved.setTag(Boolean.valueOf(ubp.approveButtonVisible));
            fbSetDefected.setTag(Boolean.valueOf(ubp.defecteButtonVisible));
            fbSetReleased.setTag(Boolean.valueOf(ubp.releaseButtonVisible));
            fbPending.setTag(Boolean.valueOf(ubp.pendingButtonVisible));
            fbSave.setTag(Boolean.valueOf(ubp.saveButtonVisible));
        }
    }

    /**
     * A button whose tag is false stays GONE whatever is requested. For example, with approve=true
     * and defect=false, VISIBLE shows approve and hides defect. Any exception, such as an unset
     * tag failing the cast, is swallowed and stops the remaining updates.
     */
    public void setFloatingButtonsVisibility(int visibility) {
        try {
            fbSetApproved.setVisibility((boolean) fbSetApproved.getTag() ? visibility : View.GONE);
            fbSetDefected.setVisibility((boolean) fbSetDefected.getTag() ? visibility : View.GONE);
            fbSetReleased.setVisibility((boolean) fbSetReleased.getTag() ? visibility : View.GONE);
            fbPending.setVisibility((boolean) fbPending.getTag() ? visibility : View.GONE);
            fbSave.setVisibility((boolean) fbSave.getTag() ? visibility : View.GONE);
        }
        catch (Exception e) {
        }
    }

    private void setEditionMode()
    {
        // A closed test or read-only mode hides all five buttons; otherwise each follows its
        // permission tag.
        boolean disabled = mTeste.isEncerrado() || mReadonly;
        setFloatingButtonsVisibility(disabled ? View.GONE : View.VISIBLE);
    }

    private void updateTesteInfo()
    {
        // The labels are resolved per process id, so the captions can differ between processes.
        String labelProcesso = LabelHelper.getLabel("#pro", UserSession.getTesteHelper().getTeste().getLinhaId());
        String labelAgregador = LabelHelper.getLabel("#agr", UserSession.getTesteHelper().getTeste().getLinhaId());
        String labelIndividualizador = LabelHelper.getLabel("#ind", UserSession.getTesteHelper().getTeste().getLinhaId());
        LabelHelper.getObjectLabel("#blib", UserSession.getTesteHelper().getTeste().getLinhaId());

        Linha linha = Linha.findById (Linha.class,mTeste.getLinhaId());
        // The panel texts and tags are filled only when the process row is found.
        if (linha != null) {

            tvIndividualizadorPro.setText(labelProcesso + ": " + linha.getNome());
            String notsetlabel = getString(R.string.activity_teste_tag_agr_empty);
            tvIndividualizadorAgr.setText( labelAgregador +  ": "
                    + ((mTeste.getAgregador() == null || mTeste.getAgregador().isEmpty()) ? notsetlabel : mTeste.getAgregador()) );
            tvIndividualizadorInd.setText( labelIndividualizador + ": "  + mTeste.getIndividualizador());
            String tag_version = getString(R.string.activity_teste_tag_version);
            // The version is formatted into the activity_teste_tag_version pattern, with "?" when
            // the process has no version.
            String versao = linha.getVersao() != null ? String.format(tag_version, linha.getVersao().toString()) : String.format(tag_version,"?");
            tvIndividualizadorProVersao.setText(versao);


            if (mTeste != null) {
                List<Tag> tags = mTeste.tags();
                if (!tags.isEmpty()) {
                    tvTags.setText(Tag.convertToStringList(tags));
                }
                else {
                    tvTags.setVisibility(View.GONE);
                }
            }
            else {
                tvTags.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Runs only with time control on and a time log present. It seeds both values from mTeste,
     * shows them at once, then schedules a daemon Timer at a fixed rate with no initial delay and
     * a 1000 ms period. Ticks in read-only mode do nothing.
     */
    private void startTimingControl()
    {
        if ((EmpresaHelper.isControleTempoHabilitado()) && (mTeste.hasTempoLog())) {
            if (tmrTimingControl == null) {
                timingControlPlanned = mTeste.getTempoLogPlanned();
                timingControlElapsedSeconds = mTeste.getTempoLogElapsedSeconds();

                runOnUiThread(() -> {
                    tvTempoEmProgresso.setText(DateUtils.formatTime((int)this.timingControlElapsedSeconds));
                    tvTempoPlanejado.setText(DateUtils.formatTime(this.timingControlPlanned));
                });

                tmrTimingControl = new Timer(true);
                tmrTimingControl.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if ( !mReadonly ) {
                            timingControlElapsedSeconds++;
                            runOnUiThread(() -> tvTempoEmProgresso.setText(DateUtils.formatTime((int)timingControlElapsedSeconds)));
                            // With planned 300, elapsed 300 is not late, but 301 is, so the text
                            // and its drawable turn light red once. Planned 0 never triggers this.
                            if ((!flagTimingControlIsLate) && (timingControlPlanned > 0) && (timingControlElapsedSeconds > timingControlPlanned)) {
                                flagTimingControlIsLate = true;
                                runOnUiThread(() -> {
                                    tvTempoEmProgresso.setTextColor(getResources().getColor(R.color.qs_light_red));
                                    AndroidUtils.setTextViewDrawableColor(tvTempoEmProgresso, R.color.qs_light_red);
                                });
                            }
                        }
                    }
                }, 0, 1000);
            }
        }
    }

    /**
     * Cancels, purges and drops the timer and zeroes the count, so a later startTimingControl
     * reseeds from mTeste.
     */
    private void stopTimingControl()
    {
        if ((EmpresaHelper.isControleTempoHabilitado()) && (mTeste.hasTempoLog())) {
            if (tmrTimingControl != null) {
                this.timingControlElapsedSeconds = 0;
                tmrTimingControl.cancel();
                tmrTimingControl.purge();
                tmrTimingControl = null;
            }
        }
    }

    /**
     * Adds pages in a fixed order: list, photos, extra info, then the agenda when the helper has
     * an activity, attachments when the test has any, and dynamic lists when the process has that
     * configuration. Returns the page count; for example, a test with attachments but no agenda or
     * dynamic-list configuration gets 4 pages, with attachments at index 3.
     */
    private int prepareViewPager(ViewPager viewPager)
    {
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());

        if (fListaTestes == null) {
            fListaTestes = TesteExpandableListFragment.newInstance();
            adapter.addFragment(fListaTestes.getFragment(), fListaTestes.getTitle());
        }

        if (fFotos == null) {
            fFotos = TesteFotosFragment.newInstance();
            adapter.addFragment(fFotos, fFotos.getTitle());
        }

        if (fExtraInfo == null) {
            fExtraInfo = TesteExtraInfoFragment.newInstance();
            adapter.addFragment(fExtraInfo, fExtraInfo.getTitle());
        }

        if (fTesteAgenda == null && UserSession.getTesteHelper().hasAtividade() ) {
            fTesteAgenda = TesteAgendaFragment.newInstance();
            adapter.addFragment(fTesteAgenda, fTesteAgenda.getTitle());
        }

        if (mTeste.countAnexos() > 0 ) {
            if (fTesteAnexos == null) {
                fTesteAnexos = new TesteAnexosListFragment();
                fTesteAnexos.setTeste(mTeste);
                adapter.addFragment(fTesteAnexos, fTesteAnexos.getTitle());
            }
        }

        Linha processo = mTeste.linha();
        if (processo != null) {
            if (processo.getListasDinamicasStrConfig() != null) {
                if (fListaDinamica == null) {
                    fListaDinamica = new ListasDinamicasListFragment();
                    fListaDinamica.setProcesso(processo);
                    adapter.addFragment(fListaDinamica, fListaDinamica.getTitle());
                }
            }
        }

        viewPager.setAdapter(adapter);
        return adapter.getCount();
    }

    /**
     * Makes the given toolbar the action bar with an up arrow; onOptionsItemSelected handles that
     * arrow as back.
     */
    private void initActionBar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Does nothing outside search mode. Otherwise it restores the main toolbar, hides the search
     * toolbar and rebuilds the menu.
     */
    private void closeSearch()
    {
        if (isSearch) {
            isSearch = false;
            viewPager.getCurrentItem();
            initActionBar(toolbar);
            searchToolbar.setVisibility(View.GONE);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * While visible, the overlay shows and FLAG_NOT_TOUCHABLE stops the window from receiving
     * touches. The work is posted through runOnUiThread, which runs at once when already on the UI
     * thread.
     */
    private void showBusyProgressBar(boolean visible)
    {
        runOnUiThread(() -> {
            atRlProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    /**
     * When the company requires execution confirmation, pendenteAction runs only after the
     * positive answer; any other answer leaves the test untouched.
     */
    private void pendente()
    {
        if (EmpresaHelper.isConfirmacaoExecucao()) {
            String title = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_dialog_title));
            String message = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_pending_dialog_message));
            showUserConfirmDialog(title, message, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    runOnUiThread(() -> {
                        pendenteAction();
                    });
                }
            });
        }
        else {
            pendenteAction();
        }
    }

    private void pendenteAction()
    {
        // The save message is used when the save button is visible, and the pending message
        // otherwise. The toast is shown before the save result is known.
        int stringMessageId = (fbSave.getVisibility() == View.VISIBLE) ? R.string.activity_teste_result_save_message : R.string.activity_teste_result_pending_message;
        Toasty.info(ActivityTeste.this, LabelHelper.getLabel(getString(stringMessageId)), Toast.LENGTH_SHORT).show();
        // Only result 0 continues to the timing dialog and then finishes; any other result keeps
        // the screen open with no further message.
        int result = UserSession.getTesteHelper().setAsPendente();
        if (result == 0) {
            showTimingPauseOrStopDialog(() -> {
                runOnUiThread(() -> {
                    finish();
                });
            });
        }
    }

    private void showUserConfirmDialog(String title, String message, DialogInterface.OnClickListener onClickListener)
    {
        MessageHelper.yesNoDialogMaterial(this, title, message, onClickListener).show();
    }

    /**
     * Has three paths. With time control off, the callback runs at once. With automatic pause on,
     * the timing is paused without stopping, then the callback runs. Otherwise the user is asked,
     * and the callback runs after either answer, so the screen finishes whichever option is
     * chosen.
     */
    private void showTimingPauseOrStopDialog(Runnable callback)
    {
        if ( !EmpresaHelper.isControleTempoHabilitado() ) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        if (EmpresaHelper.isControleTempoPauseAutomaticoHabilitado()) {
            TempoLogHelper.pause(mTeste, false);
            if (callback != null) {
                callback.run();
            }
        }
        else {
            String title = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_dialog_title));
            String message = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_pauseOrStop_dialog_message));
            showUserConfirmDialog(title, message, (dialog, which) -> {
                // Positivo pausa; qualquer outra resposta para o controle de tempo
                boolean isPause = (which == DialogInterface.BUTTON_POSITIVE);
                TempoLogHelper.pause(mTeste, !isPause);
                if (callback != null) {
                    callback.run();
                }
            });
        }
    }

    /**
     * Opens the signature screen; its answer comes back to onActivityResult under the given
     * request code.
     */
    private void callActivityAssinatura(int requestCode)
    {
        Intent intent = new Intent(this, ActivityAssinatura.class);
        intent.putExtra("prompt_mode", 2);
        startActivityForResult(intent, requestCode);
    }

    private void aprovar()
    {
        if (EmpresaHelper.isConfirmacaoExecucao()) {
            String title = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_dialog_title));
            String message = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_approved_dialog_message));
            showUserConfirmDialog(title, message, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    runOnUiThread(() -> {
                        aprovarAction();
                    });
                }
            });
        }
        else {
            aprovarAction();
        }
    }

    /**
     * setAsAprovado decides the outcome. 0 means approved; the screen then either opens the
     * signature screen or pauses timing and finishes. 1 highlights pending items and explains, 2
     * reports the photo requirement, and 3 reports incomplete item values. Any other value does
     * nothing. The helper sets the status before the signature is requested.
     */
    private void aprovarAction()
    {
        TesteHelper helper = UserSession.getTesteHelper();
        int result = helper.setAsAprovado();
        switch (result) {
            case 0: // OK
                if (!aprovarWithSignature()) {
                    if (EmpresaHelper.isControleTempoHabilitado()) {
                        TempoLogHelper.pause(mTeste, false);
                    }
                    finish();
                }
                break;
            case 1: // ERROR:
                fListaTestes.showPendingErrors();
                MessageHelper.okDialog(this,
                        getString(R.string.activity_teste_result_approval_error_title),
                        LabelHelper.getLabel(getString(R.string.activity_teste_result_approval_error_message)));
                break;
            case 2: // ERROR:
                MessageHelper.okDialog(this,
                        getString(R.string.activity_teste_result_approval_photo_error_title),
                        LabelHelper.getLabel(getString(R.string.activity_teste_result_approval_photo_error_message)));
                break;
            case 3: // ERROR:
                MessageHelper.okDialog(this,
                        getString(R.string.activity_teste_result_approval_photo_error_title),
                        LabelHelper.getLabel(getString(R.string.activity_teste_result_released_mintesteitemvalues_error_message)));
                break;
        }
    }

    /**
     * Returns true when the process requires action authentication and the signature screen was
     * opened, telling the caller not to finish yet.
     */
    private boolean aprovarWithSignature()
    {
        if (LinhaHelper.isAutenticacaoAcoesEnabled( mTeste.linha())) {
            this.callActivityAssinatura(ViewIds.ID_TESTE_APROVADO_ASSINATURA);
            return true;
        }
        return false;
    }

    /**
     * Stores the signature on the test, pauses timing without stopping it, and closes the screen.
     */
    private void onActivityResultAprovarWithSignature(TokenSignatureData signature)
    {
        mTeste.addUserSignature(signature);
        if (EmpresaHelper.isControleTempoHabilitado()) {
            TempoLogHelper.pause(mTeste, false);
        }
        finish();
    }

    /**
     * Clears the stored defect data before each attempt, so an earlier attempt's values cannot
     * reach a later signature result.
     */
    private void reprovar()
    {
        mReprovarObservacao = null;
        mReprovarDefeitosCausas = new HashMap<>();
        if (EmpresaHelper.isConfirmacaoExecucao()) {
            String title = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_dialog_title));
            String message = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_defected_dialog_message));
            showUserConfirmDialog(title, message, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    runOnUiThread(() -> {
                        reprovarAction();
                    });
                }
            });
        }
        else {
            reprovarAction();
        }
    }

    /**
     * The checks run in order and the first failure shows its dialog: pending items (which are
     * also highlighted), no defected item, too few photos, incomplete item values. For example,
     * with no pending items but no defected item, only the missing-defect dialog appears. Passing
     * all four opens the defect-reasons screen.
     */
    private void reprovarAction()
    {
        TesteHelper helper = UserSession.getTesteHelper();
        if (helper.hasPendingTestes()) {
            fListaTestes.showPendingErrors();
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_reproval_pendingtests_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_reproval_pendingtests_error_message)));
        }
        else if (!helper.hasTestesReprovados()) {
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_reproval_missingreproved_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_reproval_missingreproved_error_message)));
        }
        else if (!helper.hasMinFoto()) {
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_released_minphotos_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_released_minphotos_error_message)));
        }
        else if (!helper.hasOpcaoResultadosItemsCompleted()) {
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_released_minphotos_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_released_mintesteitemvalues_error_message)));
        }
        else {
            callActivityTesteMotivoReprovacao();
        }
    }

    /**
     * Remarks are turned off and the observation field is on. Reasons already recorded for this
     * test's items, found by its local id, are sent in advance, and the list is locked whenever
     * there are any.
     */
    private void callActivityTesteMotivoReprovacao()
    {
        Intent intent = new Intent(this, ActivityTesteMotivoReprovacao.class);
        intent.putExtra("motivoreprovacao.remarks.enabled", false);
        intent.putExtra("motivoreprovacao.observacao.enabled", true);
        HashMap<MotivoReprovacao,List<Causa>> hash = ResultadoTesteItemMotivoReprovacao.findMrByTesteLocalId(mTeste.getLocalId());
        if ((hash != null) && (!hash.isEmpty())) {
            intent.putExtra("motivoreprovacao.hash", hash);
            intent.putExtra("motivoreprovacao.lista.blocked", true);
        }
        startActivityForResult(intent, ViewIds.ID_TESTE_MOTIVO_REPROVACAO);
    }

    /**
     * Accepts the result only when the reasons map is non-empty. It stores the note and map, then
     * either opens the signature screen or calls setAsReprovado directly, where 0 means success.
     * It returns true only for a direct success, which also pauses timing, sets RESULT_OK and
     * finishes; the signature path finishes later in onActivityResultReprovarWithSignature.
     */
    @SuppressWarnings("unchecked")
    private boolean onActivityResultReprovar(Intent data)
    {
        boolean isReprovado = false;

        if (data != null) {
            String observacao = data.hasExtra("motivoreprovacao.observacao") ? data.getStringExtra("motivoreprovacao.observacao") : null;
            HashMap defeitosCausas = data.hasExtra("motivoreprovacao.hash") ? (HashMap) data.getSerializableExtra("motivoreprovacao.hash") : null;
            if (!defeitosCausas.isEmpty()) {
                mReprovarObservacao = observacao;
                mReprovarDefeitosCausas = defeitosCausas;
                if (!reprovarWithSignature(observacao, defeitosCausas)) {
                    int result = UserSession.getTesteHelper().setAsReprovado(observacao, defeitosCausas);
                    isReprovado = (result == 0);
                    if (!isReprovado) {  // ERROR:
                        runOnUiThread(() -> {
                            MessageHelper.okDialog(this,
                                    getString(R.string.activity_teste_result_motivo_reprovacao_texto_missingreproved_error_title),
                                    getString(R.string.activity_teste_result_motivo_reprovacao_texto_missingreproved_error_title)
                            );
                        });
                    }
                }
            }
        }
        if (isReprovado) {
            if (EmpresaHelper.isControleTempoHabilitado()) {
                TempoLogHelper.pause(mTeste, false);
            }
            runOnUiThread(() -> {
                setResult(Activity.RESULT_OK);
                finish();
            });
        }
        return isReprovado;
    }

    /**
     * Returns true when the signature screen was opened; the passed note and map are not used
     * here, because the stored fields carry them.
     */
    private boolean reprovarWithSignature(String observacao, HashMap<MotivoReprovacao, List<Causa>> defeitosCausas)
    {
        if (LinhaHelper.isAutenticacaoAcoesEnabled( mTeste.linha())) {
            this.callActivityAssinatura(ViewIds.ID_TESTE_REPROVADO_ASSINATURA);
            return true;
        }
        return false;
    }

    /**
     * Relies on onActivityResultReprovar having stored the note and map in this same instance. The
     * signature is added to the test before setAsReprovado runs with those stored values.
     */
    private void onActivityResultReprovarWithSignature(TokenSignatureData signature)
    {
        mTeste.addUserSignature(signature);

        int result = UserSession.getTesteHelper().setAsReprovado(mReprovarObservacao, mReprovarDefeitosCausas);
        boolean isReprovado = (result == 0);
        if (!isReprovado) {  // ERROR:
            runOnUiThread(() -> {
                MessageHelper.okDialog(this,
                        getString(R.string.activity_teste_result_motivo_reprovacao_texto_missingreproved_error_title),
                        getString(R.string.activity_teste_result_motivo_reprovacao_texto_missingreproved_error_title)
                );
            });
        }

        if (isReprovado) {
            if (EmpresaHelper.isControleTempoHabilitado()) {
                TempoLogHelper.pause(mTeste, false);
            }
            runOnUiThread(() -> {
                setResult(Activity.RESULT_OK);
                finish();
            });
        }
    }

    /**
     * Clears the stored release data before each attempt so stale justification or user data
     * cannot be used.
     */
    private void liberar()
    {
        mLiberarJustificativaTexto = null;
        mLiberarUserData = null;
        if (EmpresaHelper.isConfirmacaoExecucao()) {
            String title = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_dialog_title));
            String message = LabelHelper.getLabel(getString(R.string.activity_teste_result_confirm_released_dialog_message));
            showUserConfirmDialog(title, message, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    runOnUiThread(() -> {
                        liberarAction();
                    });
                }
            });
        }
        else {
            liberarAction();
        }
    }

    /**
     * Uses the same check order as reprovarAction, with release-specific texts for the first two
     * checks. Passing all of them opens the release-user screen.
     */
    private void liberarAction()
    {
        TesteHelper helper = UserSession.getTesteHelper();
        if (helper.hasPendingTestes()) {
            fListaTestes.showPendingErrors();
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_released_pendingtests_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_released_pendingtests_error_message)));
        }
        else if (!helper.hasTestesReprovados()) {
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_released_missingreproved_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_released_missingreproved_error_message)));
        }
        else if (!helper.hasMinFoto()) {
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_released_minphotos_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_released_minphotos_error_message)));
        }
        else if (!helper.hasOpcaoResultadosItemsCompleted()) {
            MessageHelper.okDialog(this,
                    getString(R.string.activity_teste_result_released_minphotos_error_title),
                    LabelHelper.getLabel(getString(R.string.activity_teste_result_released_mintesteitemvalues_error_message)));
        }
        else {
            callActivityTesteLiberacaoUsuario();
        }
    }

    private void callActivityTesteLiberacaoUsuario()
    {
        Intent intent = new Intent(this, ActivityTesteLiberacaoUsuario.class);
        startActivityForResult(intent, ViewIds.ID_TESTE_LIBERACAO);
    }

    /**
     * Reads the signing user (also set as the helper's release user), the justification item (set
     * on the helper) and the text. Nothing more happens unless all three are present and the text
     * is non-empty. It returns true after a successful release or once the signature screen has
     * been opened.
     */
    private boolean onActivityResultLiberar(Intent data)
    {
        TokenSignatureData userData = null;
        JustificativaLiberacao justificativa = null;
        String justificativaTexto = null;
        boolean isLiberado = false;

        if (data.hasExtra("justificativa.assinatura")) {
            userData = (TokenSignatureData)data.getSerializableExtra("justificativa.assinatura");
            if (userData != null) {
                UserSession.getTesteHelper().setUserLiberacao(userData.getUser());
            }
        }
        if (data.hasExtra("justificativa.item")) {
            justificativa = (JustificativaLiberacao) data.getSerializableExtra("justificativa.item");
            UserSession.getTesteHelper().setJustificativaLiberacao(justificativa);
        }
        if (data.hasExtra("justificativa.texto")) {
            justificativaTexto = data.getStringExtra("justificativa.texto");
        }

        if ((userData != null) && (justificativa != null) && (!TextUtils.isEmpty(justificativaTexto))) {
            mLiberarJustificativaTexto = justificativaTexto;
            mLiberarUserData = userData;
            isLiberado = true;
            if (!liberarWithSignature()) {
                // The direct path passes null user data to setAsLiberado. Codes 1 to 4 each show a
                // specific error toast; any other non-zero value fails silently. For example, 2
                // shows the release-user error and the screen stays open.
                int result = UserSession.getTesteHelper().setAsLiberado(justificativaTexto, null);
                switch (result) {
                    case 0:
                        isLiberado = true;
                        break;
                    case 1:  // activity_liberacao_justificativa_texto_getting_justificativa_liberacao_error
                        Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_getting_justificativa_liberacao_error), Toast.LENGTH_LONG).show();
                        isLiberado = false;
                        break;
                    case 2: // activity_liberacao_justificativa_texto_getting_user_liberacao_error
                        Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_getting_user_liberacao_error), Toast.LENGTH_LONG).show();
                        isLiberado = false;
                        break;
                    case 3: // activity_liberacao_justificativa_texto_adding_justificativa_error
                        Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_adding_justificativa_error), Toast.LENGTH_LONG).show();
                        isLiberado = false;
                        break;
                    case 4: // activity_liberacao_justificativa_texto_adding_liberacao_gerencia_error
                        Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_adding_liberacao_gerencia_error), Toast.LENGTH_LONG).show();
                        isLiberado = false;
                        break;
                    default:
                        isLiberado = false;
                }
                if (isLiberado) {
                    if (EmpresaHelper.isControleTempoHabilitado()) {
                        TempoLogHelper.pause(mTeste, false);
                    }
                    runOnUiThread(() -> {
                        setResult(Activity.RESULT_OK);
                        finish();
                    });
                }
            }
        }
        return isLiberado;
    }

    /**
     * Returns true when the process requires action authentication and the signature screen was
     * opened.
     */
    private boolean liberarWithSignature()
    {
        if (LinhaHelper.isAutenticacaoAcoesEnabled( mTeste.linha())) {
            this.callActivityAssinatura(ViewIds.ID_TESTE_LIBERADO_ASSINATURA);
            return true;
        }
        return false;
    }

    /**
     * Adds the signature to the test, then releases with the stored justification text and the
     * stored user data, unlike the direct path, which passes null. Error codes are handled the
     * same way as in onActivityResultLiberar.
     */
    private void onActivityResultLiberarWithSignature(TokenSignatureData signature)
    {
        mTeste.addUserSignature(signature);

        boolean isLiberado;
        int result = UserSession.getTesteHelper().setAsLiberado(mLiberarJustificativaTexto, mLiberarUserData);
        switch (result) {
            case 0:
                isLiberado = true;
                break;
            case 1:  // activity_liberacao_justificativa_texto_getting_justificativa_liberacao_error
                Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_getting_justificativa_liberacao_error), Toast.LENGTH_LONG).show();
                isLiberado = false;
                break;
            case 2: // activity_liberacao_justificativa_texto_getting_user_liberacao_error
                Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_getting_user_liberacao_error), Toast.LENGTH_LONG).show();
                isLiberado = false;
                break;
            case 3: // activity_liberacao_justificativa_texto_adding_justificativa_error
                Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_adding_justificativa_error), Toast.LENGTH_LONG).show();
                isLiberado = false;
                break;
            case 4: // activity_liberacao_justificativa_texto_adding_liberacao_gerencia_error
                Toasty.error(this, LabelHelper.getLabel(R.string.activity_liberacao_justificativa_texto_adding_liberacao_gerencia_error), Toast.LENGTH_LONG).show();
                isLiberado = false;
                break;
            default:
                isLiberado = false;
        }

        if (isLiberado) {
            if (EmpresaHelper.isControleTempoHabilitado()) {
                TempoLogHelper.pause(mTeste, false);
            }
            runOnUiThread(() -> {
                setResult(Activity.RESULT_OK);
                finish();
            });
        }
    }


    /**
     * Missing reason or remark maps become empty maps; without an item nothing is saved.
     * Exceptions while binding are logged and swallowed, and the method returns true in every
     * path.
     */
    @SuppressWarnings("unchecked")
    private boolean onActivityResultTesteItemMotivoReprovacao(Intent data)
    {
        if (data != null) {
            HashMap defeitosCausas = data.hasExtra("motivoreprovacao.hash") ? (HashMap) data.getSerializableExtra("motivoreprovacao.hash") : new HashMap<>();
            HashMap defeitosRemarks = data.hasExtra("motivoreprovacao.remarks.hash") ? (HashMap) data.getSerializableExtra("motivoreprovacao.remarks.hash") : new HashMap<>();
            TesteItem testeItem = data.hasExtra("motivoreprovacao.userdata") ? (TesteItem) data.getSerializableExtra("motivoreprovacao.userdata") : null;
            if ((testeItem != null) && (defeitosCausas != null)) {
                try {
                    return bindTesteItemAndMotivoReprovacao(testeItem, defeitosCausas, defeitosRemarks);
                }
                catch (Exception e) {
                    QLog.e(TesteFotosFragment.class, e);
                }
            }
        }
        return true;
    }

    /**
     * Makes the item's stored reasons match the returned map. A non-empty map with no chosen
     * option first asks the helper to mark the item defected. Matching reasons are updated, new
     * ones inserted, and stored ones missing from the map soft-deleted. Example: stored {A,B} and
     * returned {B,C} updates B, inserts C and soft-deletes A; an empty map soft-deletes all of
     * them.
     */
    private boolean bindTesteItemAndMotivoReprovacao(TesteItem timeItem, HashMap<MotivoReprovacao, List<Causa>> defeitosCausas, HashMap<MotivoReprovacao, String> defeitosRemarks)
    {
        ResultadoTesteItem resultado = timeItem.resultadoTesteItem();
        if (resultado != null) {
            if (!defeitosCausas.isEmpty()) {
                boolean semOpcaoResultado = resultado.getOpcaoResultadoId() == null;
                if (semOpcaoResultado) {
                    TesteHelper.trySetTesteItemAsReprovado(timeItem);
                }
            }
            // The stored list is read before any insert, so reasons inserted below are not
            // examined by the delete loop.
            List<ResultadoTesteItemMotivoReprovacao> dbMotivoReprovacaoreferences = resultado.resultadoTesteItemMotivoReprovacaos();
            Set<MotivoReprovacao> motivoReprovacoes = defeitosCausas.keySet();
            Iterator<MotivoReprovacao> motivoReprovacaoIt = motivoReprovacoes.iterator();

            // Seta ou insere os motivos!
            while (motivoReprovacaoIt.hasNext()) {
                boolean isInserted = true;
                MotivoReprovacao motivoReprovacao;
                Long fotoTimestamp = null;
                String remarks;

                motivoReprovacao = motivoReprovacaoIt.next();
                for (ResultadoTesteItemMotivoReprovacao ref : dbMotivoReprovacaoreferences) {
                    // Ids are compared as unboxed int values, so equal ids held in different boxed
                    // objects still match.
                    if (ref.getMotivoReprovacaoId().intValue() == motivoReprovacao.getId().intValue()) {
                        // A reason without an entry in the remarks map gets a null observation,
                        // which clears any earlier remark.
                        remarks = defeitosRemarks.containsKey(motivoReprovacao) ? defeitosRemarks.get(motivoReprovacao) : null;
                        ref.setObservacao(remarks);
                        ref.update();
                        ref.setCausas(defeitosCausas.get(motivoReprovacao));
                        isInserted = false;
                        break;
                    }
                }

                if (isInserted) {
                    remarks = defeitosRemarks.containsKey(motivoReprovacao) ? defeitosRemarks.get(motivoReprovacao) : null;
                    ResultadoTesteItemMotivoReprovacao reference = new ResultadoTesteItemMotivoReprovacao();
                    reference.setTesteLocalId(timeItem.getTesteLocalId());
                    reference.setFotoFieldtimestamp(fotoTimestamp);
                    reference.setObservacao(remarks);
                    reference.setResultadoTesteItemFieldtimestamp(resultado.getFieldTimestamp());
                    reference.setMotivoReprovacaoId(motivoReprovacao.getId());
                    // New rows have a null photo timestamp and a field timestamp that no other
                    // row shares.
                    reference.setFieldTimestamp(ResultadoTesteItemMotivoReprovacao.nextFieldTimestamp());
                    reference.insert(TracedModel.Trigger.TRIGGERED_BY_USER);
                    // Causes are attached only after insert, once the row exists.
                    reference.setCausas(defeitosCausas.get(motivoReprovacao));
                }
            }

            // Remove os defeitos que não mais existem!
            for (ResultadoTesteItemMotivoReprovacao ref : dbMotivoReprovacaoreferences) {
                boolean isDeleted = true;
                motivoReprovacaoIt = motivoReprovacoes.iterator();
                while (motivoReprovacaoIt.hasNext()) {
                    MotivoReprovacao motivoReprovacao = motivoReprovacaoIt.next();
                    if (motivoReprovacao.getId().intValue() == ref.getMotivoReprovacaoId().intValue()) {
                        isDeleted = false;
                        break;
                    }
                }
                if (isDeleted) {
                    ref.delete(ORMEntity.DeleteMode.SOFT);
                }
            }
        }
        return true;
    }

    /**
     * Finds the item's row holder in the list adapter and passes the selected row map to the
     * item's input validator. It shows the success or parse-failure toast and refreshes the row.
     * It returns the parse result, and false when an extra is missing or the holder has no user
     * option.
     */
    private boolean onActivityResultTesteItemListaDinamica(Intent data)
    {
        TesteItem testeItem = data.hasExtra("listaDinamica.userData") ?
                (TesteItem) data.getSerializableExtra("listaDinamica.userData") : null;
        HashMap hashMap = data.hasExtra("listaDinamica.result.row") ?
                (HashMap) data.getSerializableExtra("listaDinamica.result.row") : null;

        if ((testeItem != null) && (hashMap != null)) {
            boolean parsed = false;
            TesteItemViewHolder holder = ((TesteExpandableListAdapter) fListaTestes.getAdapter()).getTesteItemViewHolder(testeItem);
            TesteItemViewHolderUserOptionListaDinamica opcao = (TesteItemViewHolderUserOptionListaDinamica) holder.getTesteItemViewHolderUserOption();
            if (opcao != null) {
                parsed = holder.getTesteItem().getInputValidator().parse( hashMap );
                if (parsed) {
                    opcao.showToastyMessage();
                }
                else  {
                    opcao.showToastyParserFailureMessage();
                }
                holder.updateResult();
            }
            return parsed;
        }
        return false;
    }

    /**
     * Acts only when the item, the signature and its user are all present. The user's id is parsed
     * through the item's validator; on success the signature is also added to the item's stored
     * result. It returns the parse result, and false otherwise.
     */
    private boolean onActivityResultTesteItemSignature(Intent data)
    {
        TesteItem testeItem = data.hasExtra("user_data") ?
                (TesteItem) data.getSerializableExtra("user_data") : null;
        TokenSignatureData signature = data.hasExtra("result_data") ?
                (TokenSignatureData) data.getSerializableExtra("result_data") : null;

        if ((testeItem != null) && (signature != null)) {
            if (signature.getUser() != null) {
                boolean parsed = false;
                TesteItemViewHolder holder = ((TesteExpandableListAdapter) fListaTestes.getAdapter()).getTesteItemViewHolder(testeItem);
                TesteItemViewHolderUserOptionSignature opcao = (TesteItemViewHolderUserOptionSignature)holder.getTesteItemViewHolderUserOption();
                if (opcao != null) {
                    parsed = holder.getTesteItem().getInputValidator().parse(signature.getUser().getId());
                    if (parsed) {
                        opcao.showToastyMessage();
                        ResultadoTesteItem resultadoTesteItem = testeItem.resultadoTesteItem();
                        if (resultadoTesteItem != null) {
                            resultadoTesteItem.addUserSignature(signature);
                        }
                    }
                    else {
                        opcao.showToastyParserFailureMessage();
                    }
                    holder.updateResult();
                }
                return parsed;
            }
            return false;
        }
        return false;
    }
}
