/*
 * Resolves one TesteItem from its local id and shows its comments through a
 * TesteComentariosListFragment. While the screen is writable, it appends the typed text as a new
 * Comentario for that item. onCreate must bind the item to the fragment before the title is read
 * or addComentario can run. Each insert clears the field, reloads the fragment's list and sets the
 * activity result, so leaving the screen reports the change.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Comentario;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.view.fragments.TesteComentariosListFragment;

/**
 * Comments of one teste item: the list, plus a field to add a comment unless read-only. Extras:
 * testeitem.local_id, testeitem.readonly and testeitem.item_position; once a comment was added it
 * returns RESULT_OK with testeitem.item_position, so the caller refreshes that row.
 */
public class ActivityTesteComentarios extends AppCompatActivity {

    private static final String EXTRA_LOCAL_ID = "testeitem.local_id";
    private static final String EXTRA_READONLY = "testeitem.readonly";
    private static final String EXTRA_ITEM_POSITION = "testeitem.item_position";
    /**
     * Fragment tag used to find the list fragment that the fragment manager restores after the
     * activity is recreated.
     */
    private static final String TAG_LIST = "comentarios";

    private TesteItem mTesteItem;
    private TesteComentariosListFragment mListFragment;
    private EditText etComentario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_comentarios_lista);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // A missing extra becomes -1. When no item is found, the screen closes before any view is
        // touched.
        mTesteItem = TesteItem.findByLocalId(TesteItem.class, intent.getIntExtra(EXTRA_LOCAL_ID, -1));
        if (mTesteItem == null) {
            finish();
            return;
        }
        // Defaults to true, so a caller that omits the extra gets a view-only screen with the
        // input row hidden.
        boolean readonly = intent.getBooleanExtra(EXTRA_READONLY, true);

        // After a rotation the old fragment is restored under TAG_LIST. Reusing it avoids stacking
        // a second list, but it is still handed the item loaded in this onCreate.
        mListFragment = (TesteComentariosListFragment) getSupportFragmentManager().findFragmentByTag(TAG_LIST);
        if (mListFragment == null) {
            mListFragment = new TesteComentariosListFragment();
            mListFragment.setTesteItem(mTesteItem);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_comentarios_lista, mListFragment, TAG_LIST)
                    .commit();
        } else {
            mListFragment.setTesteItem(mTesteItem);
        }
        // The title comes from the fragment, so it can only be read once setTesteItem has run in
        // either branch.
        setTitle(mListFragment.getTitle());

        etComentario = findViewById(R.id.et_comentario_novo);
        findViewById(R.id.ll_comentario_novo).setVisibility(readonly ? View.GONE : View.VISIBLE);
        findViewById(R.id.bt_comentario_enviar).setOnClickListener(v -> addComentario());
    }

    private void addComentario() {
        // Surrounding spaces are dropped, so text made only of whitespace counts as empty and adds
        // nothing.
        String texto = etComentario.getText().toString().trim();
        if (TextUtils.isEmpty(texto)) {
            return;
        }
        User user = UserSession.getLoggedUser();
        Comentario comentario = new Comentario();
        comentario.setComentario(texto);
        comentario.setTesteItemLocalId(mTesteItem.getLocalId());
        // With no logged-in user, the comment is still stored, just without user id or name.
        if (user != null) {
            comentario.setUserId(user.getId());
            comentario.setUsuario(user.getNome());
        }
        comentario.insert();

        // The field is emptied and the list reloaded right after the insert, so the new comment
        // appears at once.
        etComentario.setText("");
        mListFragment.updateDataset();

        // Set again on every added comment and left at RESULT_OK. The position is echoed back
        // unchanged, or -1 when the caller sent none.
        Intent data = new Intent();
        data.putExtra(EXTRA_ITEM_POSITION, getIntent().getIntExtra(EXTRA_ITEM_POSITION, -1));
        setResult(RESULT_OK, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back, so the result set by addComentario reaches the caller.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
