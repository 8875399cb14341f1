/*
 * Shows a paged list of strings in a RecyclerView, with one TextViewHolder per row inflated from
 * item_line_viewholder. Rows are compared by plain string equality, so the list diff keeps any row
 * whose text has not changed. Each bound row stores its raw string as the holder's extra, and the
 * text from format goes to the holder along with the click listener, which may be null.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.indivPredef;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TextViewHolder;

public class IndivPredefPagedAdapter extends PagedListAdapter<String, TextViewHolder> {

    private static String KEY_PARAM = "_id";

    /**
     * Both checks count two strings as the same only when both are non-null and equal, so "A"
     * against "A" gives true, while a null on either side gives false and the row is treated as
     * different.
     */
    private static DiffUtil.ItemCallback<String> diffCallback = new DiffUtil.ItemCallback<String>() {
        @Override
        public boolean areItemsTheSame(String oldHashMap, String newHashMap) {
            boolean result = false;
            if (oldHashMap != null && newHashMap != null) {
                result = oldHashMap.equals(newHashMap);
            }
            return result;
        }

        @Override
        public boolean areContentsTheSame(String oldHashMap, String newHashMap) {
            boolean result = false;
            if (oldHashMap != null && newHashMap != null) {
                result = oldHashMap.equals(newHashMap);
            }
            return result;
        }
    };

    private SimpleViewHolder.ViewItemClickListener viewItemClickListener;

    /**
     * This form sets no click listener; the holder receives null as its listener.
     */
    public IndivPredefPagedAdapter() {
        this(null);
    }

    public IndivPredefPagedAdapter(SimpleViewHolder.ViewItemClickListener viewItemClickListener) {
        super(diffCallback);
        this.viewItemClickListener = viewItemClickListener;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_line_viewholder, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
        String item = getItem(position);
        // getItem gives null for a placeholder row whose page has not loaded yet, and such a row
        // is skipped here.
        if (item != null) {
            holder.setExtra(item);
            holder.onBindViewHolder(format(item), position, viewItemClickListener);
        }
    }

    /**
     * Returns the text unchanged. A subclass can override it to change what is displayed, while
     * setExtra still gets the raw item.
     */
    public String format(String text) {
        return text;
    }

}
