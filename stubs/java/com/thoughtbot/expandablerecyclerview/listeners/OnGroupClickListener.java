// Stand-in for thoughtbot expandablerecyclerview (served only for the pre-AndroidX support library): group row click listener.
package com.thoughtbot.expandablerecyclerview.listeners;

/**
 * The library's listener returns false when the click expanded the group and true when it
 * collapsed it.
 */
public interface OnGroupClickListener {

    /**
     * @param flatPos flat position of the clicked group row
     * @return true when the group is expanded after the click
     */
    boolean onGroupClick(int flatPos);
}
