/*
 * Lists comments in a RecyclerView. Each non-null Comment becomes a row with user name, text, like
 * count, relative time and profile picture, and each null entry becomes an unbound loading row.
 * Views carry their position as a tag so click handlers can map a view back to its comment. Name
 * and picture clicks go to the item click listener. A like click goes to the like listener and
 * also updates the comment's liked flag and count in place, so both listeners must be set before
 * rows can be clicked.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.data.Comment;

import cybetor.viddownloader.R;

public class CommentAdapter extends RecyclerView.Adapter {
    /**
     * View type for comment rows; null entries get type 0 and the loading layout.
     */
    private final int commentType = 1;
    private List<Comment> items;
    private Context context;
    com.listeners.OnItemClickListener listener;
    com.listeners.OnLikeClickListener likeListener;

    public CommentAdapter(Context context, List<Comment> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        Comment comment = items.get(i);
        if (comment != null)
            return commentType;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == commentType) {
            View individualView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rawcomment
                    , parent, false);
            holder = new CommentViewHolder(individualView);
        } else {
            // Type 0 rows use the raw_morelikers layout and onBindViewHolder leaves them unbound.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R
                            .layout.raw_morelikers,
                    parent, false);
            holder = new CommentLoadingViewHolder(rowView);
        }
        return holder;
    }

    /**
     * Measures the gap from now and picks a label by range. For example, 150 minutes ago gives
     * 150/60 = 2, so "2 hours ago". Anything from 50 to 89 minutes reads "an hour ago", and a time
     * in the future gives a negative diff and "just now".
     */
    public String formatTimeAgo(long timeStamp) {
        // timestamps given in seconds are converted to milliseconds
        if (timeStamp < 1000000000000L) timeStamp = timeStamp * 1000;
        long diff = System.currentTimeMillis() - timeStamp;
        long Min = 60 * 1000;
        long Hour = 60 * Min;
        long Day = 24 * Hour;
        String timeAgo;
        if (diff < Min) timeAgo = "just now";
        else if (diff < 2 * Min) timeAgo = "a minute ago";
        else if (diff < 50 * Min) timeAgo = (diff / Min) + " minutes ago";
        else if (diff < 90 * Min) timeAgo = "an hour ago";
        else if (diff < 24 * Hour) timeAgo = (diff / Hour) + " hours ago";
        else if (diff < 48 * Hour) timeAgo = "yesterday";
        else timeAgo = (diff / Day) + " days ago";
        return timeAgo;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            final Comment comment = items.get(position);
            commentViewHolder.userName.setText(comment.getUser().getUsername());
            commentViewHolder.commentText.setText(comment.getText());
            commentViewHolder.likeCount.setText(comment.getCommentLikeCount() + "");
            commentViewHolder.timeText.setText(formatTimeAgo(comment.getCreatedAtSeconds()) +"");
            Picasso.with(context).load(comment.getUser().getProfilePicUrl()).transform(new com.transform.CircleTransform()).into(commentViewHolder.profileImage);
            // The listener of a recycled holder is cleared first, so that setChecked below does
            // not write this row's state into the comment that was bound to the holder before.
            commentViewHolder.likeCheckBox.setOnCheckedChangeListener(null);
            commentViewHolder.likeCheckBox.setChecked(comment.isHasLikedComment());
            // Positions stored as tags are the only source for clickListener and the fallback for
            // the like click when getAdapterPosition has no position.
            commentViewHolder.likeCheckBox.setTag(position);
            commentViewHolder.likeCheckBox.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Only the liked flag changes here; the click handler in CommentViewHolder
                    // adjusts the count.
                    comment.setHasLikedComment(isChecked);
                }
            });
            commentViewHolder.itemView.setTag(position);
            commentViewHolder.userName.setTag(position);
            commentViewHolder.profileImage.setTag(position);
        }
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView commentText;
        TextView likeCount;
        CheckBox likeCheckBox;
        TextView timeText;
        ImageView profileImage;

        CommentViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.tvUserName);
            commentText = (TextView) itemView.findViewById(R.id.tvComment);
            likeCount = (TextView) itemView.findViewById(R.id.tvLikeCount);
            timeText = (TextView) itemView.findViewById(R.id.tvTime);
            profileImage = (ImageView) itemView.findViewById(R.id.ivProfile);
            profileImage.setOnClickListener(clickListener);
            userName.setOnClickListener(clickListener);
            likeCheckBox = (CheckBox) itemView.findViewById(R.id.cbLike);
            likeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is negative while the row has no adapter position, and
                    // then the tag set at bind time is used.
                    int position = getAdapterPosition();
                    if (position < 0)
                        position = (Integer) view.getTag();
                    // The listener is told before the local count changes.
                    likeListener.onLikeClick(position);
                    // A CheckBox toggles before its click listener runs, so this is the new state.
                    // Example: with a count of 5, a click that checks gives 6, and unchecking
                    // again gives 5.
                    boolean isChecked = likeCheckBox.isChecked();
                    Comment comment = items.get(position);
                    comment.setCommentLikeCount(isChecked ? comment.getCommentLikeCount() + 1 :
                            comment.getCommentLikeCount() - 1);
                    likeCount.setText(comment.getCommentLikeCount() + "");
                }
            });
        }
    }

    private class CommentLoadingViewHolder extends RecyclerView.ViewHolder {
        CircularProgressBar progressBar;

        CommentLoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (CircularProgressBar) itemView.findViewById(R.id.pbLoading);
        }
    }

    public void setLikeListener(com.listeners.OnLikeClickListener likeListener) {
        this.likeListener = likeListener;
    }

    public void setItemClickListener(com.listeners.OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * One instance serves the profile image and name of every row. It reads the bound position
     * from the view's tag and needs listener to be set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            listener.onItemClick(position);
        }
    };

    public void setItems(ArrayList<Comment> items) {
        this.items = items;
        // Rebinds every row against the new list.
        notifyDataSetChanged();
    }
}
