/*
 * Binds one Foto to a photo row: the title of its linked test result item or a placeholder, a
 * count of defect reasons, a set of action buttons, and a thumbnail loaded in the background. Each
 * button click is forwarded to the listener with one of this class's event codes, so the screen
 * decides what delete, rotate, tag, duplicate, popup or defect means. The foto field holds the
 * current binding. onBindViewHolder must set it before calling reloadBitmap, which uses it to
 * discard thumbnails that arrive after the holder was rebound.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

public class FotoViewHolder extends SimpleViewHolder<Foto> {

    /**
     * Codes passed as the type argument of onItemClick, alongside EVENT_TYPE_ON_CLICK (0) from
     * SimpleViewHolder, which the photo tap uses.
     */
    static public final int EVENT_TYPE_DELETE = 1;
    static public final int EVENT_TYPE_TAG = 2;
    static public final int EVENT_TYPE_DUPLICATE = 3;
    static public final int EVENT_TYPE_SETDEFECT = 4;
    static public final int EVENT_TYPE_SHOW_POPUP_MENU = 5;
    static public final int EVENT_TYPE_ROTATE = 6;

    static public final int LAYOUT_MODEL = R.layout.row_foto;

    public ImageView ivFoto;
    public RelativeLayout lyt_parent;
    public TextView tvFotoVinculacao;
    public TextView tvFotoMotivoReprovacao;
    public ImageView ibDeletePhoto;
    public ImageView ibVinculacao;
    public ImageView ibMl;
    public ImageView ibRotate;

    public ImageView ibDuplicar;
    public ImageView ibPopupMenu;
    public ImageView ibReprovacao;

    /**
     * Photo of the latest bind, null until the first bind; read by getData and compared by
     * reference in reloadBitmap.
     */
    private Foto foto;

    public FotoViewHolder(View v) {
        super(v);
        ivFoto = v.findViewById(R.id.image);
        lyt_parent = v.findViewById(R.id.ln_layout);
        tvFotoVinculacao = v.findViewById(R.id.tv_foto_vinculacao);
        tvFotoMotivoReprovacao = v.findViewById(R.id.tv_foto_motivo_reprovacao);
        ibDeletePhoto = v.findViewById(R.id.ib_foto_apagar);
        ibVinculacao = v.findViewById(R.id.ib_vinculacao);
        ibMl = v.findViewById(R.id.ib_ml);
        ibRotate = v.findViewById(R.id.ib_foto_rotacao);

        ibDuplicar = v.findViewById(R.id.ib_duplicar);
        ibPopupMenu = v.findViewById(R.id.ib_popupmenu);
        ibReprovacao = v.findViewById(R.id.iv_motivo_reprovacao);

    }

    @Override
    public void onBindViewHolder(Foto f, int position, ViewItemClickListener listener) {
        foto = f;
        // The placeholder stays unless the photo has a linked local id and resultadoTesteItem()
        // actually returns an item, so a link that resolves to nothing also shows the placeholder.
        String linkResultadoTesteItemText = getContext().getString(R.string.foto_view_holder_details_noresultlink_text);
        if (f.getResultadoTesteItemLocalId() != null) {
            ResultadoTesteItem rti = f.resultadoTesteItem();
            if (rti != null) {
                linkResultadoTesteItemText = rti.getTitle();
            }
        }
        tvFotoVinculacao.setText(linkResultadoTesteItemText);
        // Each lambda captures f and position from this bind. Rebinding replaces all seven
        // listeners, and with a null listener the taps do nothing.
        ivFoto.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, f, position, EVENT_TYPE_ON_CLICK);
            }
        });

        ibDeletePhoto.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, f, position, EVENT_TYPE_DELETE);
            }
        });
        ibRotate.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, f, position, EVENT_TYPE_ROTATE);
            }
        });

        ibVinculacao.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, f, position, EVENT_TYPE_TAG);
            }
        });

        ibDuplicar.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, f, position, EVENT_TYPE_DUPLICATE);
            }
        });
        ibPopupMenu.setOnClickListener((View view) -> {
            if (listener != null) {

                listener.onItemClick(view, f, position, EVENT_TYPE_SHOW_POPUP_MENU);
            }
        });

        ibReprovacao.setOnClickListener((View view) -> {
            if (listener != null) {

                listener.onItemClick(view, f, position, EVENT_TYPE_SETDEFECT);
            }
        });
        // Defect reasons are looked up by the photo's timestamp, and the label counts the map's
        // keys: 1 key gives "1 " plus the singular string, and 3 keys give "3 " plus the plural
        // string. A null or empty map hides the label.
        HashMap hm = ResultadoTesteItemMotivoReprovacao.findMrByFotoTimestamp(f.getFieldTimestamp());

        if(hm != null &&  !hm.isEmpty()) {
            String t = hm.keySet().size() + "";
            t += " " + (hm.keySet().size() == 1 ? getContext().getString(R.string.foto_view_holder_defect_singular_text) : getContext().getString(R.string.foto_view_holder_defect_plural_text));
            tvFotoMotivoReprovacao.setText(t);
            tvFotoMotivoReprovacao.setVisibility(View.VISIBLE);
        }  else  tvFotoMotivoReprovacao.setVisibility(View.GONE);

        // An ML photo is treated as read-only even when the holder is not, so all six action
        // buttons are hidden. ibMl depends only on the ML flag, so it still shows in a read-only
        // holder.
        boolean readOnly = isReadonly() || f.isMl();
        ibDeletePhoto.setVisibility(readOnly?View.GONE:View.VISIBLE);
        ibVinculacao.setVisibility(readOnly?View.GONE:View.VISIBLE);
        ibDuplicar.setVisibility(readOnly?View.GONE:View.VISIBLE);
        ibRotate.setVisibility(readOnly?View.GONE:View.VISIBLE);
        ibPopupMenu.setVisibility(readOnly?View.GONE:View.VISIBLE);
        ibReprovacao.setVisibility(readOnly?View.GONE:View.VISIBLE);
        ibMl.setVisibility(f.isMl()?View.VISIBLE:View.GONE);


        // Runs last, after foto was set at the top of this method, so the background load targets
        // this photo.
        reloadBitmap();

    }

    @Override
    public Foto getData() {
        return foto;
    }

    /**
     * getThumb runs off the main thread. The bitmap is posted back to the view's thread, because
     * views must only be touched there. When getThumb returns null, the image view is cleared. A
     * result is dropped when the holder was rebound to another photo in the meantime.
     */
    public void reloadBitmap() {
        ivFoto.invalidate();
        // Copied to a local so that the background task loads this photo and the posted check
        // compares against it, even if a later bind reassigns foto.
        final Foto f = foto;
        CompletableFuture.runAsync(() -> {
            Bitmap b = f.getThumb();
            FotoViewHolder.this.getView().post(() -> {
                if (FotoViewHolder.this.foto == f) {
                    FotoViewHolder.this.ivFoto.setImageBitmap(b);
                }
            });
        });
    }

}
