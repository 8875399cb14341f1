/*
 * Hosts a list fragment for choosing MotivoReprovacao entries and returns the choices to the
 * caller as an activity result. onCreate must run initComponent and initFragment before
 * parseIntent, because parseIntent writes to the button views and to the fragment. The intent's
 * selections are written into the persisted selecionado and bloqueado flags, which
 * findBySelecionado later reads to build the header text. An optional free text comes back from
 * ActivityObservacao. The reject button packs the fragment's maps, that text and the pass-through
 * user data into a RESULT_OK intent, then clears the flags again.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.fragments.TesteMotivoReprovacaoListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.listeners.OnBackPressedFragmentListener;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

@SyncDisabled
public class ActivityTesteMotivoReprovacao extends AppCompatActivity {

  /**
   * Extra keys shared by caller and result; the hash, text, remarks hash and user data keys are
   * read on entry and written back in informaReprovacao.
   */
  public static final String EXTRA_MOTIVO_REPROVACAO_HASH = "motivoreprovacao.hash";
  public static final String EXTRA_MOTIVO_REPROVACAO_TEXTO = "motivoreprovacao.observacao";
  public static final String EXTRA_MOTIVO_REPROVACAO_LIST_LOCKED = "motivoreprovacao.lista.blocked";
  public static final String EXTRA_MOTIVO_REPROVACAO_LIST_EMPTY_ENABLED = "motivoreprovacao.lista.allowEmptyList";
  public static final String EXTRA_MOTIVO_REPROVACAO_TEXTO_ENABLED = "motivoreprovacao.observacao.enabled";
  public static final String EXTRA_MOTIVO_REPROVACAO_REMARKS_ENABLED = "motivoreprovacao.remarks.enabled";
  public static final String EXTRA_MOTIVO_REPROVACAO_REMARKS_CHECKING_REQUIRED = "motivoreprovacao.remarks.checking";
  public static final String EXTRA_MOTIVO_REPROVACAO_REMARKS_HASH = "motivoreprovacao.remarks.hash";
  public static final String EXTRA_MOTIVO_REPROVACAO_USERDATA = "motivoreprovacao.userdata";
  private Toolbar toolbar;
  private Toolbar searchToolbar;
  private AppBarLayout appBarLayout;
  /**
   * Chooses which menu onCreateOptionsMenu inflates and which toolbar is the action bar.
   */
  private boolean isSearch = false;
  /**
   * Null or empty means no free text; informaReprovacao omits it from the result in that case.
   */
  private String mMotivoReprovacaoTexto = null;
  private boolean mIsMotivoReprovacaoTextoEnabled = true;
  private boolean mIsUserListBlocked = false;
  /**
   * Still false when initComponent runs, so the reject button starts hidden until parseIntent sets
   * the real value.
   */
  private boolean mIsMotivoReprovacaoEmptyListEnabled = false;
  private boolean mIsRemarksEnabled = true;
  private boolean mIsRemarksCheckingRequired = false;
  /**
   * Read from the intent and echoed back in the result without being read here.
   */
  private Serializable mUserData = null;
  private TesteMotivoReprovacaoListFragment fMotivos;
  private FloatingActionButton mFabReprovacao;
  private FloatingActionButton mFabInformaMotivo;
  private TextView mDescricao;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_teste_motivo_reprovacao);
    initComponent();
    prepareActionBar(toolbar);
    initFragment();
    // Clearing must come before parseIntent, which marks the intent's motives as selected; in the
    // other order the incoming selection would be wiped.
    MotivoReprovacao.clearBySelecionadoOrBloqueado();
    parseIntent(getIntent());
    setTitle(LabelHelper.getLabel(R.string.activity_informa_motivo_title));
    AndroidUtils.systemBarLolipop(this);

    // set output
    setResult(RESULT_CANCELED);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds the header from the stored selection each time the screen returns, e.g. after
    // ActivityObservacao closes.
    updateSelectedMotivoReprovacao();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // In search mode the menu carries the SearchView; otherwise it carries only the search icon
    // that starts search mode.
    getMenuInflater().inflate(isSearch ? R.menu.menu_searchview : R.menu.menu_search, menu);
    if (isSearch) {
      MenuItem searchItem = menu.findItem(R.id.menuitem_search);
      final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
      searchView.setIconified(false);
      searchView.setQueryHint("Search...");
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
          // Filters the fragment's adapter on every keystroke, so no submit is needed.
          fMotivos.getAdapter().getFilter().filter(newText);
          return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
          return false;
        }
      });
      // Closing the SearchView puts the normal toolbar back.
      searchView.setOnCloseListener(() -> {
        closeSearch();
        return true;
      });
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menuitem_search:
        // The flag has to be set before supportInvalidateOptionsMenu so the rebuilt menu is the
        // SearchView one.
        isSearch = true;
        searchToolbar.setVisibility(View.VISIBLE);
        prepareActionBar(searchToolbar);
        supportInvalidateOptionsMenu();
        return true;

      case android.R.id.home:
        onBackPressed();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the free-text request is handled. A cancel keeps the previous text, while OK with no
    // data clears it.
    if (requestCode == ViewIds.ID_TESTE_MOTIVO_REPROVACAO_TEXTO) {
      if (resultCode == RESULT_OK) {
        if (data != null) {
          onActivityResultMotivoReprovacaoTexto(data);
        } else {
          mMotivoReprovacaoTexto = null;
        }
      }
    }
  }

  private void onActivityResultMotivoReprovacaoTexto(Intent data) {
    // A missing extra leaves the previous text unchanged; a present one is stored trimmed.
    if (data.hasExtra("observacao.texto")) {
      mMotivoReprovacaoTexto = data.getStringExtra("observacao.texto").trim();
    }
  }

  @Override
  public void onBackPressed() {
    // Every fragment that implements the listener is asked, since &= does not short-circuit; a
    // single false stops finish. With no such fragments the activity finishes.
    boolean doFinish = true;
    List<Fragment> list = getSupportFragmentManager().getFragments();
    if (!ListUtils.isEmpty(list)) {
      for (Fragment fragment : list) {
        if (fragment instanceof OnBackPressedFragmentListener) {
          doFinish &= ((OnBackPressedFragmentListener) fragment).onBackPressed();
        }
      }
    }
    if (doFinish) {
      finish();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Floating Buttons
    mFabInformaMotivo.setVisibility(mIsMotivoReprovacaoTextoEnabled ? View.VISIBLE : View.GONE);
  }

  private void initFragment() {
    fMotivos = new TesteMotivoReprovacaoListFragment();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.frame_content, fMotivos);
    // The list fragment goes on the back stack under its class name.
    ft.addToBackStack(TesteMotivoReprovacaoListFragment.class.getName());
    ft.commit();
  }

  private void initComponent() {
    toolbar = (Toolbar) findViewById(R.id.toolbar_viewpager);
    appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
    searchToolbar = (Toolbar) findViewById(R.id.toolbar_search);
    mFabReprovacao = (FloatingActionButton) findViewById(R.id.fb_reprovar);
    // Hidden at this point because the flag still holds its default; parseIntent applies it again.
    mFabReprovacao.setVisibility(mIsMotivoReprovacaoEmptyListEnabled ? View.VISIBLE : View.GONE);
    mFabReprovacao.setOnClickListener(v -> {
      informaReprovacao();
    });

    mFabInformaMotivo = (FloatingActionButton) findViewById(R.id.fb_informa_motivo);
    mFabInformaMotivo.setVisibility(View.GONE);
    // Opens ActivityObservacao with the selected names as subtitle and the current text prefilled.
    // Request code 15 routes the answer to onActivityResult.
    mFabInformaMotivo.setOnClickListener(v -> {
      String titulo = getString(R.string.activity_informa_motivo_title);
      String subTitulo = getMotivoReprovacaoAsText();
      String mOberservacaoHint = getString(R.string.activity_informa_motivo_texto_layout_hint_motivo);
      Intent i = new Intent(ActivityTesteMotivoReprovacao.this, ActivityObservacao.class);
      i.putExtra("observacao.titulo", titulo);
      i.putExtra("observacao.subtitulo", subTitulo);
      i.putExtra("observacao.texto", mMotivoReprovacaoTexto);
      i.putExtra("observacao.texto.hint", mOberservacaoHint);
      startActivityForResult(i, ViewIds.ID_TESTE_MOTIVO_REPROVACAO_TEXTO);
    });
    mDescricao = (TextView) findViewById(R.id.tv_titulo);
  }

  /**
   * Used for both the normal and the search toolbar; each switch rebinds the up button.
   */
  private void prepareActionBar(Toolbar toolbar) {
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
  }

  private void parseIntent(Intent i) {
    // The text button is shown when the extra is absent.
    mIsMotivoReprovacaoTextoEnabled = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_TEXTO_ENABLED) ? i.getBooleanExtra(EXTRA_MOTIVO_REPROVACAO_TEXTO_ENABLED, true) : true;
    // When the extra is absent the empty-list button is shown; when present its value is used.
    mIsMotivoReprovacaoEmptyListEnabled = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_LIST_EMPTY_ENABLED) ? i.getBooleanExtra(EXTRA_MOTIVO_REPROVACAO_LIST_EMPTY_ENABLED, false) : true;
    mFabReprovacao.setVisibility(mIsMotivoReprovacaoEmptyListEnabled ? View.VISIBLE : View.GONE);
    // List locking, remarks and remarks checking all default to false when their extras are
    // absent.
    mIsUserListBlocked = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_LIST_LOCKED) ? i.getBooleanExtra(EXTRA_MOTIVO_REPROVACAO_LIST_LOCKED, false) : false;
    mIsRemarksEnabled = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_ENABLED) ? i.getBooleanExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_ENABLED, false) : false;
    mIsRemarksCheckingRequired = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_CHECKING_REQUIRED) ? i.getBooleanExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_CHECKING_REQUIRED, false) : false;
    // set ListMotRepr params
    fMotivos.setUserListBlocked(mIsUserListBlocked);
    mMotivoReprovacaoTexto = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_TEXTO) ? i.getStringExtra(EXTRA_MOTIVO_REPROVACAO_TEXTO) : null;
    mUserData = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_USERDATA) ? (Serializable) i.getSerializableExtra(EXTRA_MOTIVO_REPROVACAO_USERDATA) : null;
    // Motivo de reprovacao selecionados.
    HashMap<MotivoReprovacao, List<Causa>> hashMotivoReprovacaoAndCausaSelected = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_HASH) ? (HashMap<MotivoReprovacao, List<Causa>>) i.getSerializableExtra(EXTRA_MOTIVO_REPROVACAO_HASH) : null;
    HashMap<MotivoReprovacao, String> hashRemarks = i.hasExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_HASH) ? (HashMap<MotivoReprovacao, String>) i.getSerializableExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_HASH) : null;
    if (hashMotivoReprovacaoAndCausaSelected != null) {
      fMotivos.setHashMotivoReprovacaoAndCausaSelected(hashMotivoReprovacaoAndCausaSelected);
      // Select intent motivos reprovados
      for (MotivoReprovacao motivo : hashMotivoReprovacaoAndCausaSelected.keySet()) {
        motivo.setSelecionado(true);
        if (mIsUserListBlocked) {
          motivo.setBloqueado(true);// bloqueado para usuario.
        }
        motivo.updateOnlyData();
      }
    }
    if (hashRemarks != null) {
      fMotivos.setHashRemarks(hashRemarks);
    }
    fMotivos.setRemarksEnabled(mIsRemarksEnabled);

  }

  /**
   * Leaves the reject button alone when the empty-list flag is on, so it stays visible. Leaves the
   * text button alone when text is disabled, so it stays gone.
   */
  public void setFloatButtonsVisibility(int visibility) {
    if (!mIsMotivoReprovacaoEmptyListEnabled) {
      mFabReprovacao.setVisibility(visibility);
    }
    if (mIsMotivoReprovacaoTextoEnabled) {
      mFabInformaMotivo.setVisibility(visibility);
    }
  }

  private void closeSearch() {
    // Guard makes a repeated close a no-op.
    if (isSearch) {
      isSearch = false;
      prepareActionBar(toolbar);
      searchToolbar.setVisibility(View.GONE);
      supportInvalidateOptionsMenu();
    }
  }

  private void informaReprovacao() {
    // Null maps from the fragment are left out of the result rather than sent as empty.
    HashMap<MotivoReprovacao, List<Causa>> hashMotivoReprovacaoAndCausaSelected = fMotivos.getHashMotivoReprovacaoAndCausaSelected();
    HashMap<MotivoReprovacao, String> hashRemarks = fMotivos.getHashRemarks();
    Intent intent = new Intent();
    if (hashMotivoReprovacaoAndCausaSelected != null) {
      intent.putExtra(EXTRA_MOTIVO_REPROVACAO_HASH, hashMotivoReprovacaoAndCausaSelected);
    }
    if (hashRemarks != null) {
      intent.putExtra(EXTRA_MOTIVO_REPROVACAO_REMARKS_HASH, hashRemarks);
    }
    if (!TextUtils.isEmpty(mMotivoReprovacaoTexto)) {
      intent.putExtra(EXTRA_MOTIVO_REPROVACAO_TEXTO, mMotivoReprovacaoTexto);
    }
    if (mUserData != null) {
      intent.putExtra(EXTRA_MOTIVO_REPROVACAO_USERDATA, mUserData);
    }
    // get result
    boolean doSetResult = mIsRemarksCheckingRequired
        ? fMotivos.checkDefectWithRemarksRequired()
        : true;
    if (doSetResult) {
      setResult(RESULT_OK, intent);
      finish();
      // finish does not end this method, so the flags are still cleared and the next opening
      // starts with no stale selection.
      MotivoReprovacao.clearBySelecionadoOrBloqueado();
    } else {
      String msg = getString(R.string.fragment_motivo_reprovacao_remarks_required_text);
      Toasty
          .error(AppBase.getInstance(), msg, Toast.LENGTH_LONG)
          .show();
    }
  }

  public void updateSelectedMotivoReprovacao() {
    String text = getMotivoReprovacaoAsText();
    // An empty selection hides the header instead of showing a blank line.
    if (!text.isEmpty()) {
      // set text
      mDescricao.setText(text);
      // set visibility
      mDescricao.setVisibility(View.VISIBLE);
    } else {
      // set visibility
      mDescricao.setVisibility(View.GONE);
    }
  }

  public String getMotivoReprovacaoAsText() {
    StringBuilder sb = new StringBuilder();
    List<MotivoReprovacao> selectedMotivoList = MotivoReprovacao.findBySelecionado();
    // join the names of the selected motivos.
    for (MotivoReprovacao item : selectedMotivoList) {
      // Names ["A", "B"] build "A, B, ", and the trailing separator is then cut to give "A, B".
      sb.append(item.getNome()).append(", ");
    }
    String selectedMotivos = sb.toString();
    if (selectedMotivos.endsWith(", ")) {
      selectedMotivos = selectedMotivos.substring(0, selectedMotivos.length() - 2);
    }
    // Appends "..." to any join over 160 characters without shortening it, so a 170-character join
    // returns 173 characters.
    return selectedMotivos.length() > 160 ? selectedMotivos + "..." : selectedMotivos;
  }

}
