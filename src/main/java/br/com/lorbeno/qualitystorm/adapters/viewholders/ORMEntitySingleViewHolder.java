/*
 * Binds an ORMEntityViewHolderData to a single-line row with title, subtitle, timestamp, optional
 * left and right icons, and bold text when the entity reports children. mEntity is set at once, so
 * getData returns the new entity right away. Every view update and the click listener, however,
 * are posted through a Handler and applied only afterwards.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;

public class ORMEntitySingleViewHolder extends SimpleViewHolder<ORMEntitySingleViewHolder.ORMEntityViewHolderData> {
    static public final int LAYOUT_MODEL = R.layout.row_listing_single;

    public RelativeLayout mLnLayout;
    public TextView mTitle;
    public TextView mSubtitle;
    public TextView mTimestamp;
    public ImageView mIconLeft;

    public ImageView mIconRight;

    private ORMEntityViewHolderData mEntity;

    public ORMEntitySingleViewHolder(View view) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mSubtitle = view.findViewById(R.id.tv_subtitle);
        mTimestamp = view.findViewById(R.id.time);
        mLnLayout = view.findViewById(R.id.ln_layout);
        mIconRight = view.findViewById(R.id.icon_right);
        mIconLeft = view.findViewById(R.id.icon_left);

    }

    @Override
    public void onBindViewHolder(ORMEntityViewHolderData e, int position, ViewItemClickListener listener) {
        mEntity = e;


        // The Handler uses the calling thread's Looper, so the block runs after bind returns.
        // Until then the row still shows the previous entity and keeps its previous click
        // listener.
        new Handler().post(() -> {

            // The block reads the captured e rather than mEntity, so each queued block draws the
            // entity of its own bind. If two binds are queued, they run in order and the last one
            // wins.
            mTitle.setText(e.getTitle());
            mSubtitle.setText(e.getSubtitle());
            mTimestamp.setText(e.getTimestamp());

            if (e.getResourceIconLeft() != null) {
                Integer resource = e.getResourceIconLeft();
                mIconLeft.setImageResource(resource);
                mIconLeft.setVisibility(View.VISIBLE);
            } else {
                mIconLeft.setVisibility(View.GONE);
            }

            if (e.getResourceIconRight() != null) {
                Integer resource = e.getResourceIconRight();
                mIconRight.setImageResource(resource);
                mIconRight.setVisibility(View.VISIBLE);
            } else {
                mIconRight.setVisibility(View.GONE);
            }

            // hasChild returns a Boolean that is unboxed here, so implementations must return true
            // or false, never null.
            if (!e.hasChild()) {
                mTitle.setTypeface(Typeface.DEFAULT);
                mSubtitle.setTypeface(Typeface.DEFAULT);
            } else {
                mTitle.setTypeface(Typeface.DEFAULT_BOLD);
                mSubtitle.setTypeface(Typeface.DEFAULT_BOLD);
            }


            mLnLayout.setOnClickListener((View view) -> {
                if (listener != null) {
                    listener.onItemClick(view, e, position, SimpleViewHolder.EVENT_TYPE_ON_CLICK);
                }
            });
        });
    }

    @Override
    public ORMEntityViewHolderData getData() {
        return mEntity;
    }


    public interface ORMEntityViewHolderData {
        public Boolean hasChild();
        public String getTitle();

        public String getSubtitle();

        public String getTimestamp();

        public Integer getResourceIconLeft();

        public Integer getResourceIconRight();

    }


}
