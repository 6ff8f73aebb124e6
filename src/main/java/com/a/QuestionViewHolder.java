package com.a;

import android.view.View;
import android.widget.TextView;

import cybetor.viddownloader.R;

public class QuestionViewHolder extends com.f.a.c.b_2 {

    private TextView genreName;

    public QuestionViewHolder(View itemView) {
        super(itemView);

        genreName = (TextView) itemView.findViewById(R.id.list_item_genre_name);
    }

    @Override
    public void y() {

    }

    @Override
    public void z() {

    }

    /**
     * Only a FaqGroup sets the title. Any other group leaves the previous text on a recycled row.
     */
    public void bindData(com.f.a.b.a_2 g) {

        if (g instanceof FaqGroup) {
            genreName.setText(g.b());
        }
    }


}
