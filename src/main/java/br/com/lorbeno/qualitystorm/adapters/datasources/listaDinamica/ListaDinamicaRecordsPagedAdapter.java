/*
 * Shows paged map records in a RecyclerView, using row_search_result rows. Records are matched by
 * their "_id" entry, compared as strings, so a reloaded page keeps the rows whose id has not
 * changed. Each holder gets listaDinamica and allowExecution when it is created, and each bind
 * passes the record, its position and the click listener to the holder.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;

import java.util.HashMap;

public class ListaDinamicaRecordsPagedAdapter extends PagedListAdapter<HashMap, ListaDinamicaRecordsViewHolder> {

    /**
     * Key whose value identifies a record. Values are compared through String.valueOf, so the
     * number 5 and the string "5" match, and a null value compares as "null".
     */
    private static String KEY_PARAM = "_id";

    private static DiffUtil.ItemCallback<HashMap> diffCallback = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame(HashMap oldHashMap, HashMap newHashMap) {
            boolean result = false;
            // A record with no "_id" entry on either side never matches, so DiffUtil treats it as
            // a removed and an inserted item.
            if (oldHashMap.containsKey(KEY_PARAM) && newHashMap.containsKey(KEY_PARAM)) {
                result = String.valueOf(oldHashMap.get(KEY_PARAM))
                        .equals(String.valueOf(newHashMap.get(KEY_PARAM)));
            }
            return result;
        }

        @Override
        public boolean areContentsTheSame(HashMap oldHashMap, HashMap newHashMap) {
            boolean result = false;
            // Contents are judged by the id alone, so a record that keeps its id but changes other
            // entries counts as unchanged and is not rebound.
            if (oldHashMap.containsKey(KEY_PARAM) && newHashMap.containsKey(KEY_PARAM)) {
                result = String.valueOf(oldHashMap.get(KEY_PARAM))
                        .equals(String.valueOf(newHashMap.get(KEY_PARAM)));
            }
            return result;
        }
    };
    private ListaDinamica listaDinamica;
    private SimpleViewHolder.ViewItemClickListener viewItemClickListener;
    private boolean allowExecution;

    public ListaDinamicaRecordsPagedAdapter(ListaDinamica listaDinamica, SimpleViewHolder.ViewItemClickListener viewItemClickListener, boolean allowExecution) {
        super(diffCallback);
        this.listaDinamica = listaDinamica;
        this.viewItemClickListener = viewItemClickListener;
        this.allowExecution = allowExecution;
    }

    @NonNull
    @Override
    public ListaDinamicaRecordsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_search_result, parent, false);
        return new ListaDinamicaRecordsViewHolder(view, listaDinamica, allowExecution);
    }

    @Override
    public void onBindViewHolder(@NonNull ListaDinamicaRecordsViewHolder holder, int position) {
        // getItem can return null for a row whose page has not loaded when placeholders are on;
        // the value goes to the holder as is, so the holder receives that null.
        holder.onBindViewHolder(getItem(position), position, viewItemClickListener);
    }

}
