/*
 * Binds one Acao to a list row. The constructor looks up the title, time, image and parent views
 * once. Each bind writes the name and comment into the text views and loads the photo through
 * Picasso as a 100x100 circle. Taps on the row go to the listener. The bound item is kept so
 * getData can return it.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Acao;
import br.com.lorbeno.qualitystorm.view.widgets.CircleTransform;

import com.squareup.picasso.Picasso;

public class AcoesViewHolder extends SimpleViewHolder<Acao> {

    public static final int LAYOUT_MODEL = R.layout.row_acoes;

    private Acao acaoItem;

    public TextView title;
    public TextView time;
    public ImageView image;
    public LinearLayout lyt_parent;

    public AcoesViewHolder(View iv) {
        super(iv);
        title = iv.findViewById(R.id.title);
        time = iv.findViewById(R.id.time);
        image = iv.findViewById(R.id.image);
        lyt_parent = iv.findViewById(R.id.ln_layout);
    }

    @Override
    public void onBindViewHolder(final Acao item, final int position, final ViewItemClickListener listener) {
        acaoItem = item;

        title.setText(item.getName());
        time.setText(item.getComment());

        // Picasso fills the ImageView asynchronously, so the bind returns before the photo
        // appears.
        Picasso.get()
                .load(item.getPhoto())
                .resize(100, 100)
                .transform(new CircleTransform())
                .into(image);

        // Every bind installs a new listener, replacing the previous one, so a recycled row
        // reports the item and position from its latest bind; the last argument passed is always
        // 0.
        lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, item, position, 0);
                }
            }
        });

    }


    @Override
    public Acao getData() {
        return acaoItem;
    }
}
