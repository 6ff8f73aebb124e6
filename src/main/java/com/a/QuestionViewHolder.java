/*
 * Holds one question row of the FAQ list and shows the group title. expand and collapse are empty,
 * so toggling a group leaves this row unchanged.
 */
package com.a;

import android.view.View;
import android.widget.TextView;

import cybetor.viddownloader.R;

public class QuestionViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

    private TextView questionText;

    public QuestionViewHolder(View itemView) {
        super(itemView);

        questionText = (TextView) itemView.findViewById(R.id.list_item_genre_name);
    }

    @Override
    public void expand() {

    }

    @Override
    public void collapse() {

    }

    public void bindData(com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group) {

        // Groups of other types leave the text as it was.
        if (group instanceof FaqGroup) {
            questionText.setText(group.getTitle());
        }
    }


}
