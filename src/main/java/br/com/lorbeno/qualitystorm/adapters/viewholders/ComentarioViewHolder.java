/*
 * Binds a Comentario to a comment row. The creation timestamp is parsed from the "yyyy-MM-dd
 * HH:mm:ss" pattern and shown as "dd/MM/yyyy HH:mm". The message is trimmed, and the author is
 * followed by a connector string. Missing or unparsable values fall back to the unknown label or
 * "-".
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Comentario;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ComentarioViewHolder extends SimpleViewHolder<Comentario> {

    public static final int EVENT_TYPE_DELETE = 1;

    public static final int LAYOUT_MODEL = R.layout.row_item_testes_comentario;

    /**
     * SimpleDateFormat keeps mutable state, so these per-holder instances are not meant for use
     * from several threads at once.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private SimpleDateFormat sqlFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public TextView mDatahora;
    public TextView mMensagem;
    public TextView mAutor;

    private Comentario mComentario;

    public ComentarioViewHolder(View v) {
        super(v);
        mDatahora = v.findViewById(R.id.c_datahora);
        mMensagem = v.findViewById(R.id.c_mensagem);
        mAutor = v.findViewById(R.id.c_autor);
    }

    @Override
    public void onBindViewHolder(Comentario comentario, int position, ViewItemClickListener listener) {

        this.mComentario = comentario;

        String dtc = mComentario.getCreatedAt();
        String data_e_hora= null;
        // A null or non-matching createdAt throws here; the trace is printed, data_e_hora stays
        // null and the unknown label is shown.
        try {
            Date d = sqlFormatter.parse(dtc);
            data_e_hora = dateFormatter.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDatahora.setText(data_e_hora != null ? data_e_hora : getContext().getString(R.string.comentario_view_holder_label_unknow));

        mMensagem.setText(mComentario.getComentario() != null ? mComentario.getComentario().trim() : "-");

        // The author name is trimmed and followed by the connector string; with no author, the
        // unknown label takes its place, so the connector always appears.
        mAutor.setText(mComentario.getUsuario() != null ?
                mComentario.getUsuario().trim() + " " + getContext().getString(R.string.comentario_view_holder_label_timeconnector):
                getContext().getString(R.string.comentario_view_holder_label_unknow)  + " " + getContext().getString(R.string.comentario_view_holder_label_timeconnector));
    }

    @Override
    public Comentario getData() {
        return mComentario;
    }

}
