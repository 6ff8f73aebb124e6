/*
 * Shows MediaItem thumbnails in a three-column RecyclerView grid with optional checkboxes, and
 * keeps a running selection count beside each item's flag. Tapping a cell reports its position to
 * the click listener. A long press on a cell turns the checkboxes on and marks that cell, while a
 * long press on a checkbox opens a detail screen chosen by the item's mediaType. The checkbox and
 * long-press handlers, toggleSelectAll and clearSelection all update selectedCount and
 * allSelected. totalCount is refreshed on each getItemCount call. getSelectedItems then turns the
 * marked items into a download list.
 */
package com.IxbeNex;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.listeners.SelectionListener;

import java.util.ArrayList;

import app.data.DownloadSource;
import app.data.MediaItem;
import app.data.RepostUtils;

import com.IxbeNex.PicsAdapter.ItemClickListener;

import cybetor.viddownloader.AlbumDetailsAct;
import cybetor.viddownloader.MovieDetailsAct;
import cybetor.viddownloader.PhotoDetailsAct;
import cybetor.viddownloader.R;

/**
 * Three-column grid of MediaItem cells with a checkbox selection mode. Each item's selected flag
 * holds its selected state.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.GridMediaViewHolder> {

    Context context;
    ArrayList<MediaItem> items;
    LayoutInflater inflater;
    LinearLayout.LayoutParams layoutParams;
    ItemClickListener listener;
    /**
     * checkVisibility is applied to every checkbox at bind time, so a change only appears on
     * screen after rows are rebound, for example through notifyDataSetChanged.
     */
    public int checkVisibility = View.GONE;
    /**
     * selectedCount is adjusted by one in each handler rather than recounted from the flags.
     * allSelected becomes true when it equals totalCount.
     */
    int selectedCount;
    boolean allSelected;
    /**
     * totalCount is written only inside getItemCount, so it holds the list size from the last time
     * RecyclerView asked for the count.
     */
    int totalCount;
    SelectionListener selectionListener;

    public MediaGridAdapter(Context context,ArrayList<MediaItem> items)
    {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        //Setup the grid view

        int width = context.getResources().getDisplayMetrics().widthPixels / 3 - 5;
        this.layoutParams = new LinearLayout.LayoutParams(width, width);
        this.layoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public int getItemCount() {
        this.totalCount = items.size();
        return this.items.size();
    }

    @Override
    public GridMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(GridMediaViewHolder holder, int position) {
        bindHolder(holder,position);
    }

    public void bindHolder(GridMediaViewHolder holder, int position)
    {
        MediaItem item = items.get(position);
        // Both badges are set on every bind because recycled holders otherwise keep the previous
        // item's badges.
        holder.videoIcon.setVisibility(item.mediaType == 1 ? View.VISIBLE : View.GONE);
        holder.carouselIcon.setVisibility(item.isAlbum == true ? View.VISIBLE : View.GONE);

        Picasso.with(context).load(item.thumbnailUrl)
                .resize(layoutParams.width,layoutParams.height).centerCrop()
                .into(holder.image);

        // The checked state and visibility are also reset per bind, for the same reason of holder
        // reuse.
        holder.checkBox.setChecked(item.selected);
        holder.checkBox.setVisibility(checkVisibility);

        // Both tags hold the bound position. The click handlers read it when getAdapterPosition
        // returns a negative value.
        holder.checkBox.setTag(position);
        holder.itemView.setTag(position);
    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        this.listener = listener;
    }

    public void setSelectionListener(SelectionListener listener) { this.selectionListener = listener;}

    public void setItems(ArrayList<MediaItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public GridMediaViewHolder createHolder(ViewGroup parent, int viewType) {
        // With a null parent, the XML root params are dropped; the holder sets its own params on
        // flParent instead.
        return new GridMediaViewHolder(inflater.inflate(R.layout.rawmedia, null));
    }

    class GridMediaViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image,videoIcon,carouselIcon;
        CheckBox checkBox;

        public GridMediaViewHolder(View itemView) {
            super(itemView);

            ((FrameLayout)itemView.findViewById(R.id.flParent)).setLayoutParams(MediaGridAdapter.this.layoutParams);
            image = (ImageView)itemView.findViewById(R.id.ivImage);
            carouselIcon = (ImageView)itemView.findViewById(R.id.iconCarousel);
            videoIcon = (ImageView)itemView.findViewById(R.id.iconVideo);
            checkBox = (CheckBox)itemView.findViewById(R.id.checkBox1);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = GridMediaViewHolder.this.getAdapterPosition();
                    if (position < 0)
                    {
                        position = (Integer) checkBox.getTag();
                    }

                    // Flips the item's flag and moves the count by one. With 3 of 4 items marked,
                    // checking the fourth sets selectedCount to 4 and allSelected to true. No
                    // rebind is done here because the CheckBox already toggles its own checked
                    // state on click.
                    boolean isChecked = !items.get(position).selected;

                    items.get(position).selected = isChecked;

                    if(isChecked)
                    {
                        ++MediaGridAdapter.this.selectedCount;
                    } else {
                        --MediaGridAdapter.this.selectedCount;
                    }
                    MediaGridAdapter.this.allSelected = MediaGridAdapter.this.selectedCount == totalCount;
                }
            });

            checkBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    int position = GridMediaViewHolder.this.getAdapterPosition();
                    if(position < 0 )
                    {
                        position = (Integer) checkBox.getTag();
                    }

                    // The item reaches the detail screen through the static RepostUtils.selectedItem.
                    RepostUtils.selectedItem = items.get(position);
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // mediaType 8 opens the album screen, 0 opens the photo screen, and any other
                    // value opens the movie screen.
                    if(RepostUtils.selectedItem.mediaType == 8)
                    {
                        intent.setClass(context,AlbumDetailsAct.class);

                    } else if (RepostUtils.selectedItem.mediaType == 0) {

                        intent.setClass(context,PhotoDetailsAct.class);
                    }
                    else {
                        intent.setClass(context, MovieDetailsAct.class);
                    }
                    context.startActivity(intent);

                    // Returning true consumes the long press, so no click follows on release.
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = GridMediaViewHolder.this.getAdapterPosition();
                    if(position < 0 )
                    {
                        position = (Integer) itemView.getTag();
                    }

                    // The click listener is called directly, so setOnItemClickListener must be
                    // called before cells are tapped.
                    listener.onItemClick(view, position);

                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // Enters selection mode and marks the pressed cell; selectedCount counts it
                    // unless it was already marked.
                    MediaGridAdapter.this.setCheckVisibility(View.VISIBLE);

                    int position = GridMediaViewHolder.this.getAdapterPosition();
                    if(position < 0)
                    {
                        position = (Integer) itemView.getTag();
                    }

                    if(!items.get(position).selected)
                    {
                        items.get(position).selected = true;
                        ++MediaGridAdapter.this.selectedCount;
                        MediaGridAdapter.this.allSelected = MediaGridAdapter.this.selectedCount == totalCount;
                    }
                    // Rebinding every row is what makes the new checkbox visibility appear on all
                    // cells, not just the pressed one.
                    MediaGridAdapter.this.notifyDataSetChanged();

                    return true;
                }
            });

        }
    }

    /**
     * Returns every flagged item, with no mediaUrl check, unlike the story adapter. Items with
     * isAlbum set are replaced by one MediaItem per carouselMedia entry; an empty carouselMedia adds
     * nothing.
     */
    public ArrayList<MediaItem> getSelectedItems()
    {
        //If any item is marked as carousel, create new media items for all the ones inside...

        ArrayList<MediaItem> selected = new ArrayList<>();

        for(MediaItem item : items)
        {
            if(item.selected)
            {
                if(item.isAlbum)
                {
                    // In an album, video sources become mediaType 1 items with videoUrl set to the
                    // same URL, and other sources become mediaType 0 items built from imageUrl.
                    // For example, an album of two photos and one video yields three items in
                    // carousel order.
                    for (DownloadSource ds : item.carouselMedia)
                    {
                        MediaItem downloadItem;

                        if(ds.isVideo)
                        {
                            downloadItem = new MediaItem(ds.videoUrl, "", ds.fileName, 1);
                            downloadItem.videoUrl = ds.videoUrl;
                        } else {
                            downloadItem = new MediaItem(ds.imageUrl, "", ds.fileName, 0);
                        }

                        selected.add(downloadItem);

                    }
                } else {
                    // Non-album items are added as the same objects, not as copies.
                    selected.add(item);
                }

            }
        }

        return selected;
    }

    public void clearSelection()
    {
        for(MediaItem i : items)
        {
            i.selected = false;
        }

        // Calls the selection listener with false before selectedCount and allSelected are reset.
        // The flags are cleared first, so the final rebind shows every box unchecked and hidden.
        setCheckVisibility(View.GONE);
        this.selectedCount = 0;
        this.allSelected = false;

        notifyDataSetChanged();
    }

    public void setCheckVisibility(int visibility)
    {
        // Only the field changes and the listener is told; there is no rebind, so callers that
        // need the change visible must call notifyDataSetChanged.
        this.checkVisibility = visibility;

        if(selectionListener!= null) {
            selectionListener.onSelectionChanged(this.checkVisibility == View.VISIBLE);
        }
    }

    public void toggleSelectAll()
    {
        // Sets visibility directly rather than through setCheckVisibility, so the selection
        // listener is not called here. With 10 items and allSelected false, one call marks all 10
        // and sets selectedCount to 10. A second call clears them all and sets the count back to
        // 0.
        this.checkVisibility = View.VISIBLE;
        this.allSelected = !this.allSelected;

        for(MediaItem item : items)
        {
            item.selected = this.allSelected;
        }

        this.selectedCount = this.allSelected ? totalCount : 0;
        notifyDataSetChanged();
    }

    public void resetSelectAllState()
    {
        // Clears only the flag and leaves the items and selectedCount as they are, so the next
        // toggleSelectAll selects everything.
        this.allSelected = false;
    }

}
