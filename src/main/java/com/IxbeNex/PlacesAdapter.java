/*
 * Mirrors HashtagsAdapter on the same row layout: the title goes into the name field and the
 * subtitle into the count field, and every row's picture is set to the location icon. The list is
 * shared with the caller, who swaps it with setPlaces and then calls refresh. Clicks go to the
 * listener with the adapter position, or with the position stored at bind time when that position
 * is negative.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.data.LocationItem;
import app.data.RepostUtils;

import com.IxbeNex.PicsAdapter.ItemClickListener;

import cybetor.viddownloader.R;

/**
 * List of LocationItem rows showing title and subtitle; clicks report the row position through
 * ItemClickListener.
 */
public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlaceViewHolder> {

    Context context;
    /**
     * Held by reference, so changes a caller makes to the same list show after refresh.
     */
    ArrayList<LocationItem> places;
    LayoutInflater inflater;
    ItemClickListener listener;

    public PlacesAdapter(Context context,ArrayList<LocationItem> places)
    {
        this.context = context;
        this.places = places;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        // places must be non-null, since it is read on every layout.
        return this.places.size();
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but unused, since every row has the same layout.
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {
        bindHolder(holder,position);
    }

    public void bindHolder(PlaceViewHolder holder, int position)
    {
        LocationItem item = places.get(position);
        // Concatenating with "" shows a null title or subtitle as the text "null" instead of
        // throwing.
        holder.titleView.setText(""+item.getTitle());
        holder.subtitleView.setText(""+item.getSubtitle());
        // The tag keeps the bound position as a fallback for the click handler.
        holder.itemView.setTag(position);
    }

    public void setOnItemClickListener(ItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Replaces the list without notifying; the caller must call notifyDataSetChanged for the rows
     * to update.
     */
    public void setPlaces(ArrayList<LocationItem> items)
    {
        this.places = items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id names a row slot, not a place.
        return position;
    }


    public PlaceViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // Inflated without a parent, so the layout_ attributes of the row's root element are not
        // applied.
        return new PlaceViewHolder(inflater.inflate(R.layout.raw_s_tags, null));
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView,subtitleView;

        public PlaceViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.tvHashName);
            subtitleView = (TextView)itemView.findViewById(R.id.tvImgCount);
            // The typeface is read from the static RepostUtils.typeface when the holder is
            // created; later changes reach only new holders.
            subtitleView.setTypeface(RepostUtils.typeface);
            titleView.setTypeface(RepostUtils.typeface);

            ((ImageView)itemView.findViewById(R.id.ivImage)).setImageResource(R.drawable.ic_location);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // A negative value falls back to the position stored in the tag at bind time.
                    if(position < 0)
                    {
                        // The tag is the boxed Integer from bindHolder, so the cast holds once the
                        // row has been bound.
                        position = (Integer) itemView.getTag();
                    }
                    // listener is read at tap time and must be set by then; a null listener throws
                    // here.
                    listener.onItemClick(view, position);
                }
            });
        }
    }
}
