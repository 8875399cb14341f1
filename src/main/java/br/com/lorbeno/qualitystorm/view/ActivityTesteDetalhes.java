/*
 * Shows one TesteItem that arrives whole in the intent: a picture, the name, and the code and
 * description when they have text. The picture is the original photo, or else the thumbnail; the
 * image view is hidden when neither exists. Text fields without a value are hidden through
 * setOptionalText instead of showing empty.
 */
package br.com.lorbeno.qualitystorm.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;

/**
 * Details of a teste item: its reference picture, name, code and description. The extra
 * testeitem.local_id carries the TesteItem itself (Serializable).
 */
public class ActivityTesteDetalhes extends AppCompatActivity {

    /**
     * Despite the key's wording, the value under it must be the serialized TesteItem, not an id.
     */
    private static final String EXTRA_TESTE_ITEM = "testeitem.local_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_item_detalhes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LabelHelper.getLabel(R.string.activity_teste_detalhes_item_title));

        // Without an item there is nothing to show, so the screen closes before any view is
        // filled.
        TesteItem testeItem = (TesteItem) getIntent().getSerializableExtra(EXTRA_TESTE_ITEM);
        if (testeItem == null) {
            finish();
            return;
        }

        ImageView ivImagem = findViewById(R.id.iv_item_detalhes_imagem);
        Bitmap bitmap = testeItem.getBitmap(ItemTeste.FOTO_ORIGINAL);
        if (bitmap == null) {
            bitmap = testeItem.getBitmap(ItemTeste.FOTO_THUMB);
        }
        if (bitmap != null) {
            ivImagem.setImageBitmap(bitmap);
        } else {
            ivImagem.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tv_item_detalhes_nome)).setText(testeItem.getNome());
        setOptionalText(R.id.tv_item_detalhes_codigo, testeItem.getCodigo());
        String descricao = testeItem.getDescricao();
        // The literal text "null", in any letter case, is treated as absent. For example, "NULL"
        // hides the description too.
        setOptionalText(R.id.tv_item_detalhes_descricao, "null".equalsIgnoreCase(descricao) ? null : descricao);
    }

    /**
     * A null or empty text hides the view. Any other text is set as-is. Each view is handled once,
     * so a hidden view is never made visible again here.
     */
    private void setOptionalText(int viewId, String text) {
        TextView textView = findViewById(viewId);
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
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
