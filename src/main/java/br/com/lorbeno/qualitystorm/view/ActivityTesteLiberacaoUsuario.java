/*
 * Collects three things a release needs and returns them to the caller: the signature of a user
 * allowed to release, a chosen justification and a justification text. Each floating button
 * unchecks its checkbox and starts another activity for a result. onActivityResult stores the
 * returned value in a field, checks the matching box and calls checkForClose, which enables the
 * confirm button only when all three boxes are checked. Confirm finishes with RESULT_OK and the
 * three values as extras under the EXTRA_ keys, while back or up leaves RESULT_CANCELED. The three
 * fields are saved to and read back from the instance state bundle under the same keys.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacao;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

@SyncDisabled
public class ActivityTesteLiberacaoUsuario extends AppCompatActivity {

    /**
     * These keys are shared by the saved instance state and the result intent.
     * EXTRA_LIBERACAO_JUSTIFICATIVA is also the extra read from
     * ActivityTesteLiberacaoJustificativa's result.
     */
    public static final String EXTRA_LIBERACAO_JUSTIFICATIVA_ASSINATURA = "justificativa.assinatura";
    public static final String EXTRA_LIBERACAO_JUSTIFICATIVA_TEXTO = "justificativa.texto";
    public static final String EXTRA_LIBERACAO_JUSTIFICATIVA = "justificativa.item";

    private View parent_view;
    private ActionBar actionBar;
    private MaterialCheckBox ckUsuario;
    private MaterialCheckBox ckJustificativa;
    private MaterialCheckBox ckDefeito;
    private FloatingActionButton fbUsuario;
    private FloatingActionButton fbDefeito;
    private FloatingActionButton fbJustificativa;
    private FloatingActionButton fbConfirmar;

    /**
     * Set from the justification picker's result; its title becomes the subtitle of the text
     * prompt.
     */
    private JustificativaLiberacao mJustificativaLiberacao;
    private String mJustificativaTexto;
    /**
     * Stored only once the signing user is found to have release permission.
     */
    private TokenSignatureData mUserSignature;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_liberacao_autenticacao);
        // Restored checkboxes need the values stored with them.
        if (savedInstanceState != null) {
            mUserSignature = (TokenSignatureData) savedInstanceState.getSerializable(EXTRA_LIBERACAO_JUSTIFICATIVA_ASSINATURA);
            mJustificativaTexto = savedInstanceState.getString(EXTRA_LIBERACAO_JUSTIFICATIVA_TEXTO);
            mJustificativaLiberacao = (JustificativaLiberacao) savedInstanceState.getSerializable(EXTRA_LIBERACAO_JUSTIFICATIVA);
        }
        parent_view = findViewById(android.R.id.content);

        String transitionName = getString(R.string.activity_liberacao_auth_title);
        ViewCompat.setTransitionName(parent_view, transitionName);

        initToolbar();
        initComponent();
        AndroidUtils.systemBarLolipop(this);

        // Leaving without confirming reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // Sets the confirm button's enabled state from the checkboxes before any result arrives,
        // so confirm is enabled only if all three boxes are already checked.
        checkForClose();
    }

    public void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        String title = getString(R.string.activity_liberacao_auth_title);
        actionBar.setTitle(title);
    }

    public void initComponent() {
        ckUsuario = (MaterialCheckBox) findViewById(R.id.ck_liberar_usuario);
        ckDefeito = (MaterialCheckBox) findViewById(R.id.ck_liberar_defeito);
        ckJustificativa = (MaterialCheckBox) findViewById(R.id.ck_liberar_justificativa);

        fbUsuario = (FloatingActionButton) findViewById(R.id.fb_liberar_usuario);
        fbUsuario.setOnClickListener(view -> {
            callActivityAssinatura();
        });

        fbDefeito = (FloatingActionButton) findViewById(R.id.fb_liberar_defeito);
        fbDefeito.setOnClickListener(view -> {

            callActivityTesteLiberacaoJustificativa();

        });

        fbJustificativa = (FloatingActionButton) findViewById(R.id.fb_liberar_justificativa);
        fbJustificativa.setOnClickListener(view -> {
            callActivityTesteLiberacaoJustificativaTexto();

        });

        fbConfirmar = (FloatingActionButton) findViewById(R.id.fb_liberar_confirmar);
        // close can only be reached while checkForClose has left this button enabled.
        fbConfirmar.setOnClickListener(view -> {
            close();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same three values that close returns, so they survive the activity being
        // recreated.
        outState.putSerializable(EXTRA_LIBERACAO_JUSTIFICATIVA_ASSINATURA, mUserSignature);
        outState.putString(EXTRA_LIBERACAO_JUSTIFICATIVA_TEXTO, mJustificativaTexto);
        outState.putSerializable(EXTRA_LIBERACAO_JUSTIFICATIVA, mJustificativaLiberacao);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case accepts only RESULT_OK with its expected extra. A cancelled or empty result
        // leaves the field and its checkbox as they were, and the checkbox was already cleared
        // when that step was launched.
        switch (requestCode) {
            case ViewIds.ID_TESTE_LIBERACAO_JUSTIFICATIVA:
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra(EXTRA_LIBERACAO_JUSTIFICATIVA)) {
                        mJustificativaLiberacao = (JustificativaLiberacao) data.getSerializableExtra(EXTRA_LIBERACAO_JUSTIFICATIVA);
                        ckDefeito.setChecked(true);
                    }
                }
                break;
            case ViewIds.ID_TESTE_LIBERACAO_JUSTIFICATIVA_TEXTO:
                if (resultCode == RESULT_OK) {
                    // ActivityObservacao returns the typed text under observacao.texto.
                    if (data.hasExtra("observacao.texto")) {
                        mJustificativaTexto = data.getStringExtra("observacao.texto");
                        ckJustificativa.setChecked(true);
                    }
                }
                break;
            case ViewIds.ID_ASSINATURA:
                if (resultCode == RESULT_OK) {
                    // The signature screen returns a TokenSignatureData under result_data, and
                    // onActivityResultAssinatura checks its user.
                    if (data.hasExtra("result_data")) {
                        TokenSignatureData eventData = (TokenSignatureData) data.getSerializableExtra("result_data");

                        onActivityResultAssinatura(eventData);
                    }
                }
                break;
        }
        // Runs after every result, including cancelled ones, so a step that was restarted and then
        // cancelled keeps confirm disabled.
        checkForClose();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * There are three outcomes. A user with release permission is accepted with a success toast, a
     * user without it gets a permission dialog, and a null user gets a general error dialog. Only
     * the accepted case stores the signature and checks ckUsuario; the other two leave the box
     * unchecked, as callActivityAssinatura left it.
     */
    private void onActivityResultAssinatura(TokenSignatureData eventData) {
        User user = eventData.getUser();
        boolean isOk = false;
        if (user != null) {
            if (user.hasLiberarPermission()) {
                isOk = true;
                // runOnUiThread runs the block at once when called on the main thread, as it is
                // from onActivityResult.
                runOnUiThread(() -> {
                    String message = getString(R.string.activity_liberacao_auth_success_message);
                    Toasty.success(ActivityTesteLiberacaoUsuario.this, message, Toast.LENGTH_LONG).show();
                });
            } else {
                runOnUiThread(() -> {
                    String title = getString(R.string.activity_liberacao_auth_title);
                    String message = getString(R.string.activity_liberacao_auth_badpermission_message);
                    MessageHelper.okDialog(ActivityTesteLiberacaoUsuario.this, title, message);
                });
            }
        } else {
            runOnUiThread(() -> {
                String title = getString(R.string.activity_liberacao_auth_title);
                String message = getString(R.string.activity_liberacao_auth_generalerror_message);
                MessageHelper.okDialog(ActivityTesteLiberacaoUsuario.this, title, message);
            });
        }
        if (isOk) {
            mUserSignature = eventData;
            ckUsuario.setChecked(true);
        }
    }

    private void callActivityAssinatura() {
        // Unchecked first, so that if signing fails or is cancelled this step counts as not done
        // and confirm stays disabled.
        ckUsuario.setChecked(false);
        Intent m = new Intent(ActivityTesteLiberacaoUsuario.this, ActivityAssinatura.class);
        m.putExtra("prompt_mode", 0);
        startActivityForResult(m, ViewIds.ID_ASSINATURA);
    }

    private void callActivityTesteLiberacaoJustificativa() {
        // Cleared before launching, so only a fresh OK result from the picker checks it again.
        ckDefeito.setChecked(false);
        Intent m = new Intent(ActivityTesteLiberacaoUsuario.this, ActivityTesteLiberacaoJustificativa.class);
        startActivityForResult(m, ViewIds.ID_TESTE_LIBERACAO_JUSTIFICATIVA);
    }

    private void callActivityTesteLiberacaoJustificativaTexto() {
        ckJustificativa.setChecked(false);
        String titulo = getString(R.string.activity_liberacao_justificativa_texto_title);
        String hint = getString(R.string.activity_liberacao_justificativa_texto_layout_hint_justificativa);
        Intent m = new Intent(ActivityTesteLiberacaoUsuario.this, ActivityObservacao.class);
        m.putExtra("observacao.titulo", titulo);
        m.putExtra("observacao.texto.hint", hint);
        // The subtitle is added only after a justification has been picked; otherwise the text
        // screen opens without one.
        if (mJustificativaLiberacao != null) {
            m.putExtra("observacao.subtitulo", mJustificativaLiberacao.getTitle());
        }
        startActivityForResult(m, ViewIds.ID_TESTE_LIBERACAO_JUSTIFICATIVA_TEXTO);
    }


    private void checkForClose() {
        // All three must be checked. For example, a signature and a justification with no text
        // still leave the button disabled.
        boolean toggle = ckJustificativa.isChecked() && ckDefeito.isChecked() && ckUsuario.isChecked();
        fbConfirmar.setEnabled(toggle);
    }

    private void close() {
        Intent data = new Intent();
        // The values come from the fields, which the three results filled before confirm could be
        // enabled.
        data.putExtra(EXTRA_LIBERACAO_JUSTIFICATIVA_ASSINATURA, mUserSignature);
        data.putExtra(EXTRA_LIBERACAO_JUSTIFICATIVA_TEXTO, mJustificativaTexto);
        data.putExtra(EXTRA_LIBERACAO_JUSTIFICATIVA, mJustificativaLiberacao);
        setResult(RESULT_OK, data);
        finish();
    }

}
