/*
 * A generic fragment that shows a paged RecyclerView and hands all data work to a SetupLiveData
 * strategy supplied in the constructor. When the view is created, it calls createAdapter, then
 * bindAdapterAndViewModel, and then attaches the adapter. reset() forwards to the strategy's
 * reset. When the strategy is null, the list has no adapter and reset does nothing.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;

import java.util.Optional;

/**
 * This fragment is used with simple live data with predefined setup.
 */
public class LiveDataFragment extends Fragment {
    /**
     * The root view reference.
     */
    protected View view;

    //Used as search term.
    private String searchTerm;

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    /**
     * Hook method for setup live data and view model.
     */
    public interface SetupLiveData{
        /**
         * Called first, once per view creation; the returned adapter is attached to the
         * RecyclerView.
         */
        PagedListAdapter createAdapter();
        /**
         * Called after createAdapter, so the implementation can connect the adapter it just
         * created to its data source.
         */
        void bindAdapterAndViewModel();
        /**
         * Called from the fragment's reset(); reloading the data is left to the implementation.
         */
        void reset();
    }

    private SetupLiveData setupLiveData;

    /**
     * Only the strategy is taken here; the search term is kept separately, and this class never
     * reads it.
     */
    public LiveDataFragment(SetupLiveData setupLiveData) {
        this.setupLiveData = setupLiveData;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_base, container, false);
        initComponents();
        return view;
    }

    //UI Components.
    protected RecyclerView mRecyclerView;

    /**
     * Perform the init of the UI components.
     */
    private void initComponents() {
        setHasOptionsMenu(true);
        mRecyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Adapter creation and binding both happen before setAdapter, so the RecyclerView receives
        // an adapter that is already wired.
        Optional.ofNullable(setupLiveData).ifPresent(data -> {
            final PagedListAdapter adapter = data.createAdapter();
            data.bindAdapterAndViewModel();

            mRecyclerView.setAdapter(adapter);
        });
    }

    public void reset() {
        Optional.ofNullable(setupLiveData).ifPresent(SetupLiveData::reset);
    }
}
