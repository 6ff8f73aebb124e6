/*
 * Connects FaqGroup data to an expandable list. Each group is a question row bound to its title,
 * and each TextItem in a group is an answer row bound to its text. The library calls the create
 * and bind overrides, and the two public bind methods do the same binding with typed holders.
 */
package com.a;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import cybetor.viddownloader.R;

/**
 * onCreateGroupViewHolder builds question rows from raw_question, and onCreateChildViewHolder builds answer rows from raw_answer.
 */
public class FaqAdapter extends com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter {

  /**
   * The list goes to the library unchanged, and its entries must be FaqGroup instances for the
   * casts in the bind methods.
   */
  public FaqAdapter(List groups) {
    super(groups);
  }

  @Override
  public QuestionViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_question, parent, false);
    return new QuestionViewHolder(view);
  }

  @Override
  public AnswerViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_answer, parent, false);
    return new AnswerViewHolder(view);
  }

  /**
   * The casts assume every group is a FaqGroup and the holder is an AnswerViewHolder. childIndex
   * indexes the list returned by getItems().
   */
  @Override
  public void onBindChildViewHolder(com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder holder, int flatPosition, com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group, int childIndex) {
    final AnswerViewHolder answerViewHolder = (AnswerViewHolder) holder;
    TextItem answer = ((FaqGroup) group).getItems().get(childIndex);
    answerViewHolder.setAnswer(answer.getText());
  }

  @Override
  public void onBindGroupViewHolder(com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder holder, int flatPosition, com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group) {
    QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
    // bindData sets the title only for FaqGroup instances.
    questionViewHolder.bindData(group);
  }

  /**
   * Same binding as onBindChildViewHolder, but the holder arrives already typed, so only the group
   * is cast.
   */
  public void bindChildViewHolder(AnswerViewHolder holder, int flatPosition,
                                  com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group, int childIndex){

    TextItem answer = ((FaqGroup) group).getItems().get(childIndex);
    holder.setAnswer(answer.getText());
  }


  /**
   * Same as onBindGroupViewHolder without the holder cast.
   */
  public void bindGroupViewHolder(QuestionViewHolder holder, int flatPosition,
                                  com.thoughtbot.expandablerecyclerview.models.ExpandableGroup group){
   holder.bindData(group);
  }

}
