/*
 * Builds and manages one expandable remark row for a MotivoReprovacao inside a list view holder.
 * bindOnLayout stores the fragment, entity and holder, inflates the row, wires its widgets through
 * initComponent and swaps the row into the holder's frame layout. Every text edit runs update,
 * which enables or greys out the remark and speech icons from the entity's selection state and
 * reports the remark text, or its removal, to the optional ReprovacaoMenuListener. The speech icon
 * notifies the listener and then starts voice recognition from the stored fragment.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntityMultipleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;

import com.google.android.material.textfield.TextInputEditText;

public class TesteMotivoReprovacaoMenuView<T extends ORMEntity> {

    /**
     * Optional; every callback site checks it for null, so a row with no listener still updates
     * its own widgets.
     */
    private ReprovacaoMenuListener onRemarkChangedListener;
    /**
     * The entity's selection flag decides whether the remark icons are enabled, and the entity is
     * the key passed to each listener callback.
     */
    public MotivoReprovacao mReprovacao;

    public View getItemView() {
        return itemView;
    }

    /**
     * Root of the inflated row; it is null until bindOnLayout runs.
     */
    public View itemView;

    //UI Components
    public ORMEntityMultipleViewHolder mHolder;
    public ImageView mIvRemark;
    public RelativeLayout mRlRemark;
    public ImageView mIvSpeech;
    public TextInputEditText mTiRemark;
    public TextView mTvRemarkCounter;
    public Fragment mFragment;

    public ReprovacaoMenuListener getOnRemarkChangedListener() {
        return onRemarkChangedListener;
    }

    public void setOnRemarkChangedListener(ReprovacaoMenuListener onRemarkChangedListener) {
        this.onRemarkChangedListener = onRemarkChangedListener;
    }

    /**
     * Must run before update or setRemark, since those read the widgets and fields set here. The
     * fragment and entity are assigned before initComponent because its final update call reads
     * mReprovacao and the context of mFragment.
     */
    public void bindOnLayout(Context context, Fragment fragment, ORMEntityMultipleViewHolder holder, MotivoReprovacao reprovacao) {
        this.mFragment = fragment;
        this.mReprovacao = reprovacao;
        this.mHolder = holder;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so no layout params from the holder's frame apply until
        // addView below attaches the row.
        itemView = inflater.inflate(R.layout.row_listing_motivo_reprovacao_menu, null);

        initComponent(itemView);

        // Clearing first keeps a reused holder from showing an earlier row beside the new one.
        holder.mFrLayout.removeAllViews();
        holder.mFrLayout.addView(itemView);
    }

    private void initComponent(View view) {
        mRlRemark = view.findViewById(R.id.rl_remark);
        mIvSpeech = view.findViewById(R.id.iv_speech);
        mIvRemark = view.findViewById(R.id.iv_remark);
        mTvRemarkCounter = view.findViewById(R.id.tv_remark_counter);
        mTiRemark = view.findViewById(R.id.ti_remarks);

        // Only onTextChanged does work: each keystroke, and each setText from setRemark, ends in
        // update and so in a listener callback.
        mTiRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                update();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The listener is told which row started speech before the recognizer is launched from the
        // stored fragment.
        mIvSpeech.setOnClickListener(clicked -> {
            if (null != onRemarkChangedListener) {
                onRemarkChangedListener.onSpeechStarted(this);
            }
            IntentUtils.callVoiceRecognitionFromFragment(mFragment);
        });

        // Toggles the remark panel, so GONE becomes VISIBLE and VISIBLE becomes GONE; focus is
        // requested either way.
        mIvRemark.setOnClickListener(clicked -> {
            setRemarksVisible(!(mRlRemark.getVisibility() == View.VISIBLE));
            mTiRemark.requestFocus();
        });

        // The panel starts hidden, and this first update sets the icon states and reports the
        // initial text, empty on a fresh row, to the listener if one is already set.
        setRemarksVisible(false);
        update();
    }

    /**
     * Example: with text "abc" the counter shows 1 and onRemarkChanged receives "abc"; after the
     * text is deleted, the counter is hidden and onRemarkDeleted fires. The counter shows 1
     * whatever the text length.
     */
    public void update() {
        setRemarksEnabled(mReprovacao.isSelecionado());

        boolean hasText = mTiRemark.getText().length() > 0;
        if (hasText) {
            mTvRemarkCounter.setVisibility(View.VISIBLE);

            mTvRemarkCounter.setText(Integer.toString(1));

            if (null != onRemarkChangedListener) {
                onRemarkChangedListener.onRemarkChanged(mReprovacao, getRemark());
            }

        } else {
            mTvRemarkCounter.setVisibility(View.GONE);

            if (null != onRemarkChangedListener) {
                onRemarkChangedListener.onRemarkDeleted(mReprovacao);
            }
        }
    }

    private void setRemarksEnabled(boolean enabled) {
        mIvRemark.setEnabled(enabled);
        mIvSpeech.setEnabled(enabled);

        // Both icons share one colour choice, colorPrimary when the entity is selected and
        // grey_400 otherwise, applied with SRC_IN so the drawable takes that colour.
        int remarkTextColor = (enabled) ? R.color.colorPrimary : R.color.grey_400;
        int speechTextColor = (enabled) ? R.color.colorPrimary : R.color.grey_400;

        mIvRemark.setColorFilter(ContextCompat.getColor(mFragment.getContext(), remarkTextColor), PorterDuff.Mode.SRC_IN);
        mIvSpeech.setColorFilter(ContextCompat.getColor(mFragment.getContext(), speechTextColor), PorterDuff.Mode.SRC_IN);
    }

    private void setRemarksVisible(boolean visible) {
        mRlRemark.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty values are ignored, so this never clears an existing remark; a non-empty value
     * fires onTextChanged and thus update.
     */
    public void setRemark(String value) {
        if (!TextUtils.isEmpty(value)) {
            mTiRemark.setText(value);
        }
    }

    private String getRemark() {
        return mTiRemark.getText().toString();
    }

    public interface ReprovacaoMenuListener {
        public void onSpeechStarted(TesteMotivoReprovacaoMenuView view);

        public void onRemarkChanged(MotivoReprovacao reprovacao, String remark);

        public void onRemarkDeleted(MotivoReprovacao reprovacao);
    }
}
