/*
 * Collects the values that identify a test within a process line (individualizador, an optional
 * agregador and tags), then finds, creates, updates or opens that Teste and hands off to
 * ActivityTeste. beforeParseIntentData resolves the Linha, optionally waits for remote line
 * updates, and calls parseIntentData to fill the form and pick free-text or predefined-list
 * inputs. submit reads the form and sends the work to startTesteCreation, startTesteUpdating or
 * startTesteReadonly. Those run off the UI thread and end in initTeste, whose result decides
 * whether callActivityTeste opens the next screen. mTeste, mProcesso, the id parameters and the
 * intent flags are shared by all these steps. Background work posts UI changes through
 * runOnUiThread, and handleException turns failures into toasts or dialogs and re-enables submit.
 */
package br.com.lorbeno.qualitystorm.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.dto.TempoLogInProgressResult;
import br.com.lorbeno.qualitystorm.communication.dto.TesteConstraintsResult;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeUser;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteTag;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.QRUserNotAllowedException;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.exceptions.TesteConstraintsException;
import br.com.lorbeno.qualitystorm.exceptions.TesteCustomNotFoundException;
import br.com.lorbeno.qualitystorm.exceptions.TesteRemoteCreateException;
import br.com.lorbeno.qualitystorm.exceptions.UserNotAllowedDuePendingTestOnProcessException;
import br.com.lorbeno.qualitystorm.exceptions.UserNotAllowedToUpdateTestException;
import br.com.lorbeno.qualitystorm.helpers.AtividadeHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.QRCodeHelper;
import br.com.lorbeno.qualitystorm.helpers.RemoteTesteHelper;
import br.com.lorbeno.qualitystorm.helpers.TempoLogHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.helpers.ViewHelper;
import br.com.lorbeno.qualitystorm.services.NetworkService;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.hootsuite.nachos.NachoTextView;
import com.hootsuite.nachos.validator.ChipifyingNachoValidator;

import es.dmoral.toasty.Toasty;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

@SyncDisabled
public class ActivityIndividualizador extends AppCompatActivity {

    /**
     * Sentinel that getAtividadeId returns when the atividade id passed in disagrees with the
     * test's own. initTeste checks for it and shows an error dialog instead of opening the test.
     * Because it is negative, it also fails the "> 0" test in parseIntentData, so no Atividade is
     * looked up for it there.
     */
    private final static int ATIVIDADE_ERR_INT_VALUE = -2;
    /**
     * Intent extra keys read by parseIntentData and beforeParseIntentData. parseQRCodeResult
     * writes the processo, produto, lote and tags keys as literal strings, not through these
     * constants, so renaming one here also requires changing those literals or QR prefill stops
     * working.
     */
    public final static String EXTRA_AGREGADOR = "individualizador.lote";
    public final static String EXTRA_ATIVIDADE = "individualizador.atividade";
    public final static String EXTRA_INDIVIDUALIZADOR = "individualizador.produto";
    public final static String EXTRA_PROCESSO_ID = "individualizador.linhaParent";
    /**
     * When true, parseIntentData sets mGoToNextActivity, and submit then runs on its own after
     * loading, either from the fast-login callback or from onResume.
     */
    public final static String EXTRA_GOTO_NEXT_ACTIVITY = "individualizador.acao.continuar";
    /**
     * Local id of an existing Teste. When present, the inputs are locked and the individualizador,
     * agregador, tags and line are taken from that test rather than from the other extras.
     */
    public final static String EXTRA_TESTE_LOCAL_ID = "individualizador.teste_local_id";
    public final static String EXTRA_SOMENTE_LEITURA = "individualizador.somente_leitura";
    /**
     * The Teste loaded from this id is kept in mParamCloneTesteLocalId. After remote creation
     * succeeds, initTeste copies it into the new test with TesteHelper.clone.
     */
    public final static String EXTRA_CLONE_RTI_TESTE_LOCAL_ID = "individualizador.clone_rti_teste_local_id";
    /**
     * Defaults to true. When true, a matching test that isEncerrado is discarded in submit so that
     * a new one is created instead of being opened read-only.
     */
    public final static String EXTRA_ALLOW_CREATE_TESTE_IF_FINISHED = "individualizador.create_teste_enabled";
    /**
     * Defaults to true. When false, an open test found for the same values is not updated; submit
     * shows an error and unlocks the form.
     */
    public final static String EXTRA_ALLOW_UPDATE_TESTE = "individualizador.update_teste_enabled";
    /**
     * Serialized List<String> of tag texts, shown as chips by parseIntentData.
     */
    public final static String EXTRA_TAGS = "individualizador.tags";

    /**
     * Disabled while the line is loading, and by submit while a request runs; re-enabled on
     * failures and in handleException.
     */
    private Button mBtSubmit;
    /**
     * Calls submit(true), which opens an open test read-only instead of updating it. It is hidden
     * when initComponents finds no test yet.
     */
    private Button mBtView;
    /**
     * Each of individualizador and agregador has a free-text field and an autocomplete variant,
     * each inside its own layout. parseIntentData shows one and hides the other, depending on the
     * line's predefined flags.
     */
    private EditText mEtIndividualizador;
    private TextInputLayout mEtIndividualizadorTextLayout;
    private AutoCompleteTextView mSpIndividualizador;
    private TextInputLayout mAutoCompleteIndividualizadorTextLayout;
    private EditText mEtAgregador;
    private TextInputLayout mEtAgregadorTextLayout;
    private AutoCompleteTextView mSpAgregador;
    private TextInputLayout mAutoCompleteAgregadorTextLayout;
    private EditText mEtProcesso;
    private TextInputLayout mEtProcessoTextLayout;
    /**
     * Card shown only when the Linha isCustomImport; its text is set in parseIntentData.
     */
    private CardView mEtDownloadView;
    private TextView mEtDownloadText;
    private View mParentView;
    private ActionBar mActionBar;
    private ImageView mIvIndividualizadorPopup;
    private ImageView mIvAgregadorPopup;
    private NachoTextView tvTags;
    /**
     * The test being worked on. It is set from EXTRA_TESTE_LOCAL_ID, from the local search in
     * submit, or by background threads in startTesteCreation and startTesteUpdating, and several
     * branches reset it to null. Background threads and callbacks read it without synchronization.
     */
    private Teste mTeste;
    /**
     * Line resolved by beforeParseIntentData. All later steps dereference it;
     * beforeParseIntentData returns early and leaves submit disabled when no line is found.
     */
    private Linha mProcesso;
    /**
     * Id of mProcesso. It is used to resolve labels per line and to query pending time logs, and
     * stays null if no line was resolved.
     */
    private Integer mParamLinhaId;
    /**
     * Atividade id from the extra or the test. After getAtividadeId it can hold
     * ATIVIDADE_ERR_INT_VALUE.
     */
    private Integer mParamAtividadeId;
    /**
     * Teste read from EXTRA_CLONE_RTI_TESTE_LOCAL_ID, or null. It is only assigned when that extra
     * is present.
     */
    private Teste mParamCloneTesteLocalId;
    private LinearLayout rlTags;
    private boolean mGoToNextActivity;
    /**
     * Set from EXTRA_SOMENTE_LEITURA. It locks the inputs and hides the tag row when there are no
     * tags to show.
     */
    private boolean mEditionDisabled = false;
    private boolean mAllowCreateTesteIfFinished = true;
    private boolean mAllowUpdateTeste = true;
    /**
     * Copied from the Linha in parseIntentData. Until then both are false, so initComponents binds
     * the popups to the free-text fields and parseIntentData binds them again.
     */
    private boolean mBIndividualizadorPredefinido;
    private boolean mBAgregadorPredefinido;
    private LinearLayout llIndividualizador;
    /**
     * Loading panel that replaces the form while remote line updates download. btLoadingTryAgain
     * restarts the load, and vLoadingProgress is the spinner.
     */
    private LinearLayout llLoading;
    private MaterialButton btLoadingTryAgain;
    private View vLoadingProgress;

    /**
     * setContentView must run before initComponents, which looks up views and may already parse
     * the intent. The transition name is a per-line label built from mParamLinhaId, which
     * initComponents sets. It stays null if no line was resolved or if the fast-login path has not
     * finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individualizador);
        mParentView = findViewById(android.R.id.content);
        initComponents();
        initToolbar();

        //Set Transitions
        String transitionNamePattern = getString(R.string.activity_informa_individualizador_transition);
        String transitionNameEvaluated = LabelHelper.getLabel(transitionNamePattern, mParamLinhaId);
        ViewCompat.setTransitionName(mParentView, transitionNameEvaluated);

        AndroidUtils.systemBarLolipop(this);
    }

    @Override
    protected void onStart() {
        // fillTags reloads tag suggestions each time the screen becomes visible, so tags created
        // elsewhere show up.
        super.onStart();
        fillTags();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mGoToNextActivity) {
            submit();
        }
    }

    /**
     * The action bar exists only because the toolbar is installed as support action bar just
     * before getSupportActionBar is read. The up button is routed to onBackPressed in
     * onOptionsItemSelected.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        String title = LabelHelper.getLabel(R.string.activity_informa_individualizador_title);
        mActionBar.setTitle(title);
    }

    /**
     * Looks up every view, wires listeners and then loads the intent, so the views must be
     * assigned before beforeParseIntentData runs. The processo field is always disabled;
     * setReadonlyMode never touches it.
     */
    public void initComponents() {
        mIvIndividualizadorPopup = findViewById(R.id.it_individualizador_btpopup);
        mIvAgregadorPopup = findViewById(R.id.it_agregador_btpopup);
        mEtDownloadView = findViewById(R.id.card_custom);
        mEtDownloadText = (TextView) findViewById(R.id.et_download_text);
        mEtProcesso = (EditText) findViewById(R.id.et_processo);
        mEtProcesso.setEnabled(false);
        mEtProcessoTextLayout = (TextInputLayout) findViewById(R.id.input_layout_processo);
        mEtAgregador = (EditText) findViewById(R.id.et_agregador);
        mEtAgregadorTextLayout = (TextInputLayout) findViewById(R.id.input_layout_agregador);
        mAutoCompleteAgregadorTextLayout = (TextInputLayout) findViewById(R.id.input_layout_agregador_autocomplete);
        mSpAgregador = (AutoCompleteTextView) findViewById(R.id.sp_agregador);
        mEtIndividualizador = (EditText) findViewById(R.id.et_individualizador);
        mEtIndividualizadorTextLayout = (TextInputLayout) findViewById(R.id.input_layout_individualizador);
        mAutoCompleteIndividualizadorTextLayout = (TextInputLayout) findViewById(R.id.input_layout_individualizador_autocomplete);
        mSpIndividualizador = (AutoCompleteTextView) findViewById(R.id.sp_individualizador);
        rlTags = findViewById(R.id.rl_tags);
        llLoading = findViewById(R.id.llLoading);
        llIndividualizador = findViewById(R.id.llIndividualizador);
        btLoadingTryAgain = findViewById(R.id.bt_loading_try_again);
        vLoadingProgress = findViewById(R.id.v_loading_progress);
        tvTags = findViewById(R.id.tv_tags);
        initTagComponent();

        // Retries the whole load, including the remote line update, with the activity's current
        // intent.
        btLoadingTryAgain.setOnClickListener(view -> beforeParseIntentData(getIntent()));

        mBtSubmit = findViewById(R.id.btn_enviar);
        // Submit stays disabled until beforeParseIntentData has resolved the line and the update
        // step has finished.
        mBtSubmit.setEnabled(false);
        mBtSubmit.setOnClickListener(view -> ActivityIndividualizador.this.submit());

        mBtView = findViewById(R.id.btn_visualizar);
        mBtView.setOnClickListener(view -> ActivityIndividualizador.this.submit(true));

        if (getIntent() != null) {
            beforeParseIntentData(getIntent());
        }

        // mTeste is non-null here only if parseIntentData already ran synchronously and the intent
        // carried a test id. On the fast-login path it is still null, so the view button is
        // hidden.
        if (mTeste == null) {
            mBtView.setVisibility(View.GONE);
        }

        // Fills chips from the test's stored tags, or hides the tag row when the test has none.
        if (mTeste != null) {
            mParamAtividadeId = mTeste.getAtividadeId();
            List<String> tags = Tag.convertToStringList(mTeste.tags());
            if (!tags.isEmpty()) {
                tvTags.setText(tags);
            } else {
                rlTags.setVisibility(View.GONE);
            }
        }

        // Uses the predefined flags, which are still false unless parseIntentData already ran.
        // parseIntentData calls bindMenuPopup again, and the new click listener replaces this one.
        bindMenuPopup(mIvIndividualizadorPopup, mBIndividualizadorPredefinido ? mSpIndividualizador : mEtIndividualizador);
        bindMenuPopup(mIvAgregadorPopup, mBAgregadorPredefinido ? mSpAgregador : mEtAgregador);
    }

    /**
     * Chips are created on newline, comma, semicolon or space, so typing "a b;c" yields three
     * chips: "a", "b" and "c". The adapter starts empty; fillTags replaces it with stored tag
     * suggestions.
     */
    private void initTagComponent() {
        tvTags.enableEditChipOnTouch(false, true);
        tvTags.setNachoValidator(new ChipifyingNachoValidator());
        tvTags.addChipTerminator('\n', 0);
        tvTags.addChipTerminator(',', 0);
        tvTags.addChipTerminator(';', 0);
        tvTags.addChipTerminator(' ', 0);

        tvTags.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line));
    }

    private void fillTags() {
        // Tag.getTags runs on the common pool so the storage query stays off the UI thread. The
        // adapter is built and attached back on the UI thread.
        CompletableFuture.runAsync(() -> {
            List<String> tagsList = Tag.getTags();
            runOnUiThread(() -> {
                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(ActivityIndividualizador.this, android.R.layout.simple_dropdown_item_1line, tagsList);
                tvTags.setAdapter(adapter2);
            });
        });
    }

    /**
     * Replaces every tag link of mTeste with the chips currently in the field. When the field has
     * no chips, the existing links are kept, because deleteByTeste is only reached with a
     * non-empty list. initTeste calls it after remote creation succeeds.
     */
    private void bindTesteTags() {
        List<Tag> tagList = Tag.convertToTagList(tvTags.getAllChips());
        if (!tagList.isEmpty()) {
            if (mTeste != null) {
                TesteTag.deleteByTeste(mTeste);
                for (Tag tag : tagList) {
                    TesteTag.bindTesteTag(mTeste, tag);
                }
            }
        }
    }

    /**
     * Routes QR, OCR and voice results to one input. AutoCompleteTextView is tested first because
     * it is itself an EditText; testing EditText first would send predefined-list inputs down the
     * free-text path. Exactly one of finalEtText and finalSpSelect is non-null, and setting a new
     * click listener replaces the earlier binding.
     */
    private void bindMenuPopup(@NonNull ImageView imageView, @NonNull View inputView) {
        FragmentManager fm = getSupportFragmentManager();
        EditText etText = null;
        AutoCompleteTextView spSelect = null;
        if (inputView instanceof AutoCompleteTextView) {
            spSelect = (AutoCompleteTextView) inputView;
        } else if (inputView instanceof EditText) {
            etText = (EditText) inputView;
        }

        EditText finalEtText = etText;
        AutoCompleteTextView finalSpSelect = spSelect;
        imageView.setOnClickListener((View v) -> {
            // A new popup fragment is created on each tap, and this listener set is attached to
            // it.
            UserPopupFragment dialog = new UserPopupFragment();
            dialog.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
                @Override
                public void onFinishGpsLocation(Object obj) {

                }

                @Override
                public void onFinishQrcodeScan(Object resultObj) {
                    // Blank or null scans are ignored; the text is trimmed before use.
                    if (resultObj != null) {
                        String resultStr = resultObj.toString().trim();
                        if (!resultStr.isEmpty()) {
                            try {
                                QRCodeHelper.QRCodeResult result = QRCodeHelper.parse(resultStr);
                                // A well-formatted code refills the whole form through
                                // parseQRCodeResult. Any other text goes into the bound field, and
                                // for a list field the toast reports whether it matched an adapter
                                // item. On a match the toast reads the found label, a "|" and the
                                // value, for example "<label>|ABC1".
                                if (result.isWellFormatted) {
                                    parseQRCodeResult(result);
                                } else {
                                    if (finalEtText != null) {
                                        finalEtText.setText(resultStr);
                                        finalEtText.requestFocus();
                                    }
                                    if (finalSpSelect != null) {
                                        if (setAutoCompleteValue(finalSpSelect, resultStr)) {
                                            String ok = getString(R.string.activity_informa_individualizador_menupopup_item_found_message);
                                            String okLabel = LabelHelper.getLabel(ok);
                                            String message = okLabel + "|" + resultStr;
                                            Toasty.success(ActivityIndividualizador.this, message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            String nokLabel = LabelHelper.getLabel(R.string.activity_informa_individualizador_menupopup_item_notfound_message);
                                            String message = nokLabel;
                                            Toasty.warning(ActivityIndividualizador.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } catch (QRUserNotAllowedException e) {
                                String title = getString(R.string.qrcode_title);
                                String message = getString(R.string.qrcode_linha_accessdenied);
                                message = LabelHelper.getLabel(message);
                                MessageHelper.okDialog(ActivityIndividualizador.this, title, message);
                            }
                        }
                    }
                }

                @Override
                public void onFinishOcrScan(Object resultObj, Uri imageUri) {
                    if (resultObj != null) {
                        String resultStr = resultObj.toString().trim();
                        if (!resultStr.isEmpty()) {
                            if (finalEtText != null) {
                                finalEtText.setText(resultStr);
                                finalEtText.requestFocus();
                            }
                            if (finalSpSelect != null) {
                                if (setAutoCompleteValue(finalSpSelect, resultStr)) {
                                    final String ok =
                                            ActivityIndividualizador.this.getString(R.string.activity_informa_individualizador_menupopup_item_found_message);
                                    final String okLabel = LabelHelper.getLabel(ok);
                                    String message = okLabel + "|" + resultStr;
                                    Toasty.success(ActivityIndividualizador.this, message, Toast.LENGTH_SHORT).show();
                                } else {
                                    final String nok =
                                            ActivityIndividualizador.this.getString(R.string.activity_informa_individualizador_menupopup_item_notfound_message);
                                    final String nokLabel = LabelHelper.getLabel(nok);
                                    final String message = nokLabel;
                                    Toasty.warning(ActivityIndividualizador.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }

                    if (imageUri != null) {
                        FileUtils.deleteUri(imageUri);
                    }
                }

                @Override
                public void onFinishVoice(Object resultObj) {
                    if (resultObj != null) {
                        String resultStr = resultObj.toString().trim();
                        if (!resultStr.isEmpty()) {
                            if (finalEtText != null) {
                                finalEtText.setText(resultStr);
                                finalEtText.requestFocus();
                            }
                            if (finalSpSelect != null) {
                                if (setAutoCompleteValue(finalSpSelect, resultStr)) {
                                    final String ok =
                                            ActivityIndividualizador.this.getString(R.string.activity_informa_individualizador_menupopup_item_found_message);
                                    final String okLabel = LabelHelper.getLabel(ok);
                                    String message = okLabel + "|" + resultStr;
                                    Toasty.success(ActivityIndividualizador.this, message, Toast.LENGTH_SHORT).show();
                                } else {
                                    final String nok =
                                            ActivityIndividualizador.this.getString(R.string.activity_informa_individualizador_menupopup_item_notfound_message);
                                    final String nokLabel = LabelHelper.getLabel(nok);
                                    final String message = nokLabel;
                                    Toasty.warning(ActivityIndividualizador.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onVisibilityChange(boolean visible) {
                    if (visible) {
                        StringUtils.hideKeyboard(ActivityIndividualizador.this);
                    }
                }
            });
            dialog.show(fm, "");
        });
    }

    /**
     * Reruns the full load, including the remote update step, with the intent delivered to this
     * running instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        beforeParseIntentData(intent);
    }

    /**
     * Copies the qrcode.* extras that are present onto the activity's own intent under the
     * individualizador.* keys, then reloads from it. Because getIntent() is modified in place,
     * later retries and reloads reuse the scanned values. If buildIntent returns null, nothing
     * changes.
     */
    private void parseQRCodeResult(QRCodeHelper.QRCodeResult result) throws QRUserNotAllowedException {
        Intent qrcodeIntent = result.buildIntent();
        if (qrcodeIntent != null) {
            Intent intent = getIntent();
            if (qrcodeIntent.hasExtra("qrcode.linha_id")) {
                intent.putExtra("individualizador.linhaParent", qrcodeIntent.getIntExtra("qrcode.linha_id", 0));
            }

            if (qrcodeIntent.hasExtra("qrcode.individualizador")) {
                intent.putExtra("individualizador.produto", qrcodeIntent.getStringExtra("qrcode.individualizador"));
            }

            if (qrcodeIntent.hasExtra("qrcode.agregador")) {
                intent.putExtra("individualizador.lote", qrcodeIntent.getStringExtra("qrcode.agregador"));
            }

            if (qrcodeIntent.hasExtra("qrcode.tags")) {
                intent.putExtra("individualizador.tags", qrcodeIntent.getSerializableExtra("qrcode.tags"));
            }

            beforeParseIntentData(intent);
        }
    }

    /**
     * Picks the line in this order: the loaded test's line, then EXTRA_PROCESSO_ID, then the
     * session's current process. A linhaID of 0 means none was given; for example, no test and an
     * extra of 15 loads Linha 15. With no line found it returns, leaving the form unparsed and
     * submit disabled.
     */
    private void beforeParseIntentData(@NonNull Intent intent) {
        int linhaID = 0;

        if (mTeste == null) {
            if (intent.hasExtra(EXTRA_PROCESSO_ID)) {
                linhaID = intent.getIntExtra(EXTRA_PROCESSO_ID, 0);
            }
        } else {
            linhaID = mTeste.getLinhaId();
        }

        Linha linha = linhaID != 0 ? Linha.findById(true, Linha.class, linhaID) : UserSession.getCurrentProcesso();
        mProcesso = linha;

        if (mProcesso != null) {
            mParamLinhaId = mProcesso.getId();
        } else {
            return;
        }

        // Submit is locked while the line data may still change.
        mBtSubmit.setEnabled(false);

        // When the web version supports fast login, line updates are fetched on a background
        // thread before the form is parsed. The callback returns to the UI thread; on success it
        // shows the form, parses and may auto-submit, and on failure it shows the retry button and
        // an error toast.
        if (UserSession.getWebVersion().isPresent()
                && UserSession.getWebVersion().get().supportFastLogin()) {
            showDownloadingUpdatesView(true, false);
            CompletableFuture.runAsync(() ->
                    LinhaHelper.getRemoteLinhaUpdates(mProcesso, (ok) -> runOnUiThread(() -> {
                        if (ok) {
                            showDownloadingUpdatesView(false, false);
                            mBtSubmit.setEnabled(true);
                            parseIntentData(intent);
                            if (mGoToNextActivity) {
                                submit();
                            }
                        } else {
                            showDownloadingUpdatesView(true, true);
                            mBtSubmit.setEnabled(false);
                            String message =
                                    LabelHelper.getLabel(R.string.activity_informa_individualizador_loading_failure_message);
                            Toasty.error(this, message, Toast.LENGTH_LONG).show();
                        }
                    })));
        } else {
            // Without fast login the form is parsed at once. Auto-submit is then left to onResume.
            showDownloadingUpdatesView(false, false);
            mBtSubmit.setEnabled(true);
            parseIntentData(intent);
        }
    }

    /**
     * (true, false) shows the spinner with the form hidden; (true, true) shows only the retry
     * button; (false, any) fades the panel out and shows the form in the fade callback. The retry
     * button is hidden again there, whatever error was passed.
     */
    private void showDownloadingUpdatesView(boolean show, boolean error) {
        btLoadingTryAgain.setVisibility(error ? View.VISIBLE : View.GONE);
        vLoadingProgress.setVisibility(show && !error ? View.VISIBLE : View.GONE);
        if (show) {
            llLoading.setVisibility(View.VISIBLE);
            llIndividualizador.setVisibility(View.GONE);
        } else {
            ViewHelper.fadeOut(llLoading, () -> {
                llLoading.setVisibility(View.GONE);
                btLoadingTryAgain.setVisibility(View.GONE);
                llIndividualizador.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Each optional extra changes its field only when present, so on a reload flags keep earlier
     * values, except mGoToNextActivity, which resets to false. mTeste must be loaded before
     * setReadonlyMode and getAtividadeId, which both read it.
     */
    private void parseIntentData(Intent intent) {
        if (intent.hasExtra(EXTRA_GOTO_NEXT_ACTIVITY)) {
            mGoToNextActivity = intent.getBooleanExtra(EXTRA_GOTO_NEXT_ACTIVITY, false);
        } else {
            mGoToNextActivity = false;
        }

        if (intent.hasExtra(EXTRA_CLONE_RTI_TESTE_LOCAL_ID)) {
            mParamCloneTesteLocalId =
                    Teste.findByLocalId(Teste.class, intent.getIntExtra(EXTRA_CLONE_RTI_TESTE_LOCAL_ID, -1));
        }

        if (intent.hasExtra(EXTRA_TESTE_LOCAL_ID)) {
            mTeste = Teste.findByLocalId(Teste.class, intent.getIntExtra(EXTRA_TESTE_LOCAL_ID, -1));
        }

        if (intent.hasExtra(EXTRA_SOMENTE_LEITURA)) {
            mEditionDisabled = intent.getBooleanExtra(EXTRA_SOMENTE_LEITURA, false);
        }

        if (intent.hasExtra(EXTRA_ALLOW_CREATE_TESTE_IF_FINISHED)) {
            mAllowCreateTesteIfFinished = intent.getBooleanExtra(EXTRA_ALLOW_CREATE_TESTE_IF_FINISHED, true);
        }

        if (intent.hasExtra(EXTRA_ALLOW_UPDATE_TESTE)) {
            mAllowUpdateTeste = intent.getBooleanExtra(EXTRA_ALLOW_UPDATE_TESTE, true);
        }

        // An existing test or the read-only extra locks all inputs.
        setReadonlyMode(mTeste != null || mEditionDisabled);

        if (intent.hasExtra(EXTRA_ATIVIDADE)) {
            mParamAtividadeId = intent.getIntExtra(EXTRA_ATIVIDADE, 0);
        }

        // Reconciles the extra with the test. For a test with atividade 7: extra 7 gives 7, extra
        // 8 gives -2, and no id gives 7. A test without atividade plus any id gives -2. With no
        // test the id is kept as is, possibly null.
        mParamAtividadeId = getAtividadeId(mTeste, mParamAtividadeId);

        // A blocked activity disables submit and shows a dialog that closes this screen when
        // confirmed. An activity the user may not execute shows a similar dialog that also closes
        // the screen.
        if (mParamAtividadeId != null && mParamAtividadeId > 0) {
            Atividade atividade = Atividade.findById(Atividade.class, mParamAtividadeId);
            if (atividade != null
                    && atividade.isBloqueado()) {
                mBtSubmit.setEnabled(false);
                String message =
                        LabelHelper.getLabel(R.string.fragment_atividades_error_blocked_message);
                MessageHelper.okDialog(this, null,
                        message, false, (dialog, which) -> runOnUiThread(() -> finish()));
            } else if (!AtividadeHelper.canExecute(atividade)) {
                String message =
                        LabelHelper.getLabel(R.string.fragment_atividades_error_notallowed_message);
                MessageHelper.okDialog(this, null,
                        message, false, (dialog, which) -> runOnUiThread(() -> finish()));
            }
        }

        // The tag extra fills the chips, and an empty list hides the row when read-only. Without
        // the extra the chips are cleared. The cast is unchecked.
        List<String> tagList = new LinkedList<>();
        if (intent.hasExtra(EXTRA_TAGS)) {
            tagList = (List<String>) intent.getSerializableExtra(EXTRA_TAGS);
            if (!tagList.isEmpty()) {
                tvTags.setText(tagList);
            } else if (mEditionDisabled) {
                rlTags.setVisibility(View.GONE);
            }
        } else {
            tvTags.setText(tagList);
        }

        // Tags stored on the test, or else on the activity, take precedence over the extra's tags
        // and make the row visible again.
        List<Tag> linhaTagList = new LinkedList<>();
        if (mTeste != null) {
            linhaTagList = mTeste.tags();
        } else if (mParamAtividadeId != null) {
            Atividade atividade;
            atividade = Atividade.findById(Atividade.class, mParamAtividadeId);
            if (atividade != null) {
                linhaTagList = atividade.tags();
            }
        }

        if (!ListUtils.isEmpty(linhaTagList)) {
            tagList = Tag.convertToStringList(linhaTagList);
            tvTags.setText(tagList);
            rlTags.setVisibility(View.VISIBLE);
        } else if (mEditionDisabled) {
            rlTags.setVisibility(View.GONE);
        }

        // From here the line decides which input variant is used, and the popups are bound to that
        // variant.
        mBIndividualizadorPredefinido = mProcesso.isIndividualizadorPredefinido();
        mBAgregadorPredefinido = mProcesso.isAgregadorPredefinido();
        bindMenuPopup(mIvIndividualizadorPopup, mBIndividualizadorPredefinido ? mSpIndividualizador : mEtIndividualizador);
        bindMenuPopup(mIvAgregadorPopup, mBAgregadorPredefinido ? mSpAgregador : mEtAgregador);

        // A predefined individualizador uses the autocomplete field. A fixed list becomes its
        // adapter. A dynamic list instead drops the dropdown icon, and a tap opens
        // ActivityIndivPredefSearch, whose result arrives in onActivityResult under
        // ID_INDIVPREDEF.
        if (mBIndividualizadorPredefinido) {
            mAutoCompleteIndividualizadorTextLayout.setVisibility(View.VISIBLE);
            mEtIndividualizadorTextLayout.setVisibility(View.GONE);
            if (!mProcesso.isIndividualizadorPredefinidoListaDinamica()) {
                setAutoCompleteList(mProcesso.individualizadorPredefinidos(), mSpIndividualizador);
            } else {
                mAutoCompleteIndividualizadorTextLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                mSpIndividualizador.setOnClickListener(view -> {
                    final Intent intentActivityIndivPredefSearch = new Intent(ActivityIndividualizador.this,
                            ActivityIndivPredefSearch.class);
                    intentActivityIndivPredefSearch.putExtra("linha", mProcesso);
                    startActivityForResult(intentActivityIndivPredefSearch, ViewIds.ID_INDIVPREDEF);
                });
            }
        } else {
            mAutoCompleteIndividualizadorTextLayout.setVisibility(View.GONE);
            mEtIndividualizadorTextLayout.setVisibility(View.VISIBLE);
        }

        // Shown first and then hidden again in the else branch, so the result mirrors the
        // individualizador handling.
        mAutoCompleteAgregadorTextLayout.setVisibility(View.VISIBLE);

        if (mBAgregadorPredefinido) {
            mEtAgregadorTextLayout.setVisibility(View.GONE);
            if (!mProcesso.isAgregadorPredefinidoListaDinamica()) {
                setAutoCompleteList(mProcesso.agregadorPredefinidos(), mSpAgregador);
            } else {
                mAutoCompleteAgregadorTextLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                mSpAgregador.setOnClickListener(view -> {
                    final Intent intentActivityAgregPredefSearch = new Intent(ActivityIndividualizador.this,
                            ActivityAgregPredefSearch.class);
                    intentActivityAgregPredefSearch.putExtra("linha", mProcesso);
                    startActivityForResult(intentActivityAgregPredefSearch, ViewIds.ID_AGREGPREDEF);
                });
            }
        } else {
            mAutoCompleteAgregadorTextLayout.setVisibility(View.GONE);
            mEtAgregadorTextLayout.setVisibility(View.VISIBLE);
        }

        // When editing, the test's own value wins over the extra. Only non-empty values are
        // written; predefined inputs go through adapter matching, which still writes the text if
        // nothing matches.
        String individualizador = null;
        if (mTeste == null) {
            if (intent.hasExtra(EXTRA_INDIVIDUALIZADOR)) {
                individualizador = intent.getStringExtra(EXTRA_INDIVIDUALIZADOR);
            }
        } else {
            individualizador = mTeste.getIndividualizador();
        }

        if (individualizador != null && !individualizador.isEmpty()) {
            if (mBIndividualizadorPredefinido) {
                setAutoCompleteValue(mSpIndividualizador, individualizador);
            } else {
                mEtIndividualizador.setText(individualizador);
            }
        }

        String agregador = null;
        if (mTeste == null) {
            if (intent.hasExtra(EXTRA_AGREGADOR)) {
                agregador = intent.getStringExtra(EXTRA_AGREGADOR);
            }
        } else {
            agregador = mTeste.getAgregador();
        }

        if (agregador != null && !agregador.isEmpty()) {
            if (mBAgregadorPredefinido) {
                setAutoCompleteValue(mSpAgregador, agregador);
            } else {
                mEtAgregador.setText(agregador);
            }
        }
        // The first letter of the remote label is upper-cased, for example "abc" becomes "Abc".
        boolean customImport = mProcesso.isCustomImport();
        mEtDownloadView.setVisibility(customImport ? View.VISIBLE : View.GONE);
        if (customImport) {
            String label = LabelHelper.getLabel(R.string.activity_informa_individualizador_remoto);
            label = label.substring(0, 1).toUpperCase() + label.substring(1);
            mEtDownloadText.setText(label);
        }

        mEtProcesso.setText(mProcesso.getNome());
        // Each hint is read from the layout and resolved as a label template for this line, so
        // field names can differ per line.
        if (mParamLinhaId != null) {
            mEtProcessoTextLayout.setHint(LabelHelper.getLabel(mEtProcessoTextLayout.getHint().toString(), mParamLinhaId));
            mEtAgregadorTextLayout.setHint(LabelHelper.getLabel(mEtAgregadorTextLayout.getHint().toString(), mParamLinhaId));
            mAutoCompleteAgregadorTextLayout.setHint(LabelHelper.getLabel(mAutoCompleteAgregadorTextLayout.getHint().toString(),
                    mParamLinhaId));
            mEtIndividualizadorTextLayout.setHint(LabelHelper.getLabel(mEtIndividualizadorTextLayout.getHint().toString(),
                    mParamLinhaId));
            mAutoCompleteIndividualizadorTextLayout.setHint(LabelHelper.getLabel(mAutoCompleteIndividualizadorTextLayout.getHint().toString(), mParamLinhaId));
            tvTags.setHint(LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_layout_hint_tag),
                    mParamLinhaId));
        }

        // The keyboard opens on the individualizador field only for a new entry.
        if (mTeste != null) {
            StringUtils.hideKeyboard(this);
        } else {
            StringUtils.showKeyboard(this, mEtIndividualizador);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == ViewIds.ID_SELECT_PROCESSO) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra("processo")) {
                    Linha curProcesso = (Linha) intent.getSerializableExtra("processo");
                    if (curProcesso != null) {
                        UserSession.setCurrentProcesso(curProcesso);
                        getIntent().putExtra(EXTRA_PROCESSO_ID, curProcesso.getId());
                        beforeParseIntentData(getIntent());
                    }
                }
            }
        } else if (requestCode == ViewIds.ID_INDIVPREDEF) {
            if (resultCode == Activity.RESULT_OK && intent.hasExtra("individualizador")) {
                String individualizador = intent.getStringExtra("individualizador");
                if (!Strings.isNullOrEmpty(individualizador)) {
                    setAutoCompleteValue(individualizador, mSpIndividualizador);
                }
            }
        } else if (requestCode == ViewIds.ID_AGREGPREDEF) {
            if (resultCode == Activity.RESULT_OK && intent.hasExtra("agregador")) {
                String agregador = intent.getStringExtra("agregador");
                if (!Strings.isNullOrEmpty(agregador)) {
                    setAutoCompleteValue(agregador, mSpAgregador);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // nao faz nada!
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the caller's id unless a test is given. A test returns its own id when the caller
     * passed none, returns ATIVIDADE_ERR_INT_VALUE when the ids differ or the test has none but
     * one was passed, and otherwise returns the input unchanged.
     */
    private Integer getAtividadeId(final Teste teste, final Integer paramAtividadeId) {
        Integer atividadeId = paramAtividadeId;
        if (teste != null) {
            if (teste.getAtividadeId() != null && atividadeId != null) {
                if (teste.getAtividadeId().intValue() != atividadeId.intValue()) {
                    atividadeId = ATIVIDADE_ERR_INT_VALUE;
                }
            } else if (teste.getAtividadeId() == null && atividadeId != null) {
                atividadeId = ATIVIDADE_ERR_INT_VALUE;
            } else if (teste.getAtividadeId() != null && atividadeId == null) {
                atividadeId = teste.getAtividadeId();
            }
        }
        return atividadeId;
    }

    /**
     * Finds the user of the first AtividadeUser row whose atividade_id column equals the test's
     * activity id. It returns null when there is no test, no activity or no row.
     */
    private User getAtividadeUser(final Teste teste) {
        if (teste != null) {
            Atividade atividade = teste.atividade();
            if (atividade != null) {
                List<AtividadeUser> atividadeUserList = AtividadeUser.findByValue(AtividadeUser.class,
                        atividade.getId().toString(), "atividade_id");
                if (!atividadeUserList.isEmpty()) {
                    AtividadeUser atividadeUser = atividadeUserList.get(0);
                    if (atividadeUser != null) {
                        return User.findById(User.class, atividadeUser.getUserId());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Synchronized on the activity, so two callers cannot both enter this entry point at once. It
     * submits in update mode rather than view mode.
     */
    private synchronized void submit() {
        this.submit(false);
    }

    /**
     * Items are shown through their toString, and setAutoCompleteValue matches against those same
     * strings.
     */
    private <T extends ORMEntity> void setAutoCompleteList(List<T> list, AutoCompleteTextView editText) {
        ArrayAdapter<T> spAdapter = new ArrayAdapter<T>(this,
                android.R.layout.simple_list_item_1, list);
        spAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        editText.setAdapter(spAdapter);
    }

    /**
     * Sets the raw text on the UI thread without checking the adapter. Note the argument order:
     * the overload taking (view, String) does the matching instead.
     */
    private void setAutoCompleteValue(final String value, final AutoCompleteTextView editText) {
        runOnUiThread(() -> editText.setText(value));
    }

    /**
     * Runs on the caller's thread (clicks, onResume or background callbacks), so UI changes are
     * posted. Free-text individualizador is trimmed, while autocomplete values are taken as-is. An
     * empty free-text agregador becomes null, so the test search and creation see no agregador.
     */
    private void submit(final boolean sendToResume) {
        runOnUiThread(() -> {
            mBtSubmit.setEnabled(false);
            setReadonlyMode(true);
        });

        List<Tag> tagFormList = Tag.convertToTagList(tvTags.getAllChips());

        String individualizador;
        if (mBIndividualizadorPredefinido) {
            individualizador = getTextFromAutoComplete(mSpIndividualizador);
        } else {
            individualizador = mEtIndividualizador.getText().toString().trim();
        }

        String agregador;
        if (mBAgregadorPredefinido) {
            agregador = getTextFromAutoComplete(mSpAgregador);
        } else {
            agregador = mEtAgregador.getText().toString().trim();
            if (agregador.isEmpty()) {
                agregador = null;
            }
        }

        // An empty individualizador stops here. The line-specific message is used, falling back to
        // the generic fields message when the label resolves to null, and the form is unlocked.
        if (individualizador.isEmpty()) {
            runOnUiThread(() -> {
                String idMessage = getString(R.string.activity_informa_individualizador_submit_ind_empty_message);
                idMessage = LabelHelper.getLabel(idMessage, mProcesso.getLinhaId());
                final String fieldsMessage = getString(R.string.activity_informa_individualizador_submit_fields_empty_message);
                String message = idMessage != null ? idMessage : fieldsMessage;
                Toasty.error(this, message, Toast.LENGTH_SHORT).show();
                mBtSubmit.setEnabled(true);
                setReadonlyMode(false);
            });
            return;
        }

        boolean allowCreation = false;
        // If the line check fails offline, a network toast is shown. allowCreation stays false, so
        // the else branch below also posts the execution-error toast and re-enables submit.
        try {
            allowCreation = LinhaHelper.allowCreation(individualizador, mProcesso);
        } catch (RESTOfflineException e) {
            QLog.e(ActivityIndividualizador.class, e);
            runOnUiThread(() -> {
                Toasty.error(this, getString(R.string.activity_informa_individualizador_chained_process_network_error), Toast.LENGTH_SHORT).show();
                setReadonlyMode(false);
            });
        }

        if (allowCreation) {
            // A local search by the form values runs only when no test is loaded yet.
            if (mTeste == null) {
                mTeste = Teste.findTesteByParams(individualizador, agregador, mParamLinhaId, mParamAtividadeId, tagFormList);
            }

            // Worked cases: no test goes to creation. An open test goes to read-only when viewing,
            // to update when allowed, or to an error. A closed test is dropped for a new one when
            // mAllowCreateTesteIfFinished is true, and opened read-only otherwise.
            if (mTeste != null && mTeste.isEncerrado() && mAllowCreateTesteIfFinished) {
                mTeste = null;
            }

            if (mTeste == null) {
                startTesteCreation(individualizador, agregador, tagFormList);
                return;
            } else if (mTeste != null && !mTeste.isEncerrado()) {
                if (sendToResume) {
                    startTesteReadonly();
                    return;
                } else {
                    if (mAllowUpdateTeste) {
                        startTesteUpdating(individualizador, agregador, tagFormList);
                        return;
                    } else {
                        // A test found by search is forgotten so the next submit searches again. A
                        // test passed through EXTRA_TESTE_LOCAL_ID is kept.
                        if (!getIntent().hasExtra(EXTRA_TESTE_LOCAL_ID)) {
                            mTeste = null;
                        }
                        runOnUiThread(() -> {
                            final String ok = getString(R.string.activity_informa_individualizador_submit_updateNotEnabled_message);
                            Toasty.error(this, ok, Toast.LENGTH_SHORT).show();
                            mBtSubmit.setEnabled(true);
                            setReadonlyMode(false);
                        });
                    }

                }
            }

            if (mTeste != null && mTeste.isEncerrado()) {
                startTesteReadonly();
            }
        } else {
            runOnUiThread(() -> {
                final String nok = getString(R.string.activity_informa_individualizador_chained_process_execution_error);
                Toasty.error(this, nok, Toast.LENGTH_SHORT).show();
                mBtSubmit.setEnabled(true);
                setReadonlyMode(false);
            });
        }
    }

    /**
     * Runs initTeste with read-only forced on a plain thread. The progress dialog is dismissed in
     * finally, whatever the outcome.
     */
    private void startTesteReadonly() {
        String loadingMessage = LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_sync_updating_message), mProcesso.getId());
        ProgressDialog progressDialog =
                MessageHelper.progressDialog(this, loadingMessage);
        MessageHelper.showDialog(this, progressDialog);
        new Thread(() -> {
            try {
                initTeste(mTeste, mParamAtividadeId, true);
            } catch (Exception e) {
                handleException(e);
            } finally {
                runOnUiThread(() -> {
                    MessageHelper.dismissDialog(progressDialog);
                });
            }
        }).start();
    }

    /**
     * Checks constraints, fetches or creates the test, then calls initTeste, all on a background
     * thread behind a progress dialog. The constraint check runs only while connected; offline it
     * is null and those checks are skipped. In remote-pull mode only response code 2 aborts, and
     * otherwise any non-zero code aborts.
     */
    private void startTesteCreation(final String individualizador,
                                    final String agregador,
                                    final List<Tag> tags) {
        String loadingMessage = EmpresaHelper.isPullTestesFromRemoteEnabled() ?
                LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_sync_loading_message), mProcesso.getId()) :
                LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_sync_creating_message), mProcesso.getId());
        ProgressDialog progressDialog =
                MessageHelper.progressDialog(this, loadingMessage);
        MessageHelper.showDialog(this, progressDialog);
        CompletableFuture.runAsync(() -> {
            try {
                TesteConstraintsResult testeConstraintsResult =
                        AppServices.getInstance().getNetworkService().isAppConnected() ?
                                RemoteTesteHelper.getCheckTesteConstraintsByParams(individualizador, agregador,
                                        mProcesso.getId(), tags)
                                : null;

                if (EmpresaHelper.isPullTestesFromRemoteEnabled()) {
                    if (testeConstraintsResult != null &&
                            testeConstraintsResult.responseCode == 2) {
                        throw new TesteConstraintsException(testeConstraintsResult);
                    }

                    // A remote copy is discarded with a hard delete when a different test is still
                    // in progress on this line, and the pause dialog is then offered through
                    // handleException.
                    mTeste = RemoteTesteHelper.getTesteByParams(individualizador, agregador,
                            mProcesso.getId(), mParamAtividadeId, tags);

                    if (mTeste != null) {
                        TempoLogInProgressResult tempoLogInProgressResult =
                                TempoLogHelper.getTempoLogPendingTesteInProgress(mParamLinhaId);

                        if (tempoLogInProgressResult != null
                                && tempoLogInProgressResult.getTesteId().intValue() != mTeste.getId().intValue()) {
                            mTeste.delete(ORMEntity.DeleteMode.HARD);
                            mTeste = null;
                            throw new UserNotAllowedDuePendingTestOnProcessException(tempoLogInProgressResult);
                        }
                    }
                } else {
                    if (testeConstraintsResult != null
                            && testeConstraintsResult.responseCode != 0) {
                        throw new TesteConstraintsException(testeConstraintsResult);
                    }
                }

                // With no test yet, a pending in-progress test on the line blocks creation. The
                // one exception is when isClosedOnDevice reports it closed and syncTeste succeeds;
                // then submit is clicked again. With nothing pending, a local test is created with
                // ActionType.CREATE.
                if (mTeste == null) {
                    TempoLogInProgressResult tempoLogInProgressResult =
                            TempoLogHelper.getTempoLogPendingTesteInProgress(mParamLinhaId);
                    if (tempoLogInProgressResult != null) {
                        boolean hasNetworkConnection = TempoLogHelper.isClosedOnDevice(tempoLogInProgressResult.getTesteId());
                        if (hasNetworkConnection) {
                            if (!RemoteTesteHelper.syncTeste(tempoLogInProgressResult.getTesteId())) {
                                throw new UserNotAllowedDuePendingTestOnProcessException(tempoLogInProgressResult);
                            } else {
                                // The click is posted to the UI thread so that the whole submit
                                // flow restarts now that the pending test has synced. The return
                                // skips initTeste, and finally still dismisses the dialog.
                                CompletableFuture.runAsync(() -> {
                                    runOnUiThread(() -> {
                                        mBtSubmit.performClick();
                                    });
                                });
                                return;
                            }
                        } else {
                            throw new UserNotAllowedDuePendingTestOnProcessException(tempoLogInProgressResult);
                        }

                    } else {
                        mTeste = Teste.create(individualizador, agregador, mProcesso.getId(),
                                mParamAtividadeId, tags, Teste.ActionType.CREATE);
                    }
                }

                // The dialog is dismissed before initTeste starts its own flow; finally dismisses
                // it again.
                runOnUiThread(() -> {
                    MessageHelper.dismissDialog(progressDialog);
                });

                initTeste(mTeste, mParamAtividadeId, false);
            } catch (Exception e) {
                handleException(e);
            } finally {
                runOnUiThread(() -> {
                    MessageHelper.dismissDialog(progressDialog);
                });
            }
        });
    }

    /**
     * Updates an open test on a background thread. When time control is on and the user may start
     * offline, the time log is started and initTeste is called directly. Otherwise a different
     * in-progress test blocks the update. In remote-pull mode the test is refreshed through
     * updateTesteFromRemote, and the callback decides what happens next; without it, initTeste
     * runs at once.
     */
    private void startTesteUpdating(final String individualizador,
                                    final String agregador,
                                    final List<Tag> tags) {
        String loadingMessage = EmpresaHelper.isPullTestesFromRemoteEnabled() ?
                LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_sync_loading_message), mProcesso.getId()) :
                LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_sync_updating_message), mProcesso.getId());
        final ProgressDialog progressDialog =
                MessageHelper.progressDialog(this, loadingMessage);
        MessageHelper.showDialog(this, progressDialog);

        CompletableFuture.runAsync(() -> {
            try {
                boolean controleTempoEnabled = EmpresaHelper.isControleTempoHabilitado();
                if (controleTempoEnabled && mTeste != null) {
                    if (TempoLogHelper.isAvailableOfflineForCurrentUserToStart(mTeste)) {
                        if (!TempoLogHelper.start(mTeste, false)) {
                            // A failed start raises UserNotAllowedToUpdateTestException, which
                            // handleException shows as a warning.
                            throw new UserNotAllowedToUpdateTestException();
                        }
                        initTeste(mTeste, mParamAtividadeId, false);
                        runOnUiThread(() ->
                                MessageHelper.dismissDialog(progressDialog));
                        return;
                    } else {
                        TempoLogInProgressResult result = TempoLogHelper.getTempoLogPendingTesteInProgress(mParamLinhaId);
                        if (result != null
                                && result.getTesteId() != null
                                && result.getTesteId().intValue() != mTeste.getId().intValue()) {
                            throw new UserNotAllowedDuePendingTestOnProcessException(result);
                        }
                    }
                }
                if (EmpresaHelper.isPullTestesFromRemoteEnabled()) {
                    RemoteTesteHelper.updateTesteFromRemote(mTeste, individualizador, agregador,
                            mProcesso.getId(), mParamAtividadeId, tags,
                            new RemoteTesteHelper.CreateTesteIfNotExistsCallback() {
                                @Override
                                public void onComplete(boolean success, Teste teste) {
                                    if (success) {
                                        try {
                                            if (!TempoLogHelper.hasPermissionToStartTeste(mTeste)) {
                                                throw new UserNotAllowedToUpdateTestException();
                                            }

                                            // When the remote side returns no test, a local one is
                                            // created with ActionType.UPDATE. When it does return
                                            // one, that test is opened, but mTeste is not
                                            // reassigned.
                                            if (teste == null) {
                                                mTeste = Teste.create(individualizador, agregador, mProcesso.getId(),
                                                        mParamAtividadeId, tags, Teste.ActionType.UPDATE);
                                            }
                                            initTeste(teste != null ? teste : mTeste, mParamAtividadeId, false);
                                        } catch (Exception e) {
                                            handleException(e);
                                        } finally {
                                            runOnUiThread(() -> {
                                                MessageHelper.dismissDialog(progressDialog);
                                            });
                                        }
                                    } else {
                                        // An unsuccessful remote update is reported as a
                                        // RESTTransferException, so the sync-error toast appears.
                                        handleException(new RESTTransferException());

                                        runOnUiThread(() ->
                                                MessageHelper.dismissDialog(progressDialog));
                                    }
                                }

                                @Override
                                public void onException(Exception e) {
                                    handleException(e);
                                    runOnUiThread(() ->
                                            MessageHelper.dismissDialog(progressDialog));
                                }
                            });
                } else {
                    initTeste(mTeste, mParamAtividadeId, false);
                    runOnUiThread(() ->
                            MessageHelper.dismissDialog(progressDialog));
                }
            } catch (Exception e) {
                handleException(e);
                runOnUiThread(() ->
                        MessageHelper.dismissDialog(progressDialog));
            }
        });
    }

    /**
     * Called off the UI thread with a non-null test. It reconciles the atividade first: on a
     * mismatch it shows a dialog naming the activity's user in place of "{user}", unlocks the form
     * and returns. Otherwise tstHelper.initTeste returns a code. 0 registers the test remotely; 4
     * opens ActivityTeste with an info toast; 1, 2, 3, 5 and 6 show a message and unlock the form;
     * any other value matches no case.
     */
    private void initTeste(Teste teste, Integer atividadeId, boolean forceTesteReadonlyMode) throws RESTOfflineException, RESTTransferException, TesteCustomNotFoundException, UserNotAllowedToUpdateTestException {
        Objects.requireNonNull(teste);
        TesteHelper tstHelper = new TesteHelper(teste);
        atividadeId = getAtividadeId(teste, atividadeId);
        if (atividadeId != null && atividadeId == ATIVIDADE_ERR_INT_VALUE) {
            User user = getAtividadeUser(teste);
            runOnUiThread(() -> {
                String message;
                if (user != null) {
                    message = getString(R.string.activity_informa_individualizador_submit_atividade_error_with_user_message);
                    message = LabelHelper.getLabel(message);
                    message = message.replace("{user}", user.getNome());
                } else {
                    message = getString(R.string.activity_informa_individualizador_submit_atividade_error_nouser_message);
                    message = LabelHelper.getLabel(message);
                }
                MessageHelper.okDialog(this, null, message);
                mBtSubmit.setEnabled(true);
                setReadonlyMode(false);
            });
            return;
        }

        if (atividadeId != null) {
            Atividade atividade = Atividade.findById(Atividade.class, atividadeId);
            tstHelper.setAtividade(atividade);
        }

        switch (tstHelper.initTeste()) {
            case 0:
                // On success, tags are bound and the instance refreshed. A failed clone only warns
                // and the flow continues. Read-only mode opens directly; otherwise the time log is
                // started and the screen opens only if that start succeeds, after formulas are
                // refreshed. A failed call that still returns a remote test also opens it.
                RemoteTesteHelper.createTesteIfNotExists(teste, new RemoteTesteHelper.CreateTesteIfNotExistsCallback() {

                    @Override
                    public void onComplete(boolean boSuccess, Teste remoteTeste) {
                        boolean openActivity = false;

                        if (boSuccess) {
                            bindTesteTags();

                            tstHelper.refreshTesteInstance();

                            if (mParamCloneTesteLocalId != null
                                    && !TesteHelper.clone(mParamCloneTesteLocalId, remoteTeste)) {
                                runOnUiThread(() -> {
                                    final String nok = getString(R.string.activity_informa_individualizador_tests_clone_error);
                                    Toasty.warning(ActivityIndividualizador.this, nok, Toast.LENGTH_LONG).show();
                                    setReadonlyMode(false);
                                    mBtSubmit.setEnabled(true);
                                });
                            }

                            try {
                                if (forceTesteReadonlyMode) {
                                    openActivity = true;
                                } else {
                                    openActivity = TempoLogHelper.start(remoteTeste);
                                    if (openActivity) {
                                        tstHelper.refreshTesteFormulas();
                                    } else {
                                        runOnUiThread(() -> {
                                            final String nok = getString(R.string.activity_informa_individualizador_tests_updating_error);
                                            Toasty.warning(ActivityIndividualizador.this, nok, Toast.LENGTH_LONG).show();
                                            setReadonlyMode(false);
                                            mBtSubmit.setEnabled(true);
                                        });
                                    }
                                }
                            } catch (RESTOfflineException e) {
                                QLog.e(ActivityIndividualizador.class, e);
                                handleException(e);
                            }
                        } else {
                            if (remoteTeste == null) {
                                runOnUiThread(() -> {
                                    final String nok = getString(R.string.activity_informa_individualizador_loading_error);
                                    Toasty.warning(ActivityIndividualizador.this, nok, Toast.LENGTH_LONG).show();
                                    setReadonlyMode(false);
                                    mBtSubmit.setEnabled(true);
                                });
                            } else {
                                openActivity = true;
                            }
                        }

                        if (openActivity) {
                            // downloadThumbs blocks its thread until the thumbnails are fetched,
                            // so it runs in its own async task; ActivityTeste is opened on the UI
                            // thread afterwards.
                            CompletableFuture.runAsync(() -> {
                                //Incluindo imagens miniatura dos itens, caso haja.
                                downloadThumbs(remoteTeste.getLinhaId());
                                runOnUiThread(() -> callActivityTeste(forceTesteReadonlyMode));
                            });
                        }
                    }

                    // Any exception while registering the test shows the loading error and unlocks
                    // the form.
                    @Override
                    public void onException(Exception e) {
                        runOnUiThread(() -> {
                            final String nok = getString(R.string.activity_informa_individualizador_loading_error);
                            Toasty.warning(ActivityIndividualizador.this, nok, Toast.LENGTH_LONG).show();
                            setReadonlyMode(false);
                            mBtSubmit.setEnabled(true);
                        });
                    }
                });
                break;
            case 1:
                runOnUiThread(() -> {
                    final String nok = getString(R.string.activity_informa_individualizador_tests_count_error);
                    Toasty.error(this, nok, Toast.LENGTH_LONG).show();
                    setReadonlyMode(false);
                    mBtSubmit.setEnabled(true);
                });
                break;
            case 2:
                runOnUiThread(() -> {
                    final String nok = getString(R.string.activity_informa_individualizador_tests_init_count_error);
                    Toasty.error(this, nok, Toast.LENGTH_LONG).show();
                    setReadonlyMode(false);
                    mBtSubmit.setEnabled(true);
                });
                break;
            case 3:
                runOnUiThread(() -> {
                    final String nok = getString(R.string.activity_informa_individualizador_tests_init_network_error);
                    Toasty.error(this, nok, Toast.LENGTH_LONG).show();
                    setReadonlyMode(false);
                    mBtSubmit.setEnabled(true);
                });
                break;
            case 4:
                runOnUiThread(() -> {
                    final String nok = getString(R.string.activity_informa_individualizador_readonly_mode);
                    Toasty.info(this, nok, Toast.LENGTH_LONG).show();
                    callActivityTeste(forceTesteReadonlyMode);
                });
                break;
            case 5:
                runOnUiThread(() -> {
                    final String warning = getString(R.string.activity_informa_individualizador_remote_delete_warning);
                    Toasty.info(this, warning, Toast.LENGTH_LONG).show();
                    setReadonlyMode(false);
                    mBtSubmit.setEnabled(true);
                });
                break;
            case 6:
                runOnUiThread(() -> {
                    final String nok = getString(R.string.activity_informa_individualizador_tests_constraint_violation_error);
                    Toasty.error(this, nok, Toast.LENGTH_LONG).show();
                    setReadonlyMode(false);
                    mBtSubmit.setEnabled(true);
                });
                break;
        }
    }

    /**
     * Compares trimmed, lower-cased texts. For example, the item " Lote A " matches "lote a", and
     * the field then shows the item's own " Lote A " text. Without a match the value is written
     * anyway, lower-cased and trimmed if the loop compared at least one non-empty item. Returns
     * false for an empty value or no match.
     */
    private boolean setAutoCompleteValue(AutoCompleteTextView spSelect, String value) {
        boolean result = false;
        if (!TextUtils.isEmpty(value)) {
            Adapter adapter = spSelect.getAdapter();
            if (adapter != null) {
                int adapterCount = adapter.getCount();
                for (int i = 0; i < adapterCount; i++) {
                    String current = adapter.getItem(i).toString();
                    if (!TextUtils.isEmpty(current)) {
                        current = current.trim().toLowerCase();
                        value = value.trim().toLowerCase();
                        if (current.equals(value)) {
                            result = true;
                            spSelect.setListSelection(i);
                            spSelect.setText(spSelect.getAdapter().getItem(i).toString());
                            break;
                        }
                    }
                }
            }

            if (!result) {
                spSelect.setText(value);
            }
        }
        return result;
    }

    /**
     * Returns an empty string rather than null, so submit's isEmpty check works when the field has
     * no text.
     */
    private String getTextFromAutoComplete(AutoCompleteTextView spSelect) {
        String result = "";
        Editable text = spSelect.getText();
        if (text != null) {
            try {
                result = text.toString();
            } catch (Exception e) {
                result = "";
            }
        }
        return result;
    }

    /**
     * Submit is re-enabled first for every exception, then the first matching type picks the
     * message. For constraint exceptions, code 2 adds a details dialog to the toast, code 1 shows
     * only a toast, and other codes show nothing more.
     */
    private void handleException(Exception e) {
        runOnUiThread(() -> mBtSubmit.setEnabled(true));

        if (e instanceof UserNotAllowedDuePendingTestOnProcessException) {
            runOnUiThread(() -> {
                showTestePauseDialog(((UserNotAllowedDuePendingTestOnProcessException) e).getTestRef());
            });
        } else if (e instanceof UserNotAllowedToUpdateTestException) {
            runOnUiThread(() -> {
                UserNotAllowedToUpdateTestException ex = (UserNotAllowedToUpdateTestException) e;
                final String warning = getString(R.string.activity_informa_individualizador_tests_updating_error);
                Toasty.warning(this, warning, Toast.LENGTH_LONG).show();
            });
        } else if (e instanceof TesteCustomNotFoundException) {
            runOnUiThread(() -> {
                final String nok = getString(R.string.activity_informa_individualizador_custom_tests_network_error);
                Toasty.error(this, nok, Toast.LENGTH_LONG).show();
            });
        } else if (e instanceof TesteRemoteCreateException) {
            runOnUiThread(() -> {
                final String nok = getString(R.string.activity_informa_individualizador_custom_tests_network_error);
                Toasty.error(this, nok, Toast.LENGTH_LONG).show();
            });
        } else if (e instanceof RESTTransferException) {
            QLog.e(ActivityIndividualizador.class, e);
            // A non-empty exception message is appended in parentheses, as "<sync error>
            // (timeout)".
            String warning = e.getMessage();
            runOnUiThread(() -> {
                String message = getString(R.string.activity_informa_individualizador_sync_error);
                if (!TextUtils.isEmpty(warning)) {
                    message = message + " (" + warning + ")";
                }
                Toasty.error(this, message, Toast.LENGTH_LONG).show();
            });
        } else if (e instanceof RESTOfflineException) {
            QLog.e(ActivityIndividualizador.class, e);
            runOnUiThread(() -> {
                final String nok = getString(R.string.activity_informa_individualizador_sync_offline_error);
                Toasty.error(this, nok, Toast.LENGTH_SHORT).show();
            });
        } else if (e instanceof TesteConstraintsException) {
            QLog.e(ActivityIndividualizador.class, e);
            int constraintResponseCode = ((TesteConstraintsException) e).getConstraint();
            if (constraintResponseCode == 2) {
                runOnUiThread(() -> {
                    final String violationMessage = getString(R.string.activity_informa_individualizador_tests_constraint_violation_error);
                    Toasty.error(this, LabelHelper.getLabel(violationMessage, mParamLinhaId), Toast.LENGTH_LONG).show();
                });
                runOnUiThread(() -> showTesteConstraintsException(((TesteConstraintsException) e).getResponse()));
            } else if (constraintResponseCode == 1) {
                runOnUiThread(() -> {
                    final String violationMessage = getString(R.string.activity_informa_individualizador_tests_constraint_pending_error);
                    Toasty.error(this, LabelHelper.getLabel(violationMessage, mParamLinhaId), Toast.LENGTH_LONG).show();
                });
            }
        } else {
            QLog.e(ActivityIndividualizador.class, e);
            runOnUiThread(() -> {
                final String nok = getString(R.string.activity_informa_individualizador_loading_error);
                Toasty.error(this, nok, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Offers to pause the test that is in progress. On yes, postTempoLogPause runs inside the
     * click listener on the UI thread; if it succeeds, submit runs again, and if it fails an error
     * dialog closes both dialogs. String.format puts the pending test id into the message.
     */
    private void showTestePauseDialog(TempoLogInProgressResult tempoLogInProgressResult) {
        String title = getString(R.string.activity_informa_individualizador_tests_simultaneos_constraint_title);
        String message = getString(R.string.activity_informa_individualizador_tests_simultaneos_constraint_message);
        message = LabelHelper.getLabel(message);
        MessageHelper.yesNoDialogMaterial(this, title,
                String.format(message, tempoLogInProgressResult.getTesteId()), (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (TempoLogHelper.postTempoLogPause(tempoLogInProgressResult.getTesteId(), false, null)) {
                            runOnUiThread(() -> {
                                submit();
                            });
                            dialog.dismiss();
                        } else {
                            MessageHelper.okDialog(this, title,
                                    LabelHelper.getLabel(getString(R.string.activity_informa_individualizador_tests_simultaneos_constraint_error_message)),
                                    false, (localDialog, localWhich) -> {
                                        localDialog.dismiss();
                                        dialog.dismiss();
                                    });
                        }
                    } else {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Builds a multi-line summary of the conflicting test: the code's message, its id, user,
     * individualizador, agregador, tags and timestamps, with "-" for any missing value. Tags are
     * joined with ", " and the trailing separator is cut, so ["a","b"] gives "a, b". Each
     * timestamp is cut at its first dot before ISO parsing.
     */
    private void showTesteConstraintsException(TesteConstraintsResult result) {
        User projectedUser = User.findById(true, User.class, result.teste.getUserId());
        String userId = projectedUser != null ? projectedUser.getNome() : "-";
        String tagId = "";
        if (!ListUtils.isEmpty(result.testeTags)) {
            for (String tagItem :
                    result.testeTags) {
                tagId += tagItem + ", ";
            }

            if (tagId.endsWith(", ")) {
                tagId = tagId.substring(0, tagId.length() - 2);
            }
        } else {
            tagId = "-";
        }

        String title =
                getString(R.string.activity_informa_individualizador_tests_constraints_message_title);

        String message = "";
        if (result.responseCode == 1) {
            message = getString(R.string.activity_informa_individualizador_tests_constraint_pending_error);
            message = LabelHelper.getLabel(message, mParamLinhaId);
        } else if (result.responseCode == 2) {
            message = getString(R.string.activity_informa_individualizador_tests_constraint_violation_error);
            message = LabelHelper.getLabel(message, mParamLinhaId);
        }
        message += "\n\n";
        message += getString(R.string.activity_informa_individualizador_tests_constraints_message_test_field);
        message += "\n";
        message += getString(R.string.activity_informa_individualizador_tests_constraints_message_id_field);
        message += " ";
        message += result.teste.getId() != null ? result.teste.getId() : "-";
        message += "\n";
        message += getString(R.string.activity_informa_individualizador_tests_constraints_message_user_field);
        message += " ";
        message += userId;
        message += "\n";
        // "#ind", "#agr" and "#tag" are label keys resolved for this line, so the field names
        // match the form's hints.
        String individualizador = LabelHelper.getLabel("#ind", mParamLinhaId);
        individualizador = individualizador + ": ";
        message += individualizador;
        message += " ";
        message += !TextUtils.isEmpty(result.teste.getIndividualizador()) ? result.teste.getIndividualizador() : "-";
        message += "\n";
        String agregador = LabelHelper.getLabel("#agr", mParamLinhaId);
        agregador = agregador + ": ";
        message += agregador;
        message += " ";
        message += !TextUtils.isEmpty(result.teste.getAgregador()) ? result.teste.getAgregador() : "-";
        message += "\n";
        String tag = LabelHelper.getLabel("#tag", mParamLinhaId);
        tag = tag + ": ";
        message += tag;
        message += " ";
        message += tagId;
        message += "\n";
        message += getString(R.string.activity_informa_individualizador_tests_constraints_message_createdat_field);
        message += " ";
        String createdAt = DateUtils.formatToLocaleDateTime(
                DateUtils.parseDateFromIsoDateTime(
                        !TextUtils.isEmpty(result.teste.getCreatedAt()) ?
                                result.teste.getCreatedAt().split("[.]")[0] : "-"));
        message += createdAt;
        message += "\n";
        message += getString(R.string.activity_informa_individualizador_tests_constraints_message_updatedat_field);
        message += " ";
        String updatedAt = DateUtils.formatToLocaleDateTime(
                DateUtils.parseDateFromIsoDateTime(
                        !TextUtils.isEmpty(result.teste.getUpdatedAt()) ?
                                result.teste.getUpdatedAt().split("[.]")[0] : "-"));
        message += updatedAt;
        message += "\n";
        MessageHelper.okDialog(this, title, message);
    }

    /**
     * Passes only the read-only flag. finish() removes this screen, so back from ActivityTeste
     * does not return to the form.
     */
    private void callActivityTeste(boolean readonly) {
        Intent intent = new Intent(this, ActivityTeste.class);
        intent.putExtra("teste.somente_leitura", readonly);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the progress dialog on the UI thread and waits for it through a future, then blocks
     * until the thumbnail fetch finishes and closes the dialog. The calling thread is held for the
     * whole download, which is why initTeste calls it inside runAsync. Failures are only logged.
     */
    private void downloadThumbs(int linha_id) {
        CompletableFuture<ProgressDialog> dialogFuture = new CompletableFuture<>();
        runOnUiThread(() -> {
            ProgressDialog dialog =
                    MessageHelper.progressDialog(this, getString(R.string.fragment_individualizador_downloading_thumb_message));
            MessageHelper.showDialog(this, dialog);
            dialogFuture.complete(dialog);
        });
        try {
            ProgressDialog progressDialog = dialogFuture.get();
            CompletableFuture.supplyAsync(() -> {
                boolean ok = RemoteTesteHelper.getItemTesteThumb(linha_id);
                progressDialog.dismiss();
                return ok;
            }).get();
        } catch (Exception e) {
            QLog.e(NetworkService.class, e);
        }
    }

    /**
     * Toggles both variants of each input plus the popups and tags, but not the submit button,
     * which callers set separately.
     */
    private void setReadonlyMode(boolean readonly) {
        mEtAgregador.setEnabled(!readonly);
        mEtAgregadorTextLayout.setEnabled(!readonly);
        mAutoCompleteAgregadorTextLayout.setEnabled(!readonly);
        mSpAgregador.setEnabled(!readonly);
        mEtIndividualizador.setEnabled(!readonly);
        mEtIndividualizadorTextLayout.setEnabled(!readonly);
        mAutoCompleteIndividualizadorTextLayout.setEnabled(!readonly);
        mSpIndividualizador.setEnabled(!readonly);
        mIvAgregadorPopup.setEnabled(!readonly);
        mIvIndividualizadorPopup.setEnabled(!readonly);
        tvTags.setEnabled(!readonly);
    }
}
