/*
 * Binds an OpcaoResultado to a card row showing its name. Tapping the card passes the option and
 * its position to the listener with EVENT_TYPE_ON_CLICK.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;

public class OpcaoResultadoViewHolder extends SimpleViewHolder<OpcaoResultado> {

    /**
     * Shares item_line_viewholder with ResultadoTesteItemViewHolder; both find the title and
     * ln_layout views in it.
     */
    static public final int LAYOUT_MODEL = R.layout.item_line_viewholder;

    public CardView lyt_parent;
    public TextView title;

    /**
     * Option of the latest bind, returned by getData; null before the first bind.
     */
    private OpcaoResultado opResultado;

    public OpcaoResultadoViewHolder(View v) {
        super(v);
        title = v.findViewById(R.id.title);
        lyt_parent = v.findViewById(R.id.ln_layout);
    }

    @Override
    public void onBindViewHolder(OpcaoResultado t, int position, ViewItemClickListener listener) {
        opResultado = t;
        title.setText(t.getNome());
        lyt_parent.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, t, position,  SimpleViewHolder.EVENT_TYPE_ON_CLICK);
            }
        });
    }

    @Override
    public OpcaoResultado getData() {
        return opResultado;
    }

}
