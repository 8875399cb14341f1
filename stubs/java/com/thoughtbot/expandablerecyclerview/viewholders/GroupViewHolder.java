// Stand-in for thoughtbot expandablerecyclerview (served only for the pre-AndroidX support library): holder of a group row that toggles its group on click.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;

public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int flatPos = getAbsoluteAdapterPosition();
        // Unlike the library, a click with no adapter position is ignored, and a true result
        // expands instead of collapsing.
        if (listener == null || flatPos == RecyclerView.NO_POSITION) return;
        if (listener.onGroupClick(flatPos)) {
            expand();
        } else {
            collapse();
        }
    }

    /** Called after a click expanded the group. */
    public void expand() {
    }

    /** Called after a click collapsed the group. */
    public void collapse() {
    }
}
