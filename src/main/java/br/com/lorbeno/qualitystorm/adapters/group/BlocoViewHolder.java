/*
 * Binds the header row of one block group in a test screen: title, description, an index label
 * with the first item's creation time, and the duplicate and remove buttons. onBindViewHolder
 * stores the test, group and listener that the click handlers and update read later, so it must
 * run before any click or update. update colours the row red when the block reports a reprovado
 * result and hides both buttons on a closed test. It acts only while the view is attached, so the
 * attach listener runs it again. expand and collapse rotate the arrow icon.
 */
package br.com.lorbeno.qualitystorm.adapters.group;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Date;
import java.util.List;

public class BlocoViewHolder extends GroupViewHolder {

    public static final int LAYOUT_MODEL = R.layout.row_item_testes_bloco;

    //region variable declaration
    private Teste mTeste;

    private BlocoExpandableGroup mBlocoGroup;

    private TesteBlocos mTesteBloco;

    /**
     * May be null; the buttons then do nothing.
     */
    private BlocoViewHolderChangeListener mListener;

    public TextView mTitle;
    public TextView mSubtitle;
    public TextView tvLabel;
    public TextView tvInfo;
    public ImageView mIcon;
    public RelativeLayout rlBloco;
    public ImageView btDuplicate;
    public ImageView btRemove;
    public View mView;
    //endregion

    public interface BlocoViewHolderChangeListener {

        void onDuplicateRequest(Teste teste, BlocoExpandableGroup blocoGroup);

        void onRemoveRequest(Teste teste, BlocoExpandableGroup blocoGroup);

    }

    public TesteBlocos getTesteBlocos() {
        return mTesteBloco;
    }

    public BlocoViewHolder(View view) {
        super(view);
        mView = view;
        initComponents();
        // update returns early while detached, so it runs again on attach to apply state set by a
        // bind that happened off screen.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                update();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void initComponents() {
        mTitle = mView.findViewById(R.id.tv_title);
        mSubtitle = mView.findViewById(R.id.tv_subtitle);
        tvLabel = mView.findViewById(R.id.tv_label);
        tvInfo = mView.findViewById(R.id.tv_info);
        mIcon = mView.findViewById(R.id.im_arrow);
        rlBloco = mView.findViewById(R.id.rl_bloco);
        btDuplicate = mView.findViewById(R.id.bt_duplicate);
        btRemove = mView.findViewById(R.id.bt_remove);

        // The handlers read the fields at click time, so they use the latest bound test and group.
        btDuplicate.setOnClickListener(view -> {
            if (mListener != null) mListener.onDuplicateRequest(mTeste, mBlocoGroup);
        });

        btRemove.setOnClickListener(view -> {
            if (mListener != null) mListener.onRemoveRequest(mTeste, mBlocoGroup);
        });
    }


    public void onBindViewHolder(Teste teste, BlocoExpandableGroup group, int viewType, BlocoViewHolderChangeListener listener){
        mTeste = teste;
        mBlocoGroup = group;
        mTesteBloco = group.getTesteBlocos();
        mListener = listener;

        mTitle.setText(getTitle());
        mSubtitle.setText(getDescription());

        // Blocks without an index hide both the label and the date. Indexed blocks show "#index
        // name" and the creation time of their first item.
        if (mTesteBloco.getBlocoIndex() == null) {
            tvLabel.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);
        } else {
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(getLabel());

            List<TesteItem> items = group.getItems();
            if (!ListUtils.isEmpty(items)) {
                tvInfo.setVisibility(View.VISIBLE);
                // If the date cannot be parsed, the info text is left as it was.
                Date itemDate = DateUtils.parseDateFromIsoDateTime(items.get(0).getCreatedAt());
                if (itemDate != null) {
                    String dsDate = DateUtils.formatToLocaleDateTime(itemDate);
                    tvInfo.setText(dsDate);
                }
            } else {
                // With no items, the label is hidden as well.
                tvLabel.setVisibility(View.GONE);
            }
        }

        // Order matters. updateBlocoIndexControls sets the button visibility directly, then update
        // posts a task that hides both buttons on a closed test, so the hide wins.
        updateBlocoIndexControls();
        update();
    }

    @Override
    public void expand() {
        // Animation errors are logged and swallowed so expanding or collapsing the group is not
        // interrupted.
        try {
            animateExpand();
        } catch (Exception ex){
            QLog.e(BlocoViewHolder.class, ex);
        }
    }

    @Override
    public void collapse() {
        try {
            animateCollapse();
        } catch (Exception ex){
            QLog.e(BlocoViewHolder.class, ex);
        }
    }

    public void update() {
        if (itemView != null && !itemView.isAttachedToWindow()) return;

        boolean isBlocoRed = false;
        // A group without a TesteBlocos keeps the grey background.
        if (mBlocoGroup.getTesteBlocos() != null) isBlocoRed = mBlocoGroup.getTesteBlocos().hasResultadoTesteItemEqualsReprovado();

        final boolean finalIsBlocoRed = isBlocoRed;
        itemView.post(() -> {
            if (finalIsBlocoRed) {
                rlBloco.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.red_100));
            } else {
                rlBloco.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.grey_10));
            }
        });

        // Buttons are only ever hidden here, never shown; for open tests their visibility comes
        // from updateBlocoIndexControls.
        if (mTeste.isEncerrado()) {
            itemView.post(() -> {
                btDuplicate.setVisibility(View.GONE);
                btRemove.setVisibility(View.GONE);
            });
        }
    }

    private void animateExpand() {
        // Expanding turns the arrow from 360 to 180 degrees around its centre in 300 ms, and
        // collapsing reverses it. fillAfter keeps the final angle after the animation ends.
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        mIcon.setAnimation(rotate);
    }

    private void animateCollapse() {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        mIcon.setAnimation(rotate);
    }



    private String getTitle() {
        String titulo = mTesteBloco.getNome();

        // A null or empty name falls back to the empty-block string.
        return TextUtils.isEmpty(titulo) ? mView.getContext().getString(R.string.activity_teste_empty_block) : titulo;
    }

    private String getDescription() {
        String description = mTesteBloco.getDescricao();
        if (TextUtils.isEmpty(description))
            return mView.getContext().getString(R.string.teste_item_header_view_holder_nodescription_text);
        else
            return description;
    }

    private String getLabel() {
        // Example: index 3 and a Bloco named "Forno" give "#3 Forno"; without a Bloco, the
        // no-description text replaces the name. The index falls back to 0, though the caller
        // shows the label only when an index exists.
        Integer index = (mTesteBloco.getBlocoIndex() != null) ? mTesteBloco.getBlocoIndex() : 0;
        String label = "#" + "" + index.toString();

        Bloco blocoInfo = mTesteBloco.bloco();

        label += " " + ((blocoInfo == null) ? mView.getContext().getString(R.string.teste_item_header_view_holder_nodescription_text) : blocoInfo.getNome());

        return label;
    }

    private void updateBlocoIndexControls() {
        boolean canDuplicate = false;
        boolean canRemove = true;

        // The TesteBlocos' own replicavel flag, when set, takes precedence over the Bloco's.
        // Either way, duplication needs a null index.
        if (mTesteBloco.isReplicavel() != null) {
            if (mTesteBloco.isReplicavel() && (mTesteBloco.getBlocoIndex() == null)) {
                canDuplicate = true;
            } else {
                canDuplicate = false;
            }
        } else {
            Bloco blocoInfo = mTesteBloco.bloco();

            if ((blocoInfo != null) && blocoInfo.isReplicavel() && (mTesteBloco.getBlocoIndex() == null)) {
                canDuplicate = true;
            } else {
                canDuplicate = false;
            }
        }

        // Removal is allowed only for indexed blocks. Since duplication needs a null index, at
        // most one of the two buttons is visible.
        canRemove = (mTesteBloco.getBlocoIndex() != null);

        btDuplicate.setVisibility(canDuplicate ? View.VISIBLE : View.GONE);
        btRemove.setVisibility(canRemove ? View.VISIBLE : View.GONE);
    }

}
