/*
 * Shows a test item's result chosen from a fixed list of options. A button opens a dialog listing
 * the options of the item's result type, and picking one passes that OpcaoResultado straight to
 * the input validator's parse. setValue and updateUI read the shown name back from the stored
 * result instead of taking it from the click. getValue returns null, so no text value is read from
 * this view.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.SimpleListAdapter;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.view.widgets.DividerItemDecoration;

import java.util.List;
import java.util.Optional;

public class TesteItemViewHolderUserOptionSelect extends TesteItemViewHolderUserOption {

    public ImageView ivSpinnerButton;
    public TextView tvSpinnerText;


    public TesteItemViewHolderUserOptionSelect(Fragment fragment, TesteItemViewHolder testeItemViewHolder,  View v) {
        super(fragment, testeItemViewHolder, v);
        ivSpinnerButton = v.findViewById(R.id.it_spinner_button);
        tvSpinnerText = v.findViewById(R.id.it_spinner_text);
        initComponents();
    }

    @Override
    public int getInputType() {
        // No EditText exists here to report a type from, so -1 is returned instead.
        return -1;
    }

    @Override
    protected Object getValue()
    {
        // A selection reaches the validator as an object at click time, so there is no view value
        // to return.
        return null;
    }

    @Override
    public void setReadonly(boolean enabled) {
        // The flag means read-only; only the button is disabled, and the text view is left as it
        // is.
        ivSpinnerButton.setEnabled(!enabled);
    }

    @Override
    public void updateResultLock() {
        if (getTesteItemViewHolder().isReadonly())
            return;

        Optional.of(getTesteItemViewHolder().getTesteItem()).ifPresent(testeItem -> {
            getView().post(() -> {
                // Unlike the number field, only the lock flag decides here; external reading is
                // not checked.
                ivSpinnerButton.setEnabled(!testeItem.isBloqueado());
                tvSpinnerText.setEnabled(!testeItem.isBloqueado());
            });
        });
    }

    @Override
    protected void initComponents() {
        ivSpinnerButton.setOnClickListener(v->showDialogSpinnerOptions());
        updateUI();
    }

    @Override
    public void setValue(Object value) {
        getView().post(() -> {
            // The argument is ignored: the name comes from the stored result, and when that has no
            // option the previous text stays.
            OpcaoResultado opcaoResultado = getResultadoTesteItem().opcaoResultado();
            if (opcaoResultado != null) {
                tvSpinnerText.setText(opcaoResultado != null ? opcaoResultado.getNome() : "");
            }
            showToastyMessage();
        });
    }

    private void showDialogSpinnerOptions()
    {
        final Dialog dialog = new Dialog(getFragment().getContext());
        // A title-less dialog whose size is set to wrap its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_spinner_options);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LinearLayout lytNotFound = (LinearLayout) dialog.findViewById(R.id.lyt_notfound);

        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getFragment().getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getFragment().getContext(), LinearLayoutManager.VERTICAL));

        // The options come from the item's result type, so every test item of that type offers the
        // same list.
        List<OpcaoResultado> items = getTipoResultado().opcaoResultados();


        // OpcaoResultadoViewHolder builds each row. A click parses the chosen option and closes
        // the dialog whether or not parsing succeeded, with a toast on failure.
        SimpleListAdapter<OpcaoResultado> adapter = new SimpleListAdapter(getFragment().getContext(), items, OpcaoResultadoViewHolder.class);
        recyclerView.setAdapter(adapter);
        adapter.addViewItemClickListener((SimpleViewHolder.ViewItemClickListener<OpcaoResultado>) (itemView, opcaoResultado, pos, viewType) -> {
            if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(opcaoResultado))
            {
                showToastyParserFailureMessage();
            }

            dialog.dismiss();
        });

        ImageView dialogBtnClose = (ImageView) dialog.findViewById(R.id.img_close);
        dialogBtnClose.setOnClickListener((v) -> {
            dialog.dismiss();
        });

        // An empty option list shows the not-found layout instead of a blank list.
        if (adapter.getItemCount() == 0) {
            lytNotFound.setVisibility(View.VISIBLE);
        } else
            lytNotFound.setVisibility(View.GONE);

        // The size attributes are applied after the content is set, just before the dialog is
        // shown.
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        dialog.show();
    }

    @Override
    protected void updateUI() {
        ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();

        if (resultadoTesteItem != null) {
            OpcaoResultado opcaoResultado = resultadoTesteItem.opcaoResultado();
            if (opcaoResultado != null) {
                tvSpinnerText.setText(opcaoResultado != null ? opcaoResultado.getNome() : "");
            }
        }
        // The color is applied even when there is no stored result.
        tvSpinnerText.setTextColor(getColorByResultadoTesteItem());
        super.updateUI();
    }

    @Override
    public int getToastyTextType() {
        return 0;
    }
}
