// Stand-in for thoughtbot ExpandableRecyclerView (com.thoughtbot:expandablerecyclerview, not served):
// ExpandableRecyclerViewAdapter, a RecyclerView adapter over groups whose children show only while
// their group is expanded (all groups start collapsed; tapping a group row toggles it).
package com.thoughtbot.expandablerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter implements OnGroupClickListener {
    static final int GROUP = 2;
    static final int CHILD = 1;

    private List<? extends ExpandableGroup> groups;
    // Expanded state by group index (not by group equality).
    private boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    /** Returns {group index, child index or -1 for the group row} of a flat position. */
    private int[] unflatten(int flatPos) {
        int pos = flatPos;
        for (int g = 0; g < groups.size(); g++) {
            if (pos == 0) return new int[]{g, -1};
            pos--;
            int children = expanded[g] ? groups.get(g).getItemCount() : 0;
            if (pos < children) return new int[]{g, pos};
            pos -= children;
        }
        throw new IndexOutOfBoundsException("position " + flatPos);
    }

    @Override
    public int getItemCount() {
        int count = groups.size();
        for (int g = 0; g < groups.size(); g++) {
            if (expanded[g]) count += groups.get(g).getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH gvh = onCreateGroupViewHolder(parent, viewType);
            gvh.setOnGroupClickListener(this);
            return gvh;
        }
        // Any view type other than GROUP gets a child holder here, whereas the library throws
        // IllegalArgumentException for an unknown view type.
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = unflatten(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, group);
            if (expanded[at[0]]) ((GVH) holder).expand();
            else ((GVH) holder).collapse();
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    /** Toggles the group at this flat position; returns true when it is now expanded. */
    @Override
    public boolean onGroupClick(int flatPos) {
        int g = unflatten(flatPos)[0];
        int children = groups.get(g).getItemCount();
        expanded[g] = !expanded[g];
        if (expanded[g]) notifyItemRangeInserted(flatPos + 1, children);
        else notifyItemRangeRemoved(flatPos + 1, children);
        return expanded[g];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);
}
