/*
 * An expandable RecyclerView adapter that shows test blocks as groups and their TesteItems as
 * children. It keeps the last holder bound for each item and for each group in hash maps. A result
 * change reported by an item's input validator uses these maps to redraw that row and the rows
 * bound to it. On each gauge batch reading, a listener finds the next pending external-reading
 * item in the same block and hands it to GaugeHelper. It then either scrolls to that item or
 * leaves its flat index in lastIndex. Duplicate and remove requests from group holders go through
 * BlocoHelper and are reported to the ListChangeListener.
 */
package br.com.lorbeno.qualitystorm.adapters.list;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.group.BlocoExpandableGroup;
import br.com.lorbeno.qualitystorm.adapters.group.BlocoViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolder;
import br.com.lorbeno.qualitystorm.data.TesteItemInputValidator;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.BlocoHelper;
import br.com.lorbeno.qualitystorm.helpers.GaugeHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class TesteExpandableListAdapter extends ExpandableRecyclerViewAdapter<BlocoViewHolder, TesteItemViewHolder> {

    /**
     * Holders stay in this map after RecyclerView recycles them, so a cached holder may now show a
     * different item. Lookups check getData() before trusting an entry.
     */
    private HashMap<TesteItem, TesteItemViewHolder> mCachedViewHolders;
    private HashMap<BlocoExpandableGroup, BlocoViewHolder> mCachedBlocoExpandableGroup;
    private Filter mFilter;
    private ListChangeListener listChangeListener;
    private RecyclerView mRecyclerView;
    private GaugeHelper mGaugeHelper;
    private GaugeHelper.GaugeBatchListener mGaugeBatchListener;
    private TesteHelper mTesteHelper;
    private Context mContext;
    private boolean mReadonly;
    /**
     * Flat index of the next pending item when the listener could not scroll to it; null once it
     * has scrolled.
     */
    private Integer lastIndex;

    public TesteExpandableListAdapter(Context context, TesteHelper mHelper, List<? extends ExpandableGroup> groups
            , boolean isReadonly
            , ExpandableListFilter filter
            , ListChangeListener listener) {
        super(groups);
        mContext = context;
        mTesteHelper = mHelper;
        mGaugeHelper = GaugeHelper.getInstance();
        mCachedViewHolders = new HashMap<>();
        mCachedBlocoExpandableGroup = new HashMap<>();
        mReadonly = isReadonly;
        mFilter = filter;
        listChangeListener = listener;
        // moves to the next pending external reading item of the same block
        mGaugeHelper.addGaugeBatchListener(mGaugeBatchListener = (item, value) -> {
            if (item != null) {
                // Counts flat positions as if every group were expanded. With groups A (3 items)
                // and B (2 items), and a reading from B, index is 4 after A, and B's first child
                // gets 5.
                int index = 0;
                for (int i = 0; i < getGroups().size(); i++) {
                    BlocoExpandableGroup group = (BlocoExpandableGroup) getGroups().get(i);
                    if (Objects.equals(group.getTesteBlocos().getFieldTimestamp(), item.getTesteBlocoFieldTimestamp())) {
                        List<TesteItem> children = group.getItems();
                        for (int j = 0; j < children.size(); j++) {
                            index++;
                            TesteItem children_item = children.get(j);
                            // Skips the item just read, items that are not external readings, and
                            // items that already have a result.
                            if (Objects.equals(item.getItemTesteId(), children_item.getItemTesteId())
                                    || !children_item.isLeituraExterna() || children_item.resultadoTesteItem().getResultado() != null) {
                                continue;
                            }
                            TesteItemViewHolder viewHolder = getTesteItemViewHolder(children_item);
                            // A recycled holder now bound to another item is dropped, so
                            // GaugeHelper receives null instead of the wrong row.
                            if (viewHolder != null && !Objects.equals(viewHolder.getData(), children_item)) {
                                viewHolder = null;
                            }
                            mGaugeHelper.setTesteItemAndViewHolder(children_item, viewHolder);
                            lastIndex = index;
                            if (viewHolder != null && ActivityTeste.getInstance() != null) {
                                if (mRecyclerView != null) {
                                    // A selected holder scrolls to its own adapter position, which
                                    // is ignored while it is -1 (not bound); otherwise the
                                    // computed index is used.
                                    if (mGaugeHelper.isTesteItemSelected(viewHolder)) {
                                        int adapterPosition = viewHolder.getAbsoluteAdapterPosition();
                                        if (adapterPosition > -1) {
                                            mRecyclerView.smoothScrollToPosition(adapterPosition);
                                        }
                                    } else {
                                        mRecyclerView.smoothScrollToPosition(index);
                                    }
                                    // Cleared only after a scroll. If there is no holder, no
                                    // activity or no RecyclerView, the index stays for
                                    // getLastIndex callers.
                                    lastIndex = null;
                                }
                            }
                            // Stops at the first pending item; the return below ends the walk even
                            // when the block has none left.
                            return;
                        }
                        return;
                    } else {
                        // Skips the header plus all children of a non-matching group.
                        index += group.getItems().size() + 1;
                    }
                }
            }
        });
    }

    public Integer getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(Integer lastIndex) {
        this.lastIndex = lastIndex;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mGaugeHelper.addGaugeBatchListener(mGaugeBatchListener);
    }

    /**
     * A replaced adapter stops following the gauge's readings until it is attached again.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mGaugeHelper.removeGaugeBatchListener(mGaugeBatchListener);
    }

    @Override
    public BlocoViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        BlocoViewHolder mItemViewHolder;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_testes_bloco, parent, false);
        mItemViewHolder = new BlocoViewHolder(v);
        return mItemViewHolder;
    }

    @Override
    public void onBindGroupViewHolder(BlocoViewHolder holder, int flatPosition, ExpandableGroup group) {
        BlocoExpandableGroup mGroup = (BlocoExpandableGroup) group;
        holder.onBindViewHolder(mTesteHelper.getTeste(), mGroup, flatPosition, mBlocoChangeListener);
        mCachedBlocoExpandableGroup.put(mGroup, holder);
    }

    @Override
    public TesteItemViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        TesteItemViewHolder mItemViewHolder;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_testes_base, parent, false);
        mItemViewHolder = new TesteItemViewHolder(v);
        return mItemViewHolder;
    }

    @Override
    public void onBindChildViewHolder(TesteItemViewHolder holder, int position, ExpandableGroup group, int childIndex) {
        BlocoExpandableGroup mGroup = (BlocoExpandableGroup) group;
        // Reads the holder cached by onBindGroupViewHolder; it is passed to the child holder along
        // with the item.
        BlocoViewHolder mBlocoViewHolder = mCachedBlocoExpandableGroup.get(mGroup);
        TesteItem item = mGroup.getItems().get(childIndex);
        item.getInputValidator().addResultadoTesteItemChangeListener(mRtiItemChangeListener);
        holder.setReadonly(mReadonly);
        holder.onBindViewHolder(item, position, mBlocoViewHolder, null);
        // Replaces any older holder entry for this item, so the map always points at the latest
        // holder bound to it.
        mCachedViewHolders.put(item, holder);
    }

    public TesteItemViewHolder getTesteItemViewHolder(TesteItem item) {
        return mCachedViewHolders.get(item);
    }

    private TesteItemInputValidator.ResultadoTesteItemChangeListener mRtiItemChangeListener = new TesteItemInputValidator.ResultadoTesteItemChangeListener() {
        @Override
        public void onChange(TesteItem testeItem, ResultadoTesteItem resultadoTesteItem, Object value) {
            // Redraws the changed row first, then updates linked results before bound rows
            // refresh, so they show the new values. The changed item itself is excluded from that
            // second pass.
            if (testeItem != null) {
                if (mCachedViewHolders.containsKey(testeItem)) {
                    TesteItemViewHolder holder = mCachedViewHolders.get(testeItem);
                    if (holder != null) {
                        holder.updateAll();
                    }
                }
                // UPDATE LINKED ITEM
                mTesteHelper.updateLinkedResults(testeItem);
                for (TesteItem bItem : mTesteHelper.getBoundTesteItems(testeItem)) {
                    if (mCachedViewHolders.containsKey(bItem) && !testeItem.equals(bItem)) {
                        TesteItemViewHolder holder = mCachedViewHolders.get(bItem);
                        if (holder != null) {
                            holder.updateResult();
                        }
                    }
                }
            }
        }

        @Override
        public void onException(TesteItem testeItem, ResultadoTesteItem resultadoTesteItem, Exception e) {
            QLog.e(TesteExpandableListAdapter.class, e);
        }
    };


    private BlocoViewHolder.BlocoViewHolderChangeListener mBlocoChangeListener = new BlocoViewHolder.BlocoViewHolderChangeListener() {
        @Override
        public void onDuplicateRequest(Teste teste, BlocoExpandableGroup blocoExpandableGroup) {
            // The default text is the block's name, taken only when both the TesteBlocos and its
            // bloco() are present.
            String defaultValue = null;
            TesteBlocos bloco = blocoExpandableGroup.getTesteBlocos();
            if (bloco != null && bloco.bloco() != null) {
                defaultValue = bloco.getNome();
            }
            AlertDialog dialog = MessageHelper.inputTextDialog(mContext, defaultValue, new MessageHelper.InputTextDialogListener() {
                @Override
                public void submit(String newValue) {
                    // Empty input is ignored, and the listener fires only when BlocoHelper reports
                    // that the duplicate succeeded.
                    if (!TextUtils.isEmpty(newValue)) {
                        // ATUALIZA O TESTE
                        if (BlocoHelper.duplicate(teste, newValue, blocoExpandableGroup, mTesteHelper)) {
                            if (listChangeListener != null) {
                                listChangeListener.onListChanged();
                            }
                        }
                    }
                }

                @Override
                public void cancel() {
                    // DO NOTHING
                }
            });
            // The cast requires the adapter's context to be an AppCompatActivity.
            MessageHelper.showDialog((AppCompatActivity) mContext, dialog);
        }

        @Override
        public void onRemoveRequest(Teste teste, BlocoExpandableGroup blocoExpandableGroup) {
            // ATUALIZA O GRUPO
            if (BlocoHelper.remove(blocoExpandableGroup, mTesteHelper)) {
                if (listChangeListener != null) {
                    listChangeListener.onListChanged();
                }
            }
        }
    };

    public Filter getFilter() {
        return mFilter;
    }

    public void updateAllItems() {
        // Covers only holders cached so far, refreshing both values and UI.
        for (TesteItemViewHolder holder : mCachedViewHolders.values()) {
            holder.updateAll();
            holder.updateUI();
        }
    }

    public void showPendingErrors() {
        for (TesteItemViewHolder holder : mCachedViewHolders.values()) {
            TesteItem item = holder.getData();
            if (item != null) {
                ResultadoTesteItem rti = item.resultadoTesteItem();
                // A row is flagged when its result has an untested option selected, or else when
                // an option result is missing. A null result goes straight to the second check.
                boolean error = rti != null && rti.isUntestedSelected();
                if (!error) {
                    error = item.hasOpcaoResultadoItemMissing();
                }
                holder.setError(error);
            }
        }
    }

    private void notifyGroupDataChanged() {
        // Resizes the library's expanded flags to the current group count, with every group
        // collapsed.
        expandableList.expandedGroupIndexes = new boolean[getGroups().size()];
        for (int i = 0; i < getGroups().size(); i++) {
            expandableList.expandedGroupIndexes[i] = false;
        }
    }

    public void expandGroup(int groupIndex) {
        // toggleGroup runs only when the state differs, so repeated calls leave the group as it
        // is.
        if (isGroupExpanded(groupIndex)) {
            return;
        }
        toggleGroup(groupIndex);
    }

    public void collpaseGroup(int groupIndex) {
        if (!isGroupExpanded(groupIndex)) {
            return;
        }
        toggleGroup(groupIndex);
    }

    public void expandAllGroups() {
        // Expands from the last group to the first.
        for (int i = getGroups().size() - 1; i >= 0; i--) {
            expandGroup(i);
        }
    }

    public void collapseAllGroups() {
        for (int i = 0; i < getGroups().size(); i++) {
            collpaseGroup(i);
        }
    }

    public static class ExpandableListFilter extends Filter {

        @NonNull
        private Teste mTeste;

        /**
         * Lets equals stay symmetric with subclasses, which can refuse equality by overriding
         * this.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof ExpandableListFilter;
        }

        /**
         * Equality and hashCode depend only on mTeste.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ExpandableListFilter)) return false;
            final ExpandableListFilter other = (ExpandableListFilter) o;
            if (!other.canEqual(this)) return false;
            final Object this$mTeste = this.getMTeste();
            final Object other$mTeste = other.getMTeste();
            if (this$mTeste == null ? other$mTeste != null : !this$mTeste.equals(other$mTeste))
                return false;
            return true;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $mTeste = this.getMTeste();
            result = result * PRIME + ($mTeste == null ? 43 : $mTeste.hashCode());
            return result;
        }

        public void setMTeste(@NonNull final Teste mTeste) {
            // Rejects null explicitly, as the constructor does, so mTeste is never null.
            if (mTeste == null) {
                throw new NullPointerException("mTeste is marked non-null but is null");
            }
            this.mTeste = mTeste;
        }

        public String toString() {
            return "TesteExpandableListAdapter.ExpandableListFilter(mTeste=" + this.getMTeste() + ")";
        }

        public ExpandableListFilter(@NonNull final Teste mTeste) {
            if (mTeste == null) {
                throw new NullPointerException("mTeste is marked non-null but is null");
            }
            this.mTeste = mTeste;
        }

        @NonNull
        public Teste getMTeste() {
            return this.mTeste;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filteredResults = new FilterResults();
            if (getTeste() != null) {
                // An empty constraint yields null values, meaning no filter. A non-empty one
                // searches items by name, ordered by block, and groups the matches. No match gives
                // an empty list with count 0.
                if (!TextUtils.isEmpty(constraint.toString().toLowerCase())) {
                    List<BlocoExpandableGroup> newList = new LinkedList<>();
                    List<TesteItem> tempList = mTeste.testeItemsByNomeLikeOrderByBloco(constraint.toString());
                    if (!ListUtils.isEmpty(tempList)) {
                        // DO FILTER
                        newList = BlocoHelper.convertToBlocoExpandableGroupList(tempList);
                    }
                    filteredResults.values = newList;
                    filteredResults.count = newList.size();
                } else {
                    filteredResults.values = null;
                }
            }
            return filteredResults;
        }

        protected Teste getTeste() {
            return mTeste;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }

    public interface ListChangeListener {
        void onListChanged();
    }

}
