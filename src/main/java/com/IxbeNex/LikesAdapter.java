/*
 * Each non-null Liker is bound to a row with user name, full name, profile picture and a follow
 * button labelled from isFollowing, and loading rows receive no binding. Positions are kept as
 * view tags so that click handlers can map a view back to its liker. Both listeners are called
 * without a null check, so they must be set before rows can be clicked.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import java.util.List;

import cybetor.viddownloader.R;

/**
 * Shows Liker rows, and null entries become loading rows. Follow clicks go to
 * followListener, while name and picture clicks go to listener.
 */
public class LikesAdapter extends RecyclerView.Adapter {
    /**
     * Type for liker rows; any null entry gets type 0.
     */
    private final int likeType = 1;
    private List<Liker> likers;
    private Context context;
    com.listeners.OnItemClickListener listener;
    com.listeners.OnLikeClickListener followListener;

    public LikesAdapter(Context context, List<Liker> likers) {
        this.likers = likers;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return likers.size();
    }

    @Override
    public int getItemViewType(int i) {
        Liker like = likers.get(i);
        if (like != null)
            return likeType;
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == likeType) {
            View individualView = LayoutInflater.from(parent.getContext()).inflate(R
                            .layout.rawlikes,
                    parent, false);
            holder = new LikeViewHolder(individualView);
        } else {
            // Loading rows use the same raw_morelikers layout as the comment list.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R
                            .layout.raw_morelikers,
                    parent, false);
            holder = new LikeLoadingViewHolder(rowView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LikeViewHolder) {
            LikeViewHolder likeViewHolder = (LikeViewHolder) holder;
            Liker liker = likers.get(position);
            likeViewHolder.userName.setText(liker.getUsername());
            likeViewHolder.fullNameText.setText(liker.getFullName());
            // The label reflects isFollowing only at bind time. A click does not change it here, so
            // the row must be rebound after the liker changes.
            if (liker.isFollowing()) likeViewHolder.followButton.setText("Following");
            else likeViewHolder.followButton.setText("Follow");
            // Each bind starts a new load into the row's ImageView, passed through
            // CircleTransform.
            Picasso.with(context).load(likers.get(position).getProfilePicUrl()).transform(new com.transform.CircleTransform()).into(likeViewHolder.profileImage);
            // The tags are rewritten on every bind, so after items shift they hold the current
            // positions that the click handlers read.
            likeViewHolder.followButton.setTag(position);
            holder.itemView.setTag(position);
            likeViewHolder.userName.setTag(position);
            likeViewHolder.profileImage.setTag(position);
        }
    }

    private class LikeViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView fullNameText;
        Button followButton;
        ImageView profileImage;

        LikeViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user);
            // The full name is shown in the view whose id is time.
            fullNameText = (TextView) itemView.findViewById(R.id.time);
            profileImage = (ImageView) itemView.findViewById(R.id.profile);
            followButton = (Button) itemView.findViewById(R.id.follow);
            profileImage.setOnClickListener(clickListener);
            userName.setOnClickListener(clickListener);
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A negative position means the row has no adapter position, and the follow
                    // button's tag from the last bind is used instead.
                    int position = getAdapterPosition();
                    if (position < 0)
                        position = (Integer) followButton.getTag();
                    // The click is reported by position only, through the same listener type the
                    // comment list uses for likes.
                    followListener.onLikeClick(position);
                }
            });
        }
    }

    private class LikeLoadingViewHolder extends RecyclerView.ViewHolder {
        CircularProgressBar progressBar;

        LikeLoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (CircularProgressBar) itemView.findViewById(R.id.pbLoading);
        }
    }

    public void setFollowListener(com.listeners.OnLikeClickListener followListener) {
        this.followListener = followListener;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One instance serves the name and picture of every row, and it needs listener to be
            // set.
            int position = (Integer) view.getTag();
            listener.onItemClick(position);
        }
    };

    public void setItemClickListener(com.listeners.OnItemClickListener listener) {
        this.listener = listener;
    }
}
