// Stand-in for thoughtbot ExpandableRecyclerView (com.thoughtbot:expandablerecyclerview, not served):
// OnGroupClickListener, told by a group row that it was tapped.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    /** Returns true when the group is expanded after the click. */
    boolean onGroupClick(int flatPos);
}
