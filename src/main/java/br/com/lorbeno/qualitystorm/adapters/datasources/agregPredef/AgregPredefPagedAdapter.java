/*
 * Shows paged strings in a RecyclerView, one per row. It inflates the item_line_viewholder layout
 * and binds each string through TextViewHolder together with an optional click listener. The diff
 * callback counts two strings as the same item, with the same contents, exactly when both are
 * non-null and equal. format returns the string unchanged and is the point a subclass can override
 * to change the text shown.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.agregPredef;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TextViewHolder;

/**
 * POR DEFAULT MOSTRA O VALOR EM UMA LINHA
 */
public class AgregPredefPagedAdapter extends PagedListAdapter<String, TextViewHolder> {

    private SimpleViewHolder.ViewItemClickListener viewItemClickListener;
    private static String KEY_PARAM = "_id";


    public AgregPredefPagedAdapter() {
        // Without a listener, null is handed to every holder's bind call.
        this( null );
    }


    public AgregPredefPagedAdapter( SimpleViewHolder.ViewItemClickListener viewItemClickListener ) {
        super( diffCallback );
        this.viewItemClickListener = viewItemClickListener;
    }


    private static DiffUtil.ItemCallback<String> diffCallback = new DiffUtil.ItemCallback<String>() {


        @Override
        public boolean areItemsTheSame( @NonNull String oldItem, @NonNull String newItem ) {
            // Two null items compare as different, so they are never treated as the same row.
            if ( oldItem != null && newItem != null) {
                return oldItem.equals( newItem );
            } else {
                return false;
            }
        }

        @Override
        public boolean areContentsTheSame( String oldItem, String newItem ) {
            if ( oldItem != null && newItem != null) {
                return oldItem.equals( newItem );
            } else {
                return false;
            }
        }
    };


    @Override
    public TextViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_line_viewholder, parent, false );
        return new TextViewHolder( view );
    }


    @Override
    public void onBindViewHolder( TextViewHolder holder, int position ) {
        String item = super.getItem( position );
        // getItem returns null for positions that have not loaded yet, and those rows are left
        // unbound.
        if ( item != null ) {
            holder.onBindViewHolder( this.format( item ), position, this.viewItemClickListener );
        }
    }

    /**
     * The string returned here is what the holder displays.
     */
    public String format( String item ) {
        return item;
    }

}
