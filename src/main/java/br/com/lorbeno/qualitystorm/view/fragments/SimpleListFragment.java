/*
 * Base for list screens that builds a RecyclerView with a SimpleListAdapter and fills it from the
 * subclass's count and getData. Full reloads come from several places: updateDataset, which
 * onCreateView runs once; the adapter's ListFilter when the search text changes; and setItems when
 * a caller supplies a ready list. Paging appends further results through loadItems when the user
 * scrolls to the end. mTextFilter and mSearchOffset are the shared query state passed into
 * getData, and mLoadGeneration lets only the newest updateDataset result reach the adapter. Item
 * clicks are forwarded to onListItemClick.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.SimpleListAdapter;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.view.fragments.listeners.OnBackPressedFragmentListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SimpleListFragment<K, T extends SimpleViewHolder> extends Fragment implements OnBackPressedFragmentListener {
    /**
     * With this default the scroll check totalItemCount >= getPageSize() only passes once the
     * adapter holds Integer.MAX_VALUE items, so paging happens only in subclasses that override
     * getPageSize.
     */
    public static final int DEFAULT_PAGE_SIZE = Integer.MAX_VALUE;

    protected View view;
    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Lowercased search text from ListFilter, or null for no filter. It is kept across reloads, so
     * updateDataset and loadItems reuse it.
     */
    protected Object mTextFilter;
    /**
     * Marker for the next page, set by subclasses from the last loaded item and passed to getData
     * by loadItems. Every full reload clears it to null.
     */
    protected Object mSearchOffset;


    protected List<K> mItems = new ArrayList<>();
    protected SimpleListAdapter mAdapter;
    /**
     * Total expected items, taken from count() or from the size of a list given to setItems. The
     * scroll listener treats the list as complete once the adapter holds at least this many.
     */
    protected long mDatabaseItemsCount;

    protected boolean isLoading;

    /**
     * Raised by every updateDataset and setItems call; an updateDataset result is applied only if
     * no newer call has raised it since.
     */
    private final AtomicInteger mLoadGeneration = new AtomicInteger();

    protected SimpleListAdapter.BindViewHolderListener mBindListener;

    protected void setSearchOffset(Object objectOffSet) {
        this.mSearchOffset = objectOffSet;
    }

    public void setBindViewHolderListener(SimpleListAdapter.BindViewHolderListener bindListener) {
        mBindListener = bindListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(getFragmentLayout(), container, false);
        setHasOptionsMenu(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);

        // The adapter starts empty and updateDataset below fills it asynchronously.
        // getHolderClassModel and getComparator are read here, while the view is created.
        mAdapter = new SimpleListAdapter<>(getActivity(), new LinkedList<>(), getHolderClassModel(), new ListFilter());
        mAdapter.setSorter(getComparator());
        if(mBindListener != null) {
            mAdapter.setBindViewHolderListener(mBindListener);
        }
        mRecyclerView.setAdapter(mAdapter);
        // Drops the adapter's index argument and forwards the position to onListItemClick.
        mAdapter.addViewItemClickListener((view, obj, index, position) -> SimpleListFragment.this.onListItemClick(view, obj, position));
        updateDataset();
        return view;
    }

    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

            boolean isLastPage = false;
            // Example: count() gave 40 and the adapter holds 20, so another page may exist; with
            // 40 or more items this is the last page.
            if(totalItemCount >= mDatabaseItemsCount) {
                isLastPage = true;
            }

            if(!isLoading && !isLastPage) {
                // True when the last visible row reaches the end, e.g. first visible 14 plus 6
                // visible equals 20 items. findFirstVisibleItemPosition yields -1 when nothing is
                // laid out, which the second check excludes.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && pastVisiblesItems >= 0) {
                    if (totalItemCount >= getPageSize()) {
                        loadItems();
                    }
                }
            }
        }
    };

    protected void loadItems() {
        // isLoading stays true until the posted task ends, so further scroll events do not queue a
        // second load.
        showRefreshLoading(true);

        isLoading = true;
        // A Handler made without a Looper binds to the calling thread. Because this is reached
        // from onScrolled, getData runs later on the main thread, not in the background.
        Handler handler = new Handler();
        handler.post(() -> {
            List<K> list = getData(mTextFilter, mSearchOffset);
            mAdapter.appendItems(list);
            isLoading = false;
            showRefreshLoading(false);
        });
    }

    public SimpleListAdapter getAdapter() {
        return mAdapter;
    }

    protected void setItems(List<K> lst) {
        // This path is not checked against the generation. Raising the counter makes any
        // updateDataset still running drop its own result.
        mSearchOffset = null;
        mLoadGeneration.incrementAndGet();
        CompletableFuture.runAsync(() -> {
            // Using the list size as the total marks it as the last page, so scrolling does not
            // try to load more.
            mDatabaseItemsCount = lst.size();
            mItems = lst;
            // requireActivity throws if the fragment is detached, which ends this task without
            // updating the adapter.
            requireActivity().runOnUiThread(() -> {
                if(mAdapter != null) {
                    mAdapter.setFilteredItems(mItems);
                }
            });
        });
    }

    /**
     * count and getData run on the common ForkJoinPool. Only the field and adapter updates of the
     * latest load are posted to the UI thread. getData asks for the first page: another load may
     * set mSearchOffset meanwhile.
     */
    public void updateDataset() {
        mSearchOffset = null;
        final int generation = mLoadGeneration.incrementAndGet();
        CompletableFuture.runAsync(() -> {
            long itemsCount = count();
            List<K> items = getData(mTextFilter, null);
            requireActivity().runOnUiThread(() -> {
                // A newer updateDataset or setItems has started, e.g. this task holds generation 3
                // while the counter reads 4, so its result is stale and dropped.
                if(generation != mLoadGeneration.get()) {
                    return;
                }
                mDatabaseItemsCount = itemsCount;
                mItems = items;
                if(mAdapter != null) {
                    mAdapter.setFilteredItems(mItems);
                }
            });
        });
    }

    public void showRefreshLoading(boolean show) {
        // Shows either the progress bar or the list. It needs the views from onCreateView and must
        // run on the main thread.
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);

    }

    public void smoothScrollToLastPosition() {
        mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount());
    }

    protected int getFragmentLayout() {
        return R.layout.fragment_list_base;
    }

    public Comparator<K> getComparator() {
        return null;
    }

    /**
     * Must work off the main thread: updateDataset calls it on the common ForkJoinPool, ListFilter
     * on the filter's worker thread, and loadItems on the main thread. offSetFilter is null for a
     * first page.
     */
    protected abstract List<K> getData(Object textFilter, Object offSetFilter);

    /**
     * Called on a background thread before getData in each updateDataset.
     */
    protected abstract long count();

    protected abstract void onListItemClick(View view, Object obj, int position);

    public abstract Class<T> getHolderClassModel();

    public abstract String getTitle();

    public abstract int getLayoutModel();

    public int getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }

    class ListFilter extends Filter {


        public ListFilter() {

        }

        @Override
        protected FilterResults performFiltering(CharSequence text) {
            // performFiltering runs on Filter's worker thread. The lowercased text goes into the
            // shared field so later reloads and pages keep the same filter, and an empty string
            // turns filtering off.
            mTextFilter = text.toString().toLowerCase();
            if(mTextFilter.toString().isEmpty()) {
                mTextFilter = null;
            }
            // A new search starts from the first page.
            mSearchOffset = null;
            final FilterResults filterResults = new FilterResults();
            List<K> objList = getData(mTextFilter, mSearchOffset);
            filterResults.values = objList;
            filterResults.count = objList.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the main thread, where the adapter may be updated. This path
            // changes neither mLoadGeneration nor mDatabaseItemsCount.
            mAdapter.setFilteredItems((List< K >) results.values);
        }
    }

    public interface SimpleViewHolderCreatorListener<T> {
        void onPostCreateViewHolder(T viewHolder);
        void onPostBindViewHolder(T viewHolder);
    }
}
