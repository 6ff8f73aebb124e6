/*
 * Shows MediaItem thumbnails in a RecyclerView whose position 0 is a header row holding a nested
 * RecyclerView, with media cells at every other position. Cells carry optional checkboxes, and a
 * running selection count is kept beside each item's flag. Tapping a cell reports its position to
 * the click listener. A long press on a cell turns on selection mode and marks the cell, and a
 * long press on a checkbox opens a detail screen by mediaType. getSelectedItems builds a download
 * list from the marked items that have a mediaUrl, expanding albums into their carousel entries.
 * The header's nested list is exposed through getRecyclerView.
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
 * Grid of MediaItem cells behind a header row, with a checkbox selection mode. Each item's selected
 * flag holds its selected state.
 */
public class StoryMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    Context context;
    ArrayList<MediaItem> items;
    LayoutInflater inflater;
    LinearLayout.LayoutParams layoutParams;
    ItemClickListener listener;
    public int checkVisibility = View.GONE;
    int selectedCount;
    boolean allSelected;
    int totalCount;
    /**
     * This field is assigned when a header holder is created, and stays null until then.
     */
    private RecyclerView recyclerView; //for horizontal story list
    /**
     * View type 0 marks the header row and type 1 marks a media cell. getItemViewType,
     * onCreateViewHolder, onBindViewHolder and isHeader all compare against these values.
     */
    private int headerType = 0;
    private final int mediaType = 1;
    SelectionListener selectionListener;

    public StoryMediaAdapter(Context context,ArrayList<MediaItem> items)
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
        // totalCount is the full items size and is refreshed only here. allSelected compares
        // selectedCount against it.
        this.totalCount = items.size();
        return this.totalCount;
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 returns headerType, so the list has at most one header row.
        if (position == 0) {
            return headerType;
        }

        return mediaType;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The header and cell layouts are both inflated with a null parent. Cells set their size
        // on flParent in the holder constructor.
        if (viewType == headerType)
            return new StoryHeaderViewHolder(inflater.inflate(R.layout.rawstoryheader, null));

        return new StoryMediaViewHolder(inflater.inflate(R.layout.rawmedia, null));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header rows get nothing bound. A cell binds the item at the same index as its adapter
        // position, setting badges, thumbnail, checkbox state and tags on each bind because
        // holders are reused.
        if(getItemViewType(position) != headerType) {
            try {
                StoryMediaViewHolder itemholder = (StoryMediaViewHolder) holder;

                MediaItem item = items.get(position);
                // The video icon shows for mediaType 1; the carousel icon shows for items with
                // isAlbum set.
                itemholder.videoIcon.setVisibility(item.mediaType == 1 ? View.VISIBLE : View.GONE);
                itemholder.carouselIcon.setVisibility(item.isAlbum == true ? View.VISIBLE : View.GONE);

                Picasso.with(context).load(item.thumbnailUrl)
                        .resize(layoutParams.width, layoutParams.height).centerCrop()
                        .into(itemholder.image);

                itemholder.checkBox.setChecked(item.selected);
                itemholder.checkBox.setVisibility(checkVisibility);

                // Both tags hold the bound position, read by the click handlers when
                // getAdapterPosition returns a negative value.
                itemholder.checkBox.setTag(position);
                holder.itemView.setTag(position);
            } catch (NullPointerException e) {

            }
        }

    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        this.listener = listener;
    }

    public void setSelectionListener(SelectionListener listener) { this.selectionListener = listener; }

    public void setItems(ArrayList<MediaItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private class StoryHeaderViewHolder extends RecyclerView.ViewHolder
    {
        public StoryHeaderViewHolder(View view){
            super(view);
            // Every newly created header holder replaces this field with its own nested
            // RecyclerView.
            StoryMediaAdapter.this.recyclerView = (RecyclerView)view.findViewById(R.id.recyclerViewStories);
        }

    }

    class StoryMediaViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image,videoIcon,carouselIcon;
        CheckBox checkBox;

        public StoryMediaViewHolder(View itemView) {
            super(itemView);

            ((FrameLayout)itemView.findViewById(R.id.flParent)).setLayoutParams(StoryMediaAdapter.this.layoutParams);
            image = (ImageView)itemView.findViewById(R.id.ivImage);
            carouselIcon = (ImageView)itemView.findViewById(R.id.iconCarousel);
            videoIcon = (ImageView)itemView.findViewById(R.id.iconVideo);
            checkBox = (CheckBox)itemView.findViewById(R.id.checkBox1);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = StoryMediaViewHolder.this.getAdapterPosition();
                    if (position < 0)
                    {
                        position = (Integer) checkBox.getTag();
                    }

                    // Flips the item's flag and moves the count by one. For example, with 5 of 6
                    // marked, checking the last one sets selectedCount to 6, which equals
                    // totalCount, so allSelected becomes true.
                    boolean isChecked = !items.get(position).selected;

                    items.get(position).selected = isChecked;

                    if(isChecked)
                    {
                        ++StoryMediaAdapter.this.selectedCount;
                    } else {
                        --StoryMediaAdapter.this.selectedCount;
                    }
                    StoryMediaAdapter.this.allSelected = StoryMediaAdapter.this.selectedCount == totalCount;
                }
            });

            checkBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    int position = StoryMediaViewHolder.this.getAdapterPosition();
                    if(position < 0 )
                    {
                        position = (Integer) checkBox.getTag();
                    }

                    // The chosen item reaches the detail screen through the static
                    // RepostUtils.selectedItem.
                    RepostUtils.selectedItem = items.get(position);
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context.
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

                    int position = StoryMediaViewHolder.this.getAdapterPosition();
                    if(position < 0 )
                    {
                        position = (Integer) itemView.getTag();
                    }

                    // The click listener is called directly, so it must be set through
                    // setOnItemClickListener before cells are tapped.
                    listener.onItemClick(view, position);

                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // A long press on a cell enters selection mode and marks that cell;
                    // selectedCount counts it unless it was already marked.
                    StoryMediaAdapter.this.setCheckVisibility(View.VISIBLE);

                    int position = StoryMediaViewHolder.this.getAdapterPosition();
                    if(position < 0)
                    {
                        position = (Integer) itemView.getTag();
                    }

                    if(!items.get(position).selected)
                    {
                        items.get(position).selected = true;
                        ++StoryMediaAdapter.this.selectedCount;
                        StoryMediaAdapter.this.allSelected = StoryMediaAdapter.this.selectedCount == totalCount;
                    }
                    // A full rebind is needed so every cell picks up the new checkbox visibility.
                    StoryMediaAdapter.this.notifyDataSetChanged();

                    return true;
                }
            });

        }
    }

    /**
     * Returns the flagged items that have a mediaUrl. An item with isAlbum set is replaced by one
     * new MediaItem per carouselMedia entry; an empty carouselMedia adds nothing.
     */
    public ArrayList<MediaItem> getSelectedItems()
    {
        //If any item is marked as carousel, create new media items for all the ones inside...

        ArrayList<MediaItem> selected = new ArrayList<>();

        for(MediaItem item : items)
        {
            // Marked items whose mediaUrl is null are skipped entirely, including albums.
            if(item.selected && item.mediaUrl != null)
            {
                if(item.isAlbum)
                {
                    // Video sources become mediaType 1 items with videoUrl set, and other sources
                    // become mediaType 0 items from imageUrl. For example, a marked album of one
                    // photo and one video adds two items in carousel order.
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

    public void setCheckVisibility(int visibility)
    {
        // Only the field changes and the listener is told; rows are not rebound here.
        this.checkVisibility = visibility;
        if(selectionListener != null) {
            selectionListener.onSelectionChanged(this.checkVisibility == View.VISIBLE);
        }
    }

    public void clearSelection()
    {
        for(MediaItem i : items)
        {
            i.selected = false;
        }

        // The count and allSelected are reset before setCheckVisibility calls the listener with
        // false, so the listener already sees an empty selection.
        this.selectedCount = 0;
        this.allSelected = false;

        setCheckVisibility(View.GONE);

        notifyDataSetChanged();
    }

    /**
     * Returns true only for position 0, letting callers treat the header row apart from cells.
     */
    public boolean isHeader(int position)
    {
        return getItemViewType(position) == headerType;
    }

    public void toggleSelectAll()
    {
        // Sets visibility without calling the selection listener. Each call flips allSelected and
        // applies it to every item, setting selectedCount to totalCount or 0 to match.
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
        // Leaves item flags and selectedCount untouched, so the next toggleSelectAll marks every
        // item.
        this.allSelected = false;
    }

}
