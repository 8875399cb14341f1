/*
 * Loads a Foto by local id, shows its bitmap and lets the user edit its observacao text. The
 * read-only flag, which defaults to true, disables the field and hides it when the remark is
 * empty. onPause writes a changed remark back with setSincronizar(true) and a user-triggered
 * update. A remark that was not changed is never written.
 */
package br.com.lorbeno.qualitystorm.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;

import java.util.Objects;

/**
 * One photo of a teste shown full screen with its remark. Unless read-only, the remark can be
 * edited and is saved (and marked for sync) when the screen is left.
 */
public class ActivityTesteFotoDetails extends AppCompatActivity {

    /**
     * Public so callers can put the photo's local id and the read-only flag in the intent they
     * build.
     */
    public static final String PARAM_FOTO_LOCAL_ID = "foto.local_id";
    public static final String PARAM_FOTO_READONLY = "foto.readonly";

    private Foto mFoto;
    private EditText etObservacao;
    private boolean mReadonly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_foto_detalhes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LabelHelper.getLabel(R.string.activity_teste_foto_detalhes_title));

        // A missing id becomes -1, and an unknown photo closes the screen at once.
        mFoto = Foto.findByLocalId(Foto.class, getIntent().getIntExtra(PARAM_FOTO_LOCAL_ID, -1));
        if (mFoto == null) {
            finish();
            return;
        }
        mReadonly = getIntent().getBooleanExtra(PARAM_FOTO_READONLY, true);

        ImageView ivFoto = findViewById(R.id.iv_foto_detalhes);
        Bitmap bitmap = mFoto.getBitmap();
        // Without a bitmap, the image view stays in place but empty.
        if (bitmap != null) {
            ivFoto.setImageBitmap(bitmap);
        }

        etObservacao = findViewById(R.id.et_foto_detalhes_observacao);
        etObservacao.setText(mFoto.getObservacao());
        etObservacao.setEnabled(!mReadonly);
        if (mReadonly && TextUtils.isEmpty(mFoto.getObservacao())) {
            etObservacao.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mFoto stays null when onCreate finished early. etObservacao was never looked up in that
        // case, so it must not be read.
        if (mFoto != null && !mReadonly) {
            String observacao = etObservacao.getText().toString();
            // A null stored remark is compared as "", so opening and leaving an empty field writes
            // nothing.
            String current = mFoto.getObservacao() != null ? mFoto.getObservacao() : "";
            if (!Objects.equals(observacao, current)) {
                mFoto.setObservacao(observacao);
                mFoto.setSincronizar(true);
                mFoto.update(TracedModel.Trigger.TRIGGERED_BY_USER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
