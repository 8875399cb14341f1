// Stand-in for thoughtbot expandablerecyclerview (served only for the pre-AndroidX support library): RecyclerView adapter of groups that expand and collapse on click.
package com.thoughtbot.expandablerecyclerview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Rows are flattened: each group row is followed by its items while the group is expanded. All
 * groups start collapsed.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    private static final String EXPAND_STATE_KEY = "expandable_recyclerview_adapter_expand_state";
    private static final int VIEW_TYPE_CHILD = 1;
    private static final int VIEW_TYPE_GROUP = 2;

    protected ExpandableList expandableList;
    private OnGroupClickListener groupClickListener;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.expandableList = new ExpandableList(groups);
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Other view types get a child holder here; the library throws IllegalArgumentException
        // for an unknown type.
        if (viewType == VIEW_TYPE_GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpandableGroup group = expandableList.groups.get(expandableList.getGroupIndex(position));
        int childIndex = expandableList.getChildIndex(position);
        if (childIndex < 0) {
            // The library then calls the holder's expand or collapse to match the stored state;
            // this stub calls neither.
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, childIndex);
        }
    }

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return expandableList.getChildIndex(position) < 0 ? VIEW_TYPE_GROUP : VIEW_TYPE_CHILD;
    }

    /**
     * Click on a group row: toggles it, then tells the listener set by setOnGroupClickListener.
     * Returns true when the group is now expanded.
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        // The library returns true when the click collapsed the group, the opposite of this
        // result.
        boolean expanded = toggleGroup(flatPos);
        if (groupClickListener != null) {
            groupClickListener.onGroupClick(flatPos);
        }
        return expanded;
    }

    /**
     * Expands or collapses the group whose row is at flatPos and returns true when it is now
     * expanded.
     */
    public boolean toggleGroup(int flatPos) {
        int groupIndex = expandableList.getGroupIndex(flatPos);
        int groupPos = expandableList.getFlattenedGroupIndex(groupIndex);
        int count = expandableList.groups.get(groupIndex).getItemCount();
        boolean expand = !expandableList.expandedGroupIndexes[groupIndex];
        expandableList.expandedGroupIndexes[groupIndex] = expand;
        // The library also reports the header row as changed; here only child rows are announced.
        if (count > 0) {
            if (expand) {
                notifyItemRangeInserted(groupPos + 1, count);
            } else {
                notifyItemRangeRemoved(groupPos + 1, count);
            }
        }
        return expand;
    }

    /** Whether the group whose row is at flatPos is expanded. */
    public boolean isGroupExpanded(int flatPos) {
        return expandableList.expandedGroupIndexes[expandableList.getGroupIndex(flatPos)];
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
    }

    public List<? extends ExpandableGroup> getGroups() {
        return expandableList.groups;
    }

    /** Saves which groups are expanded. */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBooleanArray(EXPAND_STATE_KEY, expandableList.expandedGroupIndexes);
    }
}
