/*
 * Shows image files in a grid of square cells and keeps the multi-select state on the Option items
 * themselves. Each item's label is loaded as a file path, and its selected flag drives that cell's
 * checkbox. selectItem, clearSelection, toggleSelectAll and checkbox taps share selectedCount,
 * allSelected and checkVisibility. checkVisibility is one mode for every cell, so all checkboxes
 * show or hide together on the next rebind. Thumbnail clicks and long clicks go to listeners set
 * from outside, which must be set before the first touch.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.data.Option;
import app.data.RepostUtils;

import cybetor.viddownloader.R;

public class PicsAdapter extends RecyclerView.Adapter {
    Context mContext;

    private List<Option> items;
    ItemClickListener clickListener;
    PicLongClickListener longClickListener;
    Random random;

    /**
     * Copied from RepostUtils when the adapter is built; the constructor replaces any value below
     * 1 with 720 x 1280.
     */
    int screenWidth=RepostUtils.screenWidth, screenHeight=RepostUtils.screenHeight;
    /**
     * Refreshed only when getItemCount runs, so every allSelected check compares against the last
     * size reported to the RecyclerView.
     */
    int itemCount;
    int selectedCount;    // Count for selected items
    boolean allSelected;    // All items are selected
    FrameLayout.LayoutParams cellParams;
    int checkVisibility = View.GONE;
    // Provide a suitable constructor (depends on the kind of dataset)
    public PicsAdapter(Context context,List<Option> itemList) {
        items = itemList;
        mContext=context;
        screenWidth=screenWidth<1?720:screenWidth;
        screenHeight=screenHeight<1?1280:screenHeight;
        // Three cells per row with a few pixels to spare: at a width of 720 each cell is 720/3-5 =
        // 235 pixels square. This one object is shared by every holder.
        cellParams = new FrameLayout.LayoutParams(screenWidth/3-5, screenWidth/3-5);
        cellParams.gravity=Gravity.CENTER;
        random = new Random();

    }

    @Override
    public int getItemCount() {
        itemCount = items.size();
        return itemCount;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PicViewHolder) holder, position);
    }

    public void bindItem(PicViewHolder holder, int position) {
        Option item = items.get(position);

        // The label is read as a local file path. The image is resized to the cell width on both
        // sides and center-cropped, and error_image is shown if it cannot be loaded.
        Picasso.with(mContext).load(new File(item.label)).resize(cellParams.width, cellParams.width).centerCrop().error(R.drawable
                .error_image).into(holder.thumb);
        // Positions are stored as tags so the click handlers can fall back to them when
        // getAdapterPosition() is negative.
        holder.checkBox.setTag(position);
        holder.checkBox.setVisibility(checkVisibility);
        holder.checkBox.setChecked(item.selected);
        holder.itemView.setTag(position);

    }

    public void setOnItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemLongClickListener(PicLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void removeItems(ArrayList<Option> selections){
        // List.removeAll drops every element equal to one in selections. A full rebind follows
        // because several positions may shift at once.
        items.removeAll(selections);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Option> items){
        this.items=items;
        notifyDataSetChanged();
    }

    public PicViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rawpics, parent,
                false);
        return new PicViewHolder(view);
    }

    public ArrayList<Option> getSelectedItems() {
        ArrayList<Option> selectedItems = new ArrayList<>();

        for (Option item : items) {
            if (item.selected) selectedItems.add(item);
        }
        return selectedItems;
    }
    /**
     * A pos of -1 only switches the checkbox mode; for example, selectItem(-1, View.VISIBLE) shows
     * every checkbox without selecting anything. Picking an item that is already selected leaves
     * selectedCount unchanged.
     */
    public void selectItem(int pos,int visibility){
        checkVisibility=visibility;
        if (pos!=-1 && !items.get(pos).selected) {
            items.get(pos).selected=true;
            selectedCount++;
            allSelected=selectedCount == itemCount;
        }

        // This full rebind is what applies the new checkVisibility to cells already on screen.
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (Option item : items) {
            item.selected = false;
        }
        allSelected=false;
        // Clearing also leaves selection mode, so the checkboxes are hidden on the rebind.
        checkVisibility=View.GONE;
        selectedCount=0;
        notifyDataSetChanged();
    }
    public void removeItem(int position){
        items.remove(position);
        // Positions after the removed one shift down by one, so those cells are rebound to refresh
        // the tags that bindItem stored.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position,items.size());
    }

    /**
     * Works from allSelected, not from the items. With 3 of 5 selected, allSelected is false, so
     * one toggle selects all five and sets selectedCount to itemCount.
     */
    public void toggleSelectAll() {
        allSelected = !allSelected;
        for (Option item : items) {
            item.selected = allSelected;
        }
        selectedCount=allSelected?itemCount:0;
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> selected = new ArrayList<>();
        for (Option item : items) {
            if (item.selected) {
                selected.add(item.label);
            }
        }
        return selected;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface PicLongClickListener{
        void onItemLongClick(int position);
    }

    /**
     * Holds one grid cell. The thumbnail, checkbox and item view all take the shared cellParams,
     * so every cell has the same square size.
     */
    public class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        ToggleButton checkBox;
        ProgressBar progressBar;

        public PicViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.ivAlbumThumb);
            thumb.setLayoutParams(cellParams);
            checkBox = itemView.findViewById(R.id.checkBox1);
            progressBar = itemView.findViewById(R.id.pbLoading);
            checkBox.setLayoutParams(cellParams);
            checkBox.setOnClickListener(new View.OnClickListener() {
                // Plays lock_scale_round on the cell before toggling. The cast requires the
                // checkbox's parent to be a FrameLayout.
                @Override
                public void onClick(View v) {
                    ((FrameLayout)v.getParent()).startAnimation(AnimationUtils.loadAnimation
                            (mContext, R.anim.lock_scale_round));
                    // The position comes from the tag set in bindItem. Only the item flag and the
                    // counters change here; the ToggleButton has already flipped its own state, so
                    // no rebind is requested.
                    int pos = (int) v.getTag();
                    boolean check = !items.get(pos).selected;
                    items.get(pos).selected = check;

                    if (check) selectedCount++;
                    else selectedCount--;
                    // With 5 items, checking the fifth makes selectedCount 5 and allSelected true;
                    // unchecking any one sets it back to false.
                    allSelected=selectedCount == itemCount;
                }
            });
            itemView.setLayoutParams(cellParams);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    // When getAdapterPosition() is negative, the position tag from bindItem is used. clickListener
                    // must be set before any tap.
                    if(position<0)position=(int) PicViewHolder.this.itemView.getTag();
                    clickListener.onItemClick(v, position);
                }
            });
            thumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position= getAdapterPosition();
                    if(position<0)position=(int) PicViewHolder.this.itemView.getTag();
                    // longClickListener must be set before the first long press. Returning true
                    // consumes the press, so no click follows it.
                    longClickListener.onItemLongClick(position);
                    return true;
                }
            });
        }
    }

}
