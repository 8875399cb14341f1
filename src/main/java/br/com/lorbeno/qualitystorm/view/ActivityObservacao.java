/*
 * Title, subtitle and hint are read from the intent on every creation. The initial text is applied
 * only on the first creation, so text typed before a recreation is not overwritten. The edited
 * text goes back to the caller only through save.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Edits a free text. Extras in: observacao.titulo (screen title), observacao.subtitulo (shown
 * above the field when given), observacao.texto (initial text) and observacao.texto.hint. Saving
 * returns RESULT_OK with the text in observacao.texto; leaving otherwise returns RESULT_CANCELED.
 */
public class ActivityObservacao extends AppCompatActivity {

    private static final String EXTRA_TITULO = "observacao.titulo";
    private static final String EXTRA_SUBTITULO = "observacao.subtitulo";
    private static final String EXTRA_TEXTO = "observacao.texto";
    private static final String EXTRA_TEXTO_HINT = "observacao.texto.hint";

    private EditText etTexto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observacao_texto);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvSubtitulo = findViewById(R.id.tv_observacao_subtitulo);
        TextInputLayout tilTexto = findViewById(R.id.til_observacao_texto);
        etTexto = findViewById(R.id.et_observacao_texto);

        Intent intent = getIntent();
        String titulo = intent.getStringExtra(EXTRA_TITULO);
        // A missing or empty title keeps the activity's default title.
        if (!TextUtils.isEmpty(titulo)) {
            setTitle(titulo);
        }
        String subtitulo = intent.getStringExtra(EXTRA_SUBTITULO);
        if (!TextUtils.isEmpty(subtitulo)) {
            tvSubtitulo.setText(subtitulo);
            tvSubtitulo.setVisibility(View.VISIBLE);
        } else {
            // When there is no subtitle it is GONE, so it takes no space above the field.
            tvSubtitulo.setVisibility(View.GONE);
        }
        tilTexto.setHint(intent.getStringExtra(EXTRA_TEXTO_HINT));
        if (savedInstanceState == null) {
            String texto = intent.getStringExtra(EXTRA_TEXTO);
            if (texto != null) {
                etTexto.setText(texto);
                // The cursor is placed after the existing text, so typing appends to it.
                etTexto.setSelection(texto.length());
            }
        }

        findViewById(R.id.bt_observacao_salvar).setOnClickListener(v -> save());
    }

    private void save() {
        Intent data = new Intent();
        // The text is returned as typed, possibly empty. No trimming or validation is done here.
        data.putExtra(EXTRA_TEXTO, etTexto.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it leaves the screen the same way as the back
            // button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
