/*
 * Shows the records of one ListaDinamica as a paged, scrolling list shaped by a search query and a
 * field/condition/value filter. The caller sets the model and terms through the setters before the
 * view is created, because onCreateView hands them to an activity-scoped
 * ListaDinamicaRecordsViewModel. A paged adapter is fed by observing that view model's LiveData
 * list. Changing a term afterwards does nothing until reset() is called, which passes the current
 * terms to the view model again and invalidates the live data source so paging reloads.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica.ListaDinamicaRecordsDataSourceFactory;
import br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica.ListaDinamicaRecordsPagedAdapter;
import br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica.ListaDinamicaRecordsViewModel;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;

import java.io.Serializable;
import java.util.Optional;

/**
 * Display the model list dynamically according to user search.
 * @see ListaDinamicaRecordsDataSourceFactory
 * @see ListaDinamicaRecordsViewModel
 */
public class ListaDinamicaSearchFragment extends Fragment {
    //Model to use
    private ListaDinamica listaDinamica;
    //terms for search, order and filter by other custom fields.
    private String searchQuery;
    /**
     * These three strings describe one extra filter and are passed to the view model together as
     * field, condition and value.
     */
    private String filterField;
    private String filterCond;
    private String filterValue;
    private ListaDinamica.RawField sortField;

    //The view holder listener.
    private SimpleViewHolder.ViewItemClickListener viewItemClickListener;

    /**
     * The usar data from caller activity/fragment.
     */
    private Serializable userData;

    public Serializable getUserData() {
        return userData;
    }

    public void setUserData(Serializable userData) {
        this.userData = userData;
    }

    public ListaDinamica getListaDinamica() {
        return listaDinamica;
    }

    public void setListaDinamica(ListaDinamica listaDinamica) {
        this.listaDinamica = listaDinamica;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getFilterField() {
        return filterField;
    }

    public void setFilterField(String filterField) {
        this.filterField = filterField;
    }

    public String getFilterCond() {
        return filterCond;
    }

    public void setFilterCond(String filterCond) {
        this.filterCond = filterCond;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public ListaDinamica.RawField getSortField() {
        return sortField;
    }

    public void setSortField(ListaDinamica.RawField sortField) {
        this.sortField = sortField;
    }

    //Flag for execution.
    private boolean allowExecution;

    public boolean isAllowExecution() {
        return allowExecution;
    }

    /**
     * Leaves the click listener null and allowExecution false, so the adapter receives those
     * values.
     */
    public ListaDinamicaSearchFragment() {
    }

    /**
     * Both values are stored only so initComponents can pass them to the
     * ListaDinamicaRecordsPagedAdapter it builds.
     */
    public ListaDinamicaSearchFragment(@NonNull SimpleViewHolder.ViewItemClickListener viewItemClickListener, boolean allowExecution) {
        this.viewItemClickListener = viewItemClickListener;
        this.allowExecution = allowExecution;
    }

    /**
     * The root view reference.
     */
    protected View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_base, container, false);
        initComponents();
        return view;
    }

    //UI Components.
    protected ProgressBar mProgressBar;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    //The view model for data source.
    private ListaDinamicaRecordsViewModel listaDinamicaRecordsViewModel;

    /**
     * Init the UI Components and the view holder aggregates.
     */
    private void initComponents() {
        // Declares that this fragment takes part in the host's options menu.
        setHasOptionsMenu(true);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mProgressBar = view.findViewById(R.id.progressBar);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The adapter also receives the model, so listaDinamica must already be set when the view
        // is created.
        ListaDinamicaRecordsPagedAdapter listaDinamicaRecordsPagedAdapter =
                new ListaDinamicaRecordsPagedAdapter(listaDinamica, viewItemClickListener, allowExecution);

        // The provider is scoped to the activity, so every fragment of the same activity shares
        // one view model and it outlives a recreated fragment view; prepare is therefore called
        // each time the view is built, so the current terms replace any earlier ones.
        listaDinamicaRecordsViewModel =
                ViewModelProviders.of(getActivity()).get(ListaDinamicaRecordsViewModel.class);
        listaDinamicaRecordsViewModel.prepare(listaDinamica, searchQuery, filterField, filterCond, filterValue);
        // The activity is the lifecycle owner, so each new PagedList is submitted to the adapter
        // while the activity is active.
        listaDinamicaRecordsViewModel.getLiveDataPagedList().observe(getActivity(), listaDinamicaRecordsPagedAdapter::submitList);

        mRecyclerView.setAdapter(listaDinamicaRecordsPagedAdapter);
    }

    /**
     * Reload the list with the current terms and scroll back to the top.
     */
    public void reset(){
        // Requires the view to have been created, since the view model field is assigned only in
        // initComponents. The terms are sent before invalidation, so the data source built after
        // invalidation is created only once the new terms have been handed over.
        listaDinamicaRecordsViewModel.prepare(listaDinamica, searchQuery, filterField, filterCond, filterValue);
        // When the view model has no factory yet, neither the invalidation nor the scroll to the
        // top happens.
        Optional.ofNullable(listaDinamicaRecordsViewModel.getDataSourceFactory()).ifPresent(factory -> {
            factory.getLiveData().getValue().invalidate();
            mRecyclerView.smoothScrollToPosition(0);
        });
    }

    /**
     * Clean up the search query.
     */
    public void clearSearchTerm(){
        // Only clears the field; the displayed list keeps the old results until reset() is called.
        setSearchQuery(null);
    }
}
