/*
 * Lists the comments of one TesteItem in a read-only list. setTesteItem must be called before the
 * list loads, since getData and count read it. The text and offset filters are ignored, so every
 * comment is always returned, and clicks do nothing.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ComentarioViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.Comentario;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;

import java.util.List;

public class TesteComentariosListFragment extends SimpleListFragment<Comentario, ORMEntitySingleViewHolder> {

    private TesteItem mTesteItem;

    public void setTesteItem(TesteItem testeItem) {
        mTesteItem = testeItem;
    }

    @Override
    protected List<Comentario> getData(Object textFilter, Object offSetFilter) {
        // Ignores both filter arguments and returns the whole comment list each time.
        return mTesteItem.getComentarios();
    }

    @Override
    protected long count() {
        return mTesteItem.comentarioCount();
    }

    @Override
    public Class getHolderClassModel() {
        // Rows are bound by ComentarioViewHolder, even though the generic type names
        // ORMEntitySingleViewHolder.
        return ComentarioViewHolder.class;
    }

    @Override
    protected void onListItemClick(View view, Object item, int action) {
        //Nenhum click
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_comentarios_title);
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_single;
    }

}
