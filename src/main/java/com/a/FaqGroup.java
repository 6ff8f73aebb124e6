/*
 * Holds the TextItem answers of one question title as an expandable group, and its equality and
 * hash code depend only on groupId.
 */
package com.a;

import java.util.List;

public class FaqGroup extends com.thoughtbot.expandablerecyclerview.models.ExpandableGroup<TextItem> {
    private int groupId;

    public FaqGroup(String title, List<TextItem> items) {
        super(title, items);
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        else if (!(obj instanceof FaqGroup)){
            return  false;
        }
        else{
            FaqGroup group = (FaqGroup) obj;
            // Title and items are not compared, so any two groups with the same groupId are equal.
            if (this.getGroupId() != group.getGroupId()){
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return this.getGroupId();
    }
}
