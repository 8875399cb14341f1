/*
 * Holds one text row in a card. Binding sets the title, and a tap on the card reports the string,
 * its position and 0 to the listener when one is given.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import br.com.lorbeno.qualitystorm.R;

public class TextViewHolder extends SimpleViewHolder<String> {
    
    public static final int LAYOUT_MODEL = R.layout.item_line_viewholder;

    public TextView title;
    public CardView lyt_parent;

    private String mText;
    /**
     * Extra object a caller can attach; this class only stores and returns it.
     */
    private Object extra;

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public TextViewHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.title);
        lyt_parent = (CardView) view.findViewById(R.id.ln_layout);
    }

    @Override
    public void onBindViewHolder(String obj, final int position, final ViewItemClickListener viewItemClickListener) {
        // The bound text is kept so getData returns the last bound string.
        mText = obj;
        title.setText(obj);
        lyt_parent.setOnClickListener(v -> {
            if (viewItemClickListener != null) {
                viewItemClickListener.onItemClick(v, obj, position, 0);
            }
        });
    }

    @Override
    public String getData() {
        return mText;
    }
}
