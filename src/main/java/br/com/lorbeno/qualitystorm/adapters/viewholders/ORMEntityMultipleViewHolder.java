/*
 * Binds an ORMEntityViewHolderData to a list row with title, subtitle, timestamp, an optional
 * extra text line, an optional checkbox and an optional right icon. Row taps are reported with
 * EVENT_TYPE_ON_CLICK, and checkbox changes with EVENT_TYPE_ON_CHECKED or EVENT_TYPE_ON_UNCHECKED.
 * The four-argument bind runs the three-argument one, which hides the text line, and then shows
 * the text if there is any. setSelected and removeAllViews are separate calls that bind does not
 * undo.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;

public class ORMEntityMultipleViewHolder extends SimpleViewHolder<ORMEntityMultipleViewHolder.ORMEntityViewHolderData> {
    static public final int LAYOUT_MODEL = R.layout.row_listing_multiple;

    public LinearLayout mLnLayout;
    public TextView mTitle;
    public TextView mSubtitle;
    public TextView mText;

    public TextView mTimestamp;
    public FrameLayout mFrLayout;
    public AppCompatCheckBox mCheck;

    public ImageView mIconRight;

    private ORMEntityViewHolderData mEntity;

    public ORMEntityMultipleViewHolder(View view) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mSubtitle = view.findViewById(R.id.tv_subtitle);
        mText = view.findViewById(R.id.tv_text);

        mTimestamp = view.findViewById(R.id.time);
        mLnLayout = view.findViewById(R.id.ln_layout);
        mIconRight = view.findViewById(R.id.icon_right);
        mCheck = view.findViewById(R.id.check);
        mFrLayout = view.findViewById(R.id.fr_layout);

    }

    @Override
    public void onBindViewHolder(ORMEntityViewHolderData e, int position, ViewItemClickListener listener) {
        mEntity = e;
        // Listeners from a previous bind are cleared first. Otherwise setChecked below would fire
        // the old checkbox listener and report a check change for this recycled row with the
        // earlier position.
        mCheck.setOnCheckedChangeListener(null);
        mLnLayout.setOnClickListener(null);

        mTitle.setText(mEntity.getTitle());
        mSubtitle.setText(mEntity.getSubtitle());
        mTimestamp.setText(mEntity.getTimestamp());
        mText.setVisibility(View.GONE);

        if (mEntity.isSelectable()) {
            mCheck.setVisibility(View.VISIBLE);
            mCheck.setChecked(mEntity.isChecked());
        } else {
            mCheck.setVisibility(View.GONE);
        }

        // A null resource hides the icon; any other value is passed to setImageResource as a
        // drawable id.
        if (mEntity.getResourceIconRight() != null) {
            Integer resource = mEntity.getResourceIconRight();
            mIconRight.setImageResource(resource);
            mIconRight.setVisibility(View.VISIBLE);
        } else {
            mIconRight.setVisibility(View.GONE);
        }

        mLnLayout.setOnClickListener((View view) -> {
            if (listener != null) {
                listener.onItemClick(view, mEntity, position, SimpleViewHolder.EVENT_TYPE_ON_CLICK);
            }
        });

        // Installed only after setChecked, so restoring the stored state does not reach the
        // listener. Later toggles send ON_CHECKED (1) when checked and ON_UNCHECKED (2) when
        // cleared.
        mCheck.setOnCheckedChangeListener(((CompoundButton buttonView, boolean isChecked) -> {
            if (listener != null) {
                if (isChecked) {
                    listener.onItemClick(buttonView, mEntity, position, SimpleViewHolder.EVENT_TYPE_ON_CHECKED);
                } else {
                    listener.onItemClick(buttonView, mEntity, position, SimpleViewHolder.EVENT_TYPE_ON_UNCHECKED);
                }
            }
        }));
    }

    @Override
    public void onBindViewHolder(ORMEntityViewHolderData e, int position, String text, ViewItemClickListener listener) {
        onBindViewHolder(e, position, listener);
        // Both null and an empty string hide the text line.
        if (!TextUtils.isEmpty(text)) {
            mText.setVisibility(View.VISIBLE);
            mText.setText(text);
        } else {
            mText.setVisibility(View.GONE);
        }
    }

    @Override
    public ORMEntityViewHolderData getData() {
        return mEntity;
    }

    public void setSelected(boolean b) {
        // Marks a row as selected with the red_50 background, or restores qs_white, resolving the
        // color from the item view's context.
        mLnLayout.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), b?R.color.red_50:R.color.qs_white));
    }

    public void removeAllViews() {
        // Clears the children of the frame layout; bind never adds to or clears this container.
        mFrLayout.removeAllViews();
    }

    /**
     * Contract for rows: isSelectable controls whether the checkbox is shown and isChecked sets
     * its initial state. getResourceIconRight may return null to hide the icon.
     */
    public interface ORMEntityViewHolderData {
        public boolean isChecked();

        public boolean isSelectable();

        public String getTitle();

        public String getSubtitle();

        public String getTimestamp();

        public Integer getResourceIconRight();

    }


}
