/*
 * Shows the post list in a RecyclerView, mixing real post rows with shimmering placeholder rows,
 * chosen by each PostItem's type field. getItemViewType passes the type to onCreateViewHolder,
 * which inflates the post layout for 0 and the blank shimmer layout for 1. onBindViewHolder fills
 * only the post rows. The download, repost and delete buttons on each post row report the tapped
 * position to callbacks set by the caller, and delete does so only after a confirmation dialog.
 * The list is held by reference, and refresh redraws all rows after it changes.
 */
package com.belsatix.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.transform.CircleTransform;
import com.belsatix.A.PostListActivity;
import com.belsatix.callback.DownloadCallback;
import com.belsatix.callback.DeleteCallback;
import com.belsatix.callback.RepostCallback;
import com.belsatix.model.PostItem;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;

import cybetor.viddownloader.R;

public class PostListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each callback is null until its setter runs, and each button handler calls it directly, so
     * the setters must run before rows can be tapped.
     */
    DeleteCallback deleteListener;
    RepostCallback repostListener;
    DownloadCallback downloadListener;

    Context context;
    private ArrayList<PostItem> posts;

    public PostListAdapter(Context context, ArrayList<PostItem> posts) {
        this.posts = posts;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's own type field. For example, new PostItem(1) yields a
        // loading row, and a default PostItem yields 0, a post row.
        return posts.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        // Only types 0 and 1 have a case; for any other type viewHolder stays null.
        switch (viewType) {
            case 0:
                View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rawlayout_postlistnew, parent, false);
                viewHolder = new PostViewHolder(postView);
                break;

            case 1:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rawblanklayout, parent, false);
                viewHolder = new LoadingViewHolder(loadingView);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Placeholder rows have nothing to bind, so only post rows read their item.
        if (holder instanceof PostViewHolder) {
            final PostItem item = posts.get(position);

            ((PostViewHolder) holder).usernameView.setText(item.getUsername());
            ((PostViewHolder) holder).captionView.setText(item.getCaption());

            // CircleTransform crops the profile picture to a circle.
            Picasso.with(context).load(item.getProfilePic()).transform(new CircleTransform()).into(((PostViewHolder) holder).profileImage);
            // A recycled row drops the previous post's video icon until this image has loaded.
            ((PostViewHolder) holder).videoIcon.setVisibility(View.GONE);

            Picasso.with(context)
                    .load(item.getDisplaySrc())
                    .noFade()
                    .into(((PostViewHolder) holder).postImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // A video URL equal to "Not Video" marks a photo and keeps the icon
                            // hidden. Any other value shows the icon after the preview loads.
                            if (item.getVideoUrl().equals("Not Video")){
                                ((PostViewHolder) holder).videoIcon.setVisibility(View.GONE);
                            }else {
                                ((PostViewHolder) holder).videoIcon.setVisibility(View.VISIBLE);
                            }
                        }

                        // On failure the icon stays hidden, as it was set before the load.
                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    public void refresh() {
        // Rebinds all rows, placeholders included, because no finer-grained change is reported.
        notifyDataSetChanged();
    }

    public void setDeleteListener(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setDownloadListener(DownloadCallback downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setRepostListener(RepostCallback repostListener) {
        this.repostListener = repostListener;
    }

    public class PostViewHolder extends RecyclerView.ViewHolder {

        ImageView videoIcon, postImage, profileImage;
        ImageButton downloadButton, repostButton, deleteButton;
        TextView usernameView, captionView;
        LinearLayout layout;

        public PostViewHolder(View v) {
            super(v);

            videoIcon = v.findViewById(R.id.Video_icon);
            postImage = v.findViewById(R.id.IVPost);
            profileImage = v.findViewById(R.id.IVProfile);
            usernameView = v.findViewById(R.id.TVUsername);
            captionView = v.findViewById(R.id.TVCaption);
            downloadButton=v.findViewById(R.id.BTNDownload);
            repostButton=v.findViewById(R.id.BTNRepost);
            deleteButton=v.findViewById(R.id.BTNDelete);
            layout= v.findViewById(R.id.layout);

            // Handlers are attached once, when the holder is built, and look up the position at
            // tap time, so a recycled holder reports its current row.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = PostViewHolder.this.getAdapterPosition();
                    downloadListener.onDownload(position);
                }
            });

            repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = PostViewHolder.this.getAdapterPosition();
                    // The preview view goes with the position so the repost callback can reach the
                    // displayed image.
                    repostListener.onRepost(position , postImage);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog's context is PostListActivity's static instance, while its
                    // message string comes from the adapter's own context.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostListActivity.instance);
                    alertDialog.setTitle("Delete Post");
                    alertDialog.setMessage(context.getResources().getString(R.string.delete_post));
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is read on OK, so it reflects the row as it stands when
                            // the user confirms.
                            int position = PostViewHolder.this.getAdapterPosition();
                            deleteListener.onDelete(position);
                        }
                    });

                    alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.create().show();
                }
            });

        }
    }

    /**
     * Static, since it needs nothing from the adapter.
     */
    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        ShimmerLayout shimmerLayout;

        public LoadingViewHolder(View v) {
            super(v);

            shimmerLayout= v.findViewById(R.id.shimmer_layout);
            // The shimmer starts here, once per created holder, and is not restarted when the
            // holder is bound again.
            shimmerLayout.startShimmerAnimation();

        }
    }
}
