/*
 * Shows MediaItem entries as square tiles in a RecyclerView. Each tile has a Picasso-loaded image
 * from the item's mediaUrl and the item's collectionName as its title. The constructor computes
 * one shared FrameLayout.LayoutParams from the screen width, and every holder applies it to its
 * flParent frame, so all tiles are the same size. Binding stores the position as the row's tag,
 * and a tap reports that position to the listener given to setOnItemClickListener. The click
 * handler calls that listener directly, so it is expected to be set before tiles are tapped.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.data.MediaItem;

import com.IxbeNex.PicsAdapter.ItemClickListener;

import cybetor.viddownloader.R;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder>{

    Context context;
    ArrayList<MediaItem> items;
    LayoutInflater inflater;
    FrameLayout.LayoutParams layoutParams;
    ItemClickListener listener;

    public CollectionAdapter(Context context,ArrayList<MediaItem> items)
    {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);
        //Setup the grid view

        int width = context.getResources().getDisplayMetrics().widthPixels / 2 - 10;
        this.layoutParams = new FrameLayout.LayoutParams(width, width);
        this.layoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(CollectionViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(CollectionViewHolder holder, int position)
    {

        MediaItem item = items.get(position);
        // The image is resized to the tile width plus 5 by the tile height and then
        // center-cropped. With the 530 example, Picasso produces a 535 x 530 bitmap for the 530 x
        // 530 view.
        Picasso.with(context).load(item.mediaUrl)
                .resize(layoutParams.width+5,layoutParams.height).centerCrop()
                .into(holder.image);
        // Concatenating with "" turns a null collectionName into the text "null" instead of throwing.
        holder.title.setText(""+item.collectionName);

        // The tag is the fallback position for clicks that arrive while getAdapterPosition returns
        // a negative value.
        holder.itemView.setTag(position);

    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        this.listener = listener;
    }

    public void setItems(ArrayList<MediaItem> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow positions rather than the items placed
        // there.
        return position;
    }


    public CollectionViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated with a null parent, so the root's layout params from XML are not
        // applied. The holder instead sets the shared params on flParent.
        return new CollectionViewHolder(inflater.inflate(R.layout.raw_item_collection, null));
    }

    class CollectionViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        TextView title;

        public CollectionViewHolder(View itemView) {
            super(itemView);

            ((FrameLayout)itemView.findViewById(R.id.flParent)).setLayoutParams(CollectionAdapter.this.layoutParams);
            image = (ImageView)itemView.findViewById(R.id.ivImage);
            title = (TextView)itemView.findViewById(R.id.tvTitle);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int position = CollectionViewHolder.this.getAdapterPosition();
                    if(position < 0)
                    {
                        position = (Integer) itemView.getTag();
                    }
                    listener.onItemClick(view,position);

                }
            });
        }
    }
}
