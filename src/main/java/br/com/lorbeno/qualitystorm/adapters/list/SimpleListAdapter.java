/*
 * A generic RecyclerView adapter that shows a list through one view-holder class chosen at
 * construction. onCreateViewHolder inflates that class's layout and builds the holder through
 * SimpleViewHolder's static helpers. onBindViewHolder passes each item to the holder, with an
 * optional overlay text from the bind listener and the click listener. The mutators change
 * source_items and then call sort(), which runs the updater and comparator over both lists and
 * posts a full refresh. Filtering is delegated to the Filter given to the constructor.
 */
package br.com.lorbeno.qualitystorm.adapters.list;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteViewHolder;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SimpleListAdapter<K> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private SimpleViewHolder.ViewItemClickListener mOnItemClickListener;

    private Class mItemViewHolderClass;

    protected List<K> filtered_items;

    protected List<K> source_items = new ArrayList<>();

    /**
     * Keys are positions in filtered_items; getFilteredItems reads every key, whatever its boolean
     * value.
     */
    private SparseBooleanArray selectedItems;

    protected Context ctx;

    /**
     * Starts at -1 so that the row at position 0 is the first one animated.
     */
    private int lastPosition = -1;

    protected Filter mFilter;

    private BindViewHolderListener mBindListener;

    protected ListItemUpdater<K> mListUpdater;
    protected Comparator<K> mListComparator;
    protected boolean mPopupMenuEnabled;
    private boolean mReadonly;

    public interface BindViewHolderListener {
        <K> String getViewHolderText(SimpleViewHolder viewHolder, K item);
    }

    public interface ListItemUpdater<K> {
        void onUpdate(K item);
    }

    /**
     * The list is stored, not copied, so source_items, filtered_items and the caller's list are
     * one object, and appendItem or removeItem change the caller's list too.
     */
    public <T extends SimpleViewHolder> SimpleListAdapter(Context context, List<K> items, Class<T> viewHolderClass, boolean isReadonly, Filter filter) {
        this.ctx = context;
        this.source_items = items;
        this.filtered_items = items;
        selectedItems = new SparseBooleanArray();
        mReadonly = isReadonly;
        mItemViewHolderClass = viewHolderClass;
        mFilter = filter;
    }

    public <T extends SimpleViewHolder> SimpleListAdapter(Context context, List<K> items, Class<T> viewHolderClass, Filter filter) {
        this(context, items, viewHolderClass, false, filter);
    }

    public <T extends SimpleViewHolder> SimpleListAdapter(Context context, List<K> items, Class<T> viewHolderClass) {
        this(context, items, viewHolderClass, false, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = SimpleViewHolder.getLayout(mItemViewHolderClass);
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        SimpleViewHolder viewHolder = (SimpleViewHolder) SimpleViewHolder.newInstance(mItemViewHolderClass, v);
        viewHolder.setContext(parent.getContext());
        viewHolder.setReadonly(mReadonly);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
        SimpleViewHolder holder = (SimpleViewHolder) vh;
        String textToOverlay = null;
        if (mBindListener != null) {
            // The listener is called before the null check below, so it can receive a null item.
            textToOverlay = mBindListener.getViewHolderText(holder, filtered_items.get(position));
        }
        K item = filtered_items.get(position);
        if (item != null) {
            holder.onBindViewHolder(item, position, textToOverlay, mOnItemClickListener);
            if (holder instanceof TesteViewHolder) {
                ((TesteViewHolder) holder).setCopyButtonEnabled(mPopupMenuEnabled);
            }
        }
        // Runs even when the item is null, so the empty row still counts toward lastPosition.
        setAnimation(holder.itemView, position);
    }

    public void setPopupMenuEnabled(boolean enabled) {
        mPopupMenuEnabled = enabled;
    }

    public void setSorter(Comparator<K> comparator) {
        mListComparator = comparator;
    }

    public void setUpdater(ListItemUpdater<K> listItemUpdater) {
        this.mListUpdater = listItemUpdater;
    }

    private void setAnimation(View viewToAnimate, int position) {
        // Only rows beyond the furthest position animated so far slide in. After rows 0 to 7 have
        // been bound, lastPosition is 7, so rebinding row 3 while scrolling back up plays no
        // animation.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_bottom);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    public void addViewItemClickListener(SimpleViewHolder.ViewItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public List<K> getFilteredItems() {
        List<K> list = new ArrayList<>();
        // SparseBooleanArray keeps its keys in ascending order, so the result follows list order.
        for (int i = 0; i < selectedItems.size(); i++) {
            list.add(filtered_items.get(selectedItems.keyAt(i)));
        }
        return list;
    }

    public void setFilteredItems(List<K> items) {
        // The passed list is updated and sorted in place before both fields point at it.
        sortAndUpdate(items);
        // replaces the list of items
        this.source_items = items;
        this.filtered_items = items;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The refresh runs after the current message, and a failure there is logged
        // instead of thrown.
        final Handler handler = new Handler();
        handler.post(() -> {
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                QLog.e(SimpleListAdapter.class, e);
            }
        });
    }

    public void removeItem(K item) {
        source_items.remove(item);
        sort();
    }

    public void appendItem(K item) {
        source_items.add(item);
        sort();
    }

    public void appendItems(List<K> items) {
        source_items.addAll(items);
        sort();
    }

    public void sort() {
        sortAndUpdate(source_items);
        // When both fields hold the same list, as they do after construction or setFilteredItems,
        // every item reaches the updater twice.
        sortAndUpdate(filtered_items);
        // FORCE UPDATE
        final Handler handler = new Handler();
        // The full refresh waits 300 ms after sorting.
        handler.postDelayed(() -> {
            notifyDataSetChanged();
        }, 300);
    }

    /**
     * The updater runs before sorting, so the comparator sees the updated values.
     */
    private void sortAndUpdate(List<K> items) {
        if (mListUpdater != null) {
            for (K i : items) {
                mListUpdater.onUpdate(i);
            }
        }
        if (mListComparator != null) {
            Collections.sort(items, mListComparator);
        }
    }

    @Override
    public int getItemCount() {
        return filtered_items.size();
    }

    public void setBindViewHolderListener(BindViewHolderListener listener) {
        this.mBindListener = listener;
    }
}
