/*
 * Shows saved history posts in a RecyclerView, one row per PostItem in the list given to the
 * constructor, and routes each row's download, repost and delete taps to callbacks set by the
 * caller. onCreateViewHolder inflates a row, and its holder wires the buttons once.
 * onBindViewHolder fills in the text and loads both images through Picasso for the item at that
 * position. The list is held by reference, so after changing it the caller calls refresh to redraw
 * the rows. A delete tap asks for confirmation in a dialog and reports the position only after OK.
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
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.transform.CircleTransform;
import com.belsatix.A.PostListActivity;
import com.belsatix.callback.DownloadCallback;
import com.belsatix.callback.DeleteCallback;
import com.belsatix.callback.RepostCallback;
import com.belsatix.model.PostItem;

import java.util.ArrayList;

import cybetor.viddownloader.R;

public class PostHistoryAdapter extends RecyclerView.Adapter {

    /**
     * Each callback is null until its setter runs, and the row buttons call it directly, so the
     * setters must run before any row can be tapped.
     */
    DeleteCallback deleteListener;
    RepostCallback repostListener;
    DownloadCallback downloadListener;

    /**
     * Static, so constructing any PostHistoryAdapter replaces the context that every instance uses
     * for Picasso and for the dialog's string resource.
     */
    static Context context;
    public ArrayList<PostItem> posts;

    public PostHistoryAdapter(Context context, ArrayList<PostItem> posts) {
        this.posts = posts;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateViewHolder, so this cast always holds.
        bindViewHolder((PostHistoryViewHolder) holder, position);
    }

    public void bindViewHolder(final PostHistoryViewHolder holder, int position) {

        // A null entry binds nothing, so a recycled row keeps whatever its previous item showed.
        final PostItem item = posts.get(position);

        if (item != null) {

            holder.usernameView.setText(item.getUsername());
            holder.captionView.setText(item.getCaption());
            // CircleTransform crops the profile picture before Picasso sets it on the view.
            Picasso.with(context).load(item.getProfilePic()).transform(new CircleTransform()).into(holder.profileImage);
            // A recycled row drops the previous item's video icon until this image has loaded.
            holder.videoIcon.setVisibility(View.GONE);

            Picasso.with(context)
                    .load(item.getDisplaySrc())
                    .noFade()
                    .into(holder.postImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The string "Not Video" in the video URL marks a photo, so the icon
                            // stays hidden. Any other value, such as a real URL, shows the icon
                            // once the preview has loaded.
                            if (item.getVideoUrl().equals("Not Video")) {
                                holder.videoIcon.setVisibility(View.GONE);
                            } else {
                                holder.videoIcon.setVisibility(View.VISIBLE);
                            }
                        }

                        // On a failed load the icon stays hidden, as it was set before the
                        // request.
                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    public void refresh() {
        // Rebinds every row. It is needed after the shared list changes, since the adapter keeps
        // no copy of it.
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

    /**
     * Passing the parent with attachToRoot false gives the row its layout params without adding it
     * to the parent; RecyclerView attaches it later.
     */
    public PostHistoryViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rawposthistory, viewGroup, false);

        return new PostHistoryViewHolder(itemView);
    }

    public class PostHistoryViewHolder extends RecyclerView.ViewHolder {

        ImageView videoIcon, postImage, profileImage;
        ImageButton downloadButton, repostButton, deleteButton;
        TextView usernameView, captionView;


        public PostHistoryViewHolder(View v) {
            super(v);

            videoIcon = v.findViewById(R.id.Videoicon);
            postImage = v.findViewById(R.id.image);
            profileImage = v.findViewById(R.id.IVHistoryProfile);
            usernameView = v.findViewById(R.id.username);
            captionView = v.findViewById(R.id.caption);
            downloadButton=v.findViewById(R.id.BTN_Download);
            repostButton=v.findViewById(R.id.BTN_Repost);
            deleteButton=v.findViewById(R.id.BTN_Delete);

            // Listeners are set once per holder, not on each bind, so they read the position at
            // tap time with getAdapterPosition and follow the row after it moves.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = PostHistoryViewHolder.this.getAdapterPosition();
                    downloadListener.onHistoryDownload(position);
                }
            });

            repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = PostHistoryViewHolder.this.getAdapterPosition();
                    // The preview ImageView goes along with the position, so the callback can use
                    // the image already on screen.
                    repostListener.onHistoryRepost(position,postImage);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The builder takes PostListActivity's static instance as its context, so that
                    // activity must exist when delete is tapped.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PostListActivity.instance);
                    alertDialog.setTitle("Delete Post");
                    alertDialog.setMessage(context.getResources().getString(R.string.delete_post));
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The position is read when OK is pressed, not when the dialog opened,
                            // so a list change in between is reflected.
                            int position = PostHistoryViewHolder.this.getAdapterPosition();
                            deleteListener.onHistoryDelete(position);
                        }
                    });

                    // Cancel only closes the dialog and reports nothing.
                    alertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.create().show();
                }
            });

        }
    }
}
