/*
 * Renders a test item whose answer is chosen from a dynamic list. A text view shows the stored
 * result, the search button starts ActivityListaDinamicaSearch for the item's list, and the clear
 * button resets the validator and redraws. The row has no editable value of its own: getValue
 * returns null, and setValue ignores its argument and only re-renders from the stored result. The
 * search is launched with startActivityForResult on the fragment's activity, so the picked entry
 * is delivered to that activity rather than to this holder.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.FormulaHelper;
import br.com.lorbeno.qualitystorm.view.ActivityListaDinamicaSearch;

import java.io.Serializable;
import java.util.Optional;

public class TesteItemViewHolderUserOptionListaDinamica extends TesteItemViewHolderUserOption {

    public TextView tvListaItemText;
    public ImageView ivBtSearch, ivBtClear;

    public TesteItemViewHolderUserOptionListaDinamica(Fragment fragment, @NonNull TesteItemViewHolder testeItemViewHolder, View view) {
        super(fragment, testeItemViewHolder, view);
        tvListaItemText = view.findViewById(R.id.it_listaitem_text);
        ivBtSearch = view.findViewById(R.id.it_listaitem_search);
        ivBtClear = view.findViewById(R.id.it_btclear);
        initComponents();
    }

    @Override
    public int getInputType() {
        return -1;
    }

    @Override
    protected Object getValue() {
        return null;
    }

    /**
     * Only the two buttons change their enabled state; the text view just switches between the
     * grey read-only background and the rounded edit drawable.
     */
    @Override
    public void setReadonly(boolean readonly) {
        ivBtSearch.setEnabled(!readonly);
        ivBtClear.setEnabled(!readonly);

        if (readonly) {
            tvListaItemText.setBackgroundColor(itemView.getResources().getColor(R.color.grey_200));
        } else {
            tvListaItemText.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_edittext));
        }
    }

    @Override
    protected void initComponents() {
        ivBtSearch.setOnClickListener(view -> {
            callListaDinamicaActivity();
        });

        ivBtClear.setOnClickListener(view -> {
            // updateUI is posted after the reset so the text view is redrawn from whatever result
            // remains once the click has been handled.
            getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            view.post(() -> {
                updateUI();
            });
        });

        updateUI();
    }

    @Override
    public void setValue(Object value) {
        // The argument is not read; the row is redrawn from the stored result and the toast
        // message is shown, both on the UI thread.
        getView().post(() -> {
            try {
                updateUI();
                showToastyMessage();
            } catch (Exception e) {
                QLog.e(TesteItemViewHolderUserOptionDate.class, e);
            }
        });
    }

    private void callListaDinamicaActivity() {
        TipoResultado tipoResultado = super.getTipoResultado();
        // Does nothing when the item has no result type or when that type has no dynamic list.
        if (tipoResultado == null) {
            return;
        }

        ListaDinamica listaDinamica = tipoResultado.listaDinamica();
        if (listaDinamica == null) {
            return;
        }

        Intent i = new Intent(getFragment().getActivity(), ActivityListaDinamicaSearch.class);
        i.putExtra("listaDinamica.id", listaDinamica.getId());
        i.putExtra("selection.mode", 0);
        // The whole test item travels with the intent, so at runtime it must be Serializable or
        // the cast throws ClassCastException.
        i.putExtra("listaDinamica.userData", (Serializable) getTesteItemViewHolder().getTesteItem());

        TipoResultado.ListaDinamicaConfig tipoResultadoListaDinamicaConfig = tipoResultado.listaDinamicaConfig();
        // A filter is sent only when field, conditional and value are all non-empty; otherwise the
        // search opens without one.
        if (tipoResultadoListaDinamicaConfig != null &&
                !TextUtils.isEmpty(tipoResultadoListaDinamicaConfig.getFilterField()) &&
                !TextUtils.isEmpty(tipoResultadoListaDinamicaConfig.getFilterConditional()) &&
                !TextUtils.isEmpty(tipoResultadoListaDinamicaConfig.getFilterValue())) {
            String filterValue = tipoResultadoListaDinamicaConfig.getFilterValue();
            // With a positive filter-formula flag, the filter value is treated as an expression
            // and computed against the item. A null result becomes an empty query, and a failed
            // computation is logged while the raw filter value is kept.
            if (tipoResultadoListaDinamicaConfig.getFilterFormula() > 0) {
                TesteItem testeItem = getTesteItemViewHolder().getTesteItem();
                if (testeItem != null) {
                    FormulaHelper formulaHelper = testeItem.getValidationFormula();
                    if (formulaHelper != null) {
                        try {
                            Object formulaFilterVal = formulaHelper.compute(testeItem, filterValue);
                            if (formulaFilterVal != null) {
                                filterValue = formulaFilterVal.toString();
                            } else {
                                filterValue = "";
                            }
                        } catch (Exception e) {
                            QLog.e(TesteItemViewHolderUserOptionListaDinamica.class, e);
                        }
                    }
                }
            }
            i.putExtra("listaDinamica.filterField", tipoResultadoListaDinamicaConfig.getFilterField());
            i.putExtra("listaDinamica.filterCond", tipoResultadoListaDinamicaConfig.getFilterConditional());
            i.putExtra("listaDinamica.filterQuery", filterValue);
        }
        getFragment().getActivity().startActivityForResult(i, 17);
    }

    @Override
    protected void updateUI() {
        // The text is replaced only when a result record exists, and a record without a value
        // shows an empty string. The colour is set in every case.
        ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();
        if (resultadoTesteItem != null) {
            String output = null;
            if (resultadoTesteItem.getResultado() != null) {
                output = resultadoTesteItem.getResultado();
            }
            tvListaItemText.setText(output == null ? "" : output);
        }
        tvListaItemText.setTextColor(getColorByResultadoTesteItem());
        super.updateUI();
    }

    @Override
    public void updateResultLock() {
        // Skipped for read-only rows. Otherwise the text view and both buttons follow the item's
        // isBloqueado flag, applied on the UI thread.
        if (getTesteItemViewHolder().isReadonly()) {
            return;
        }
        Optional.of(super.getTesteItemViewHolder().getTesteItem())
                .ifPresent(testeItem -> {
                    getView().post(() -> {
                        tvListaItemText.setEnabled(!testeItem.isBloqueado());
                        ivBtSearch.setEnabled(!testeItem.isBloqueado());
                        ivBtClear.setEnabled(!testeItem.isBloqueado());
                    });
                });
    }

    @Override
    public int getToastyTextType() {
        return 0;
    }
}
