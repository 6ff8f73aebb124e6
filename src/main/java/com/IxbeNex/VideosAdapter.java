/*
 * Shows video files in a two-column grid with the same multi-select model as the image grid.
 * Option.label is the file path and Option.selected is the checkbox state. selectedCount,
 * allSelected and checkVisibility are shared by selectItem, clearSelection, toggleSelectAll and
 * checkbox taps. Thumbnails come from a Picasso instance built with VideoThumbnailLoader
 * registered, and bindItem prefixes each path with the "video" scheme to route it to that handler.
 * Thumbnail taps go to selectListener and long presses to longClickListener; both must be set
 * before the first touch.
 */
package com.IxbeNex;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.util.ArrayList;
import java.util.List;

import app.data.Option;
import app.data.RepostUtils;

import cybetor.viddownloader.R;

public class VideosAdapter extends RecyclerView.Adapter {
    Context context;

    private List<Option> videos;
    VideoLongClickListener longClickListener;
    VideoSelectListener selectListener;
    VideoThumbnailLoader videoLoader;
    Picasso imageLoader;

    /**
     * Taken from RepostUtils at construction; the constructor turns values below 1 into 720 x
     * 1280.
     */
    int screenWidth=RepostUtils.screenWidth, screenHeight=RepostUtils.screenHeight;
    /**
     * itemCount is refreshed only in getItemCount, so allSelected compares against the last size
     * reported to the RecyclerView.
     */
    int selectedCount, itemCount;    // Count for selected videos
    boolean allSelected;             // All videos are selected

    FrameLayout.LayoutParams thumbParams, checkParams;

    int checkVisibility = View.GONE;
    // Provide a suitable constructor (depends on the kind of dataset)
    public VideosAdapter(Context context,List<Option> itemList) {
        videos = itemList;
        this.context =context;
        screenWidth=screenWidth<1?720:screenWidth;
        screenHeight=screenHeight<1?1280:screenHeight;
        // Two columns: at a width of 720 the thumbnail is 720/2-15 = 345 pixels square, with a
        // 2-pixel margin on every side.
        thumbParams = new FrameLayout.LayoutParams(screenWidth/2-15, screenWidth/2-15);
        int widthInset = (int) RepostUtils.dpToPixels(19.0f, context);
        int heightInset = (int)RepostUtils.dpToPixels(15.0f, context);
        // The checkbox overlay is half the screen width minus 19dp across and half the screen
        // width minus 15dp down, so it is about 4dp taller than it is wide.
        checkParams = new FrameLayout.LayoutParams((screenWidth/2-widthInset), (screenWidth/2-heightInset));
        thumbParams.setMargins(2,2,2,2);
        thumbParams.gravity = Gravity.CENTER;

        videoLoader = new VideoThumbnailLoader();
        // Only requests made through imageLoader can reach the video handler.
        imageLoader = new Picasso.Builder(context).addRequestHandler(videoLoader).build();
    }

    /**
     * Turns a "video:" URI into a thumbnail bitmap taken from the video file.
     */
    public class VideoThumbnailLoader extends RequestHandler {
        public String scheme = "video";

        @Override
        public RequestHandler.Result load(Request data, int size) {
            // The file path comes from the URI. For the label /sdcard/a.mp4, bindItem builds
            // video:/sdcard/a.mp4, whose path is /sdcard/a.mp4. The bitmap is reported as loaded
            // from disk.
            return new RequestHandler.Result(ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND), Picasso.LoadedFrom.DISK);
        }

        @Override
        public boolean canHandleRequest(Request data) {
            String scheme = data.uri.getScheme();
            // Only URIs whose scheme is exactly "video" reach load; all others go to Picasso's
            // built-in handlers.
            return this.scheme.equals(scheme);
        }
    }

    @Override
    public int getItemCount() {
        itemCount = videos.size();
        return itemCount;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VideoViewHolder) holder, position);
    }

    public void bindItem(VideoViewHolder holder, int position) {
        Option video = videos.get(position);
        // noFade shows the thumbnail without a fade-in. The image is center-cropped to a square of
        // thumbParams.width, and error_video replaces it if loading fails.
        imageLoader.load(videoLoader.scheme + ":" + video.label).noFade().centerCrop().resize(thumbParams.width,
                thumbParams.width).error(R.drawable
                .error_video).into(holder.thumbnail);
        // Positions are stored as tags for the click handlers' fallback when getAdapterPosition()
        // is negative.
        holder.checkBox.setTag(position);
        holder.checkBox.setVisibility(checkVisibility);
        holder.checkBox.setChecked(video.selected);
        holder.itemView.setTag(position);
    }

    public void setSelectListener(VideoSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setLongClickListener(VideoLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void removeItems(ArrayList<Option> selections){
        // Every element equal to one in selections is removed, then the whole grid is rebound.
        videos.removeAll(selections);
        notifyDataSetChanged();
    }

    public void setVideos(ArrayList<Option> videos){
        this.videos = videos;
        notifyDataSetChanged();
    }

    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rawvideos, parent,
                false);
        return new VideoViewHolder(view);
    }

    public ArrayList<Option> getSelectedVideos() {
        ArrayList<Option> selectedItems = new ArrayList<>();

        for (Option item : videos) {
            if (item.selected) selectedItems.add(item);
        }
        return selectedItems;
    }
    /**
     * A pos of -1 only changes checkVisibility; for example, selectItem(-1, View.VISIBLE) reveals
     * every checkbox. A position that is already selected is not counted twice.
     */
    public void selectItem(int pos,int visibility){
        checkVisibility=visibility;
        if (pos!=-1 && !videos.get(pos).selected) {
            videos.get(pos).selected = true;
            selectedCount++;
            allSelected=selectedCount == itemCount;
        }
        // The full rebind applies the new checkbox visibility to cells already on screen.
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (Option item : videos) {
            item.selected = false;
        }
        allSelected=false;
        checkVisibility=View.GONE;
        selectedCount=0;
        notifyDataSetChanged();
    }
    public void removeItem(int position){
        videos.remove(position);
        notifyItemRemoved(position);
        // Later positions shift down, so those cells are rebound to refresh their tags.
        notifyItemRangeChanged(position,videos.size());
    }

    /**
     * Driven by allSelected: with 2 of 6 selected it is false, so the toggle selects all six and
     * sets selectedCount to itemCount. Toggling again clears all of them.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (Option item : videos) {
            item.selected = allSelected;
        }
        selectedCount=allSelected?itemCount:0;
        notifyDataSetChanged();
    }

    /**
     * Returns the labels, which bindItem treats as file paths.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selected = new ArrayList<>();
        for (Option item : videos) {
            if (item.selected) {
                selected.add(item.label);
            }
        }
        return selected;
    }

    public interface VideoLongClickListener{
        void onItemLongClick(int position);
    }
    public interface VideoSelectListener{
        void onItemSelect(int position);
    }

    /**
     * Every holder shares thumbParams for its thumbnail and item view, and checkParams for its
     * checkbox.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ToggleButton checkBox;


        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.ivImage);
            thumbnail.setLayoutParams(thumbParams);
            checkBox = itemView.findViewById(R.id.checkBox1);
            checkBox.setLayoutParams(checkParams);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FrameLayout)v.getParent()).startAnimation(AnimationUtils.loadAnimation
                            (context, R.anim.lock_scale_round));
                    // Falls back to the checkbox's own tag when getAdapterPosition() is negative. The parent cast
                    // above requires a FrameLayout parent.
                    int pos = getAdapterPosition();
                    if (pos<0)pos= (int) checkBox.getTag();
                    // Only the Option flag and the counters change; the ToggleButton has already
                    // flipped its own state, so nothing is rebound.
                    boolean check = !videos.get(pos).selected;
                    videos.get(pos).selected = check;

                    if (check) selectedCount++;
                    else selectedCount--;
                    // With 6 videos, checking the sixth gives selectedCount 6 and allSelected
                    // true.
                    allSelected=selectedCount == itemCount;
                }
            });
            itemView.setLayoutParams(thumbParams);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    if(position<0)position=(int) VideoViewHolder.this.itemView.getTag();
                    // selectListener must be set before the first tap.
                    selectListener.onItemSelect(position);
                }
            });
            thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position= getAdapterPosition();
                    if(position<0)position=(int) VideoViewHolder.this.itemView.getTag();
                    // Returning true consumes the press, so no click follows a long press.
                    longClickListener.onItemLongClick(position);
                    return true;
                }
            });
        }
    }

}
