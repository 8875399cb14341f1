/*
 * Lists the release justifications for the current test's line, filtered by the search text, and
 * returns the one the user picks. getData asks the line for matching entries and passes the last
 * entry's name to setSearchOffset. onListItemClick puts the chosen item into the result intent
 * under the key "justificativa.item" and finishes the activity with RESULT_OK.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.JustificativaLiberacao;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;

import java.util.List;

public class TesteLiberacaoJustificativaListFragment extends SimpleListFragment<JustificativaLiberacao, ORMEntitySingleViewHolder> {
    @Override
    protected List<JustificativaLiberacao> getData(Object input, Object whereAttr) {
        // Null input is passed on as null text.
        String text = null;
        if (input != null) {
            text = input.toString();
        }
        List<JustificativaLiberacao> list = UserSession.getTesteHelper().getTeste().linha().getJustificativaLiberacaos(text);
        // An empty result leaves the search offset unchanged.
        if (!list.isEmpty()) {
            JustificativaLiberacao item = list.get(list.size() - 1);
            if (item != null) {
                setSearchOffset(item.getNome());
            }
        }
        return list;
    }

    @Override
    protected long count() {
        // Counts every JustificativaLiberacao row, whatever the line or search text.
        return JustificativaLiberacao.count(JustificativaLiberacao.class);
    }

    @Override
    public Class getHolderClassModel() {
        return ORMEntitySingleViewHolder.class;
    }

    @Override
    protected void onListItemClick(View view, Object value, int position) {
        JustificativaLiberacao item = (JustificativaLiberacao) value;

        Intent intent = new Intent();
        // The caller reads the choice back under this key.
        intent.putExtra("justificativa.item", item);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_single;
    }


    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_informa_justificativa_title);
    }
}
