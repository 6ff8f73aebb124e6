/*
 * Holds one answer row of the expandable FAQ list and colours its text and links from resources
 * read through ExpandActivity.instance, which must already be set when a holder is created.
 */
package com.a;

import android.view.View;
import android.widget.TextView;

import cybetor.viddownloader.ExpandActivity;
import cybetor.viddownloader.R;

public class AnswerViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder {

    private TextView answerText;

    public AnswerViewHolder(View itemView) {
        super(itemView);

        answerText = (TextView) itemView.findViewById(R.id.list_item_artist_name);
        answerText.setTextColor(ExpandActivity.instance.getResources().getColor(R.color.text_black));
        answerText.setLinkTextColor(ExpandActivity.instance.getResources().getColor(R.color.linkColor));
    }

    public void setAnswer(String answer) {
        answerText.setText(answer);
    }
}
