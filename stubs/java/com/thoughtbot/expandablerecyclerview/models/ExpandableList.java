// Stand-in for thoughtbot expandablerecyclerview (served only for the pre-AndroidX support library): groups plus their expanded flags, mapped to flat positions.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/**
 * Flat positions list each group row followed by its items when the group is expanded.
 */
public class ExpandableList {

    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    /** Number of rows of one group: its header plus its items when expanded. */
    public int numberOfVisibleItemsInGroup(int groupIndex) {
        return expandedGroupIndexes[groupIndex] ? groups.get(groupIndex).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += numberOfVisibleItemsInGroup(i);
        }
        return count;
    }

    /** Group index of the row at flatPos. */
    public int getGroupIndex(int flatPos) {
        int remaining = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            int rows = numberOfVisibleItemsInGroup(i);
            if (remaining < rows) return i;
            remaining -= rows;
        }
        throw new IndexOutOfBoundsException("Flat position " + flatPos + " is out of range");
    }

    /** Child index of the row at flatPos, or -1 when the row is a group header. */
    public int getChildIndex(int flatPos) {
        return flatPos - getFlattenedGroupIndex(getGroupIndex(flatPos)) - 1;
    }

    /** Flat position of a group's header row. */
    public int getFlattenedGroupIndex(int groupIndex) {
        int pos = 0;
        for (int i = 0; i < groupIndex; i++) {
            pos += numberOfVisibleItemsInGroup(i);
        }
        return pos;
    }
}
