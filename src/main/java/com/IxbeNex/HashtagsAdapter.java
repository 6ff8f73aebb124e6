/*
 * Holds the caller's list by reference: setTags swaps the list and refresh redraws every row, so a
 * change needs both calls. Each bind writes the name, the count and the bound position into the
 * row. The holder's click handler reports a position to the listener, which it reads only when a
 * tap happens.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.data.HashtagResult;
import app.data.RepostUtils;

import cybetor.viddownloader.R;

/**
 * Lists HashtagResult rows with name and post count. Taps are reported through a
 * PicsAdapter.ItemClickListener.
 */
public class HashtagsAdapter extends RecyclerView.Adapter {
    /**
     * context is kept, but here it is used only to get the inflater.
     */
    Context context;
    ArrayList<HashtagResult> tags;
    LayoutInflater inflater;
    PicsAdapter.ItemClickListener listener;

    public HashtagsAdapter(Context context, ArrayList<HashtagResult> hashtags){
        this.context=context;
        tags =hashtags;
        inflater= LayoutInflater.from(context);

    }

    @Override
    public int getItemCount(){

        // tags must be non-null; a null list passed in throws here.
        return tags.size();
    }


    @Override
    public long getItemId(int i) {

        // Ids equal positions, so an id does not stay with its tag across inserts or removals.
        return i;
    }

    public void setListener(PicsAdapter.ItemClickListener listener) {
        this.listener = listener;
    }

    public void setTags(ArrayList<HashtagResult> tags) {
        // Only swaps the list reference; the caller has to request the refresh.
        this.tags = tags;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always returns a TagViewHolder.
        bindItem((TagViewHolder) holder, position);
    }

    public void bindItem(TagViewHolder holder, int position) {
        HashtagResult tag = tags.get(position);

        // Concatenating with "" always yields a string; a null name shows as "null". The count
        // reads like "12 posts".
        holder.nameText.setText(tag.getName() + "");
        holder.countText.setText(tag.getMediaCount() + " posts");
        // Stored as a boxed Integer; the click handler casts it back with (int).
        holder.itemView.setTag(position);

    }

    // create a new view ViewHolder
    public TagViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, like the places row in PlacesAdapter.
        return new TagViewHolder(inflater.inflate(R.layout.raw_s_tags, null));
    }
    class TagViewHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        TextView countText;

        public TagViewHolder (View itemView){
            super(itemView);



            // The ids come from raw_s_tags, the row layout that PlacesAdapter also uses.
            nameText=(TextView) itemView.findViewById(R.id.tvHashName);
            countText=(TextView) itemView.findViewById(R.id.tvImgCount);
            // RepostUtils.typeface is read once per holder, when the holder is built, so a later
            // change reaches only new rows.
            countText.setTypeface(RepostUtils.typeface);
            nameText.setTypeface(RepostUtils.typeface);
            // The listener field is read at tap time, not when the holder is built, so setListener
            // takes effect for rows already on screen.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    // A negative getAdapterPosition() falls back to the item view's position tag. listener must be
                    // set before any tap.
                    if(position<0)position=(int) itemView.getTag();
                    listener.onItemClick(v, position);
                }
            });

        }


    }
}
