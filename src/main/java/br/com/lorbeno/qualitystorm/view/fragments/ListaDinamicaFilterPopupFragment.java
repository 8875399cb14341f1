package br.com.lorbeno.qualitystorm.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * This class controls and manage the list model filters. Basically it use the model fields
 * for filter and sort the data in search screen.
 * @see br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica.ListaDinamicaRecordsDataSourceFactory
 * @see br.com.lorbeno.qualitystorm.view.ActivityListaDinamicaSearch
 */
public class ListaDinamicaFilterPopupFragment extends BottomSheetDialogFragment {
    /**
     * Callbacks from this popup. Visibility is reported on attach and on detach; field changes are
     * reported only on detach.
     */
    public interface ListaDinamicaFilterPopupListener {
        void onVisibilityChanged(boolean visible);

        void onFilterFieldsChanged(List<ListaDinamica.RawField> filterFieldList);

        void onSortChanged(List<ListaDinamica.RawField> sortFieldList);
    }

    /**
     * Listener for filter and sort field changes.
     */
    private ListaDinamicaFilterPopupListener listaDinamicaFilterListener;

    public ListaDinamicaFilterPopupListener getListaDinamicaFilterListener() {
        return listaDinamicaFilterListener;
    }

    public void setListaDinamicaFilterListener(ListaDinamicaFilterPopupListener listaDinamicaFilterListener) {
        this.listaDinamicaFilterListener = listaDinamicaFilterListener;
    }

    /**
     * Model instance.
     */
    private ListaDinamica listaDinamica;

    public ListaDinamica getListaDinamica() {
        return listaDinamica;
    }

    public void setListaDinamica(ListaDinamica listaDinamica) {
        this.listaDinamica = listaDinamica;
    }

    /**
     * List of filters.
     */
    private List<ListaDinamica.RawField> filterFieldList;

    public List<ListaDinamica.RawField> getFilterFieldList() {
        return filterFieldList;
    }

    public void setFilterFieldList(List<ListaDinamica.RawField> filterFieldList) {
        this.filterFieldList = filterFieldList;
    }

    /**
     * List of sort data.
     */
    private List<ListaDinamica.RawField> sortFieldList;

    public List<ListaDinamica.RawField> getSortFieldList() {
        return sortFieldList;
    }

    public void setSortFieldList(List<ListaDinamica.RawField> sortFieldList) {
        this.sortFieldList = sortFieldList;
    }

    //Apply flags for change events.
    private boolean isFilterFieldsChanged;
    private boolean isSortFieldChanged;

    //The UI checkbox groups.
    private ChipGroup mCgFilterByFields;
    private ChipGroup mCgSortByFields;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_listadinamica_filtros, container, false);
        initComponents(view);
        return view;
    }

    /**
     * Init the component and setup the visual chips.
     * @param view the parent view.
     */
    private void initComponents(View view){
        mCgFilterByFields = view.findViewById(R.id.cg_filterBy);
        mCgSortByFields = view.findViewById(R.id.cg_sortBy);
        // Sorting allows one checked field at a time, while the filter group allows several.
        mCgSortByFields.setSingleSelection(true);
        // Chips are built from state set before the view is created, so listaDinamica,
        // filterFieldList and sortFieldList must all be set by then.
        prepareFilters(listaDinamica);
    }

    /**
     * The listener must be set before the fragment attaches, or the visible event is not sent.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(listaDinamicaFilterListener != null){
            listaDinamicaFilterListener.onVisibilityChanged(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(listaDinamicaFilterListener != null){
            listaDinamicaFilterListener.onVisibilityChanged(false);

            // A group is reported only if the user clicked one of its chips. An untouched group
            // sends nothing, so the caller keeps its previous selection for it.
            if(isFilterFieldsChanged){
                List<ListaDinamica.RawField> fieldsSelected = getFieldsSelected(mCgFilterByFields);
                listaDinamicaFilterListener.onFilterFieldsChanged(fieldsSelected);
            }

            if(isSortFieldChanged){
                List<ListaDinamica.RawField> fieldsSelected = getFieldsSelected(mCgSortByFields);
                listaDinamicaFilterListener.onSortChanged(fieldsSelected);
            }
        }
    }

    /**
     * Creates the visual chips for the filter and sort data from the model fields.
     * @param listaDinamica the model instance for filter and sort.
     */
    private void prepareFilters(@lombok.NonNull ListaDinamica listaDinamica){
        // Clearing first keeps chips from doubling when the view is created again.
        mCgFilterByFields.removeAllViews();
        mCgSortByFields.removeAllViews();

        // Each model field gets one chip in each group. The chip is tagged with the RawField so
        // getFieldsSelected can recover it.
        listaDinamica.rawFields().forEach(field -> {
            Chip chip;
            chip = new Chip(getContext());
            chip.setText(field.getLabel());
            chip.setTag(field);
            chip.setCheckable(true);
            chip.setChecked(false);
            // The flag is raised on any click, even one that ends with the same selection as
            // before.
            chip.setOnClickListener(v -> isFilterFieldsChanged = true);
            mCgFilterByFields.addView(chip);
            // A field is matched by getField(), so a previous selection is checked again even when
            // it holds different RawField instances.
            if(filterFieldList.stream().anyMatch(filterField -> filterField.getField().equals(field.getField()))){
                chip.setChecked(true);
            }

            chip = new Chip(getContext());
            chip.setText(field.getLabel());
            chip.setTag(field);
            chip.setCheckable(true);
            chip.setOnClickListener(v -> isSortFieldChanged = true);
            mCgSortByFields.addView(chip);
            // With single selection on, if several fields match, only the last one checked stays
            // checked.
            if(sortFieldList.stream().anyMatch(sortField -> sortField.getField().equals(field.getField()))){
                chip.setChecked(true);
            }
        });
    }

    /**
     * Get the selected chips and morph to a list of fields.
     * @param cgCheckboxGroup the checkbox group where the user can choices of some field to filter and sort.
     * @return The list of selected fields.
     */
    private List<ListaDinamica.RawField> getFieldsSelected(ChipGroup cgCheckboxGroup){
        // The result follows chip order, which is the rawFields() order. The entries are the chip
        // tags, not the instances passed in. The list is empty when nothing is checked.
        List<ListaDinamica.RawField> fieldsSelected = new LinkedList<>();
        for(int i = 0; i < cgCheckboxGroup.getChildCount(); i++){
            Chip chip = (Chip) cgCheckboxGroup.getChildAt(i);

            if(chip.isChecked()){
                ListaDinamica.RawField field = (ListaDinamica.RawField) chip.getTag();
                fieldsSelected.add(field);
            }
        }

        return fieldsSelected;
    }
}
