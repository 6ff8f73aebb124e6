package com.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import cybetor.viddownloader.R;

/**
 * f builds question rows from raw_question, and e builds answer rows from raw_answer.
 */
public class FaqAdapter extends com.f.a.b_2 {

  public FaqAdapter(List groups) {
    super(groups);
  }

  @Override
  public QuestionViewHolder f(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_question, parent, false);
    return new QuestionViewHolder(view);
  }

  @Override
  public AnswerViewHolder e(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_answer, parent, false);
    return new AnswerViewHolder(view);
  }

  /**
   * The casts assume every group is a FaqGroup and the holder is an AnswerViewHolder. childIndex
   * indexes the list returned by c().
   */
  @Override
  public void a(com.f.a.c.a_2 holder, int flatPosition, com.f.a.b.a_2 group, int childIndex) {
    final AnswerViewHolder artistViewHolder = (AnswerViewHolder) holder;
    TextItem artist = ((FaqGroup) group).c().get(childIndex);
    artistViewHolder.setArtistName(artist.getText());
  }

  @Override
  public void a(com.f.a.c.b_2 holder, int flatPosition, com.f.a.b.a_2 group) {
    QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
    questionViewHolder.bindData(group);
  }

  /**
   * Does the same binding as the override above, with the holder typed for direct calls.
   */
  public void bindChildViewHolder(AnswerViewHolder holder, int flatPosition,
                                  com.f.a.b.a_2 group, int childIndex){

    TextItem answer = ((FaqGroup) group).c().get(childIndex);
    holder.setArtistName(answer.getText());
  }


  public void bindGroupViewHolder(QuestionViewHolder holder, int flatPosition,
                                  com.f.a.b.a_2 group){
   holder.bindData(group);
  }

}
