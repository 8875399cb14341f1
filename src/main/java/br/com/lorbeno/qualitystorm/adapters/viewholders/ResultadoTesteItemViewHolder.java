/*
 * Binds a ResultadoTesteItem to a card row whose text names its test item, and forwards card taps
 * to the listener with EVENT_TYPE_ON_CLICK.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;

public class ResultadoTesteItemViewHolder extends SimpleViewHolder<ResultadoTesteItem> {

    static public final int LAYOUT_MODEL = R.layout.item_line_viewholder;

    public CardView lyt_parent;
    public TextView title;

    private ResultadoTesteItem resultadoTesteItem;

    public ResultadoTesteItemViewHolder(View v) {
        super(v);
        title = v.findViewById(R.id.title);
        lyt_parent = v.findViewById(R.id.ln_layout);
    }

    @Override
    public void onBindViewHolder(ResultadoTesteItem t, int position, ViewItemClickListener listener) {
        resultadoTesteItem = t;
        String linkTesteItemText = getContext().getString(R.string.resultado_teste_item_view_holder_noresultlink_text);
        // An item without a local id shows the placeholder. With one, testeItem() must return an
        // object, because its toString becomes the title.
        if (t.getLocalId() != null) {
            linkTesteItemText = t.testeItem().toString();
        }
        title.setText(linkTesteItemText);
        // The lambda captures t and position from this bind; a null listener makes the tap a
        // no-op.
        lyt_parent.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, t, position, SimpleViewHolder.EVENT_TYPE_ON_CLICK);
            }
        });
    }

    @Override
    public ResultadoTesteItem getData() {
        return resultadoTesteItem;
    }

}
