/*
 * Shows stories as circular images with names, mixing in ad entries flagged by isAd that use their
 * own layout and a pulse animation. getItemViewType maps isAd to type 1 and plain stories to 0,
 * and both onCreateViewHolder and onBindViewHolder branch on that type. A tap on either kind goes
 * to the single listener set through setListener, which must be set before the first tap. For ads,
 * the image's tag holds a Boolean flag that records whether the pulse has started since the view
 * was last attached.
 */
package com.IxbeNex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.data.StoryItem;
import app.data.RepostUtils;

import cybetor.viddownloader.R;

public class StoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<StoryItem> stories;
    Context context;
    PicsAdapter.ItemClickListener listener;
    Animation pulseAnimation;
    int iconSize;

    public StoriesAdapter(Context context, ArrayList<StoryItem> stories) {
        this.stories = stories;
        this.context = context;

        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse_story);
        iconSize =(int)RepostUtils.dpToPixels(60, context);
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A value of 1 selects the rawadstory layout in onCreateViewHolder; any other value falls
        // to the default story layout.
        return stories.get(position).isAd?1:0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 1:
                viewHolder =new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R
                        .layout.rawadstory, parent, false));
                break;
            default:
                viewHolder =new StoryViewHolder(LayoutInflater.from(parent.getContext()).inflate
                        (R.layout.rawtopstories, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            StoryItem adStory = stories.get(position);
            adHolder.title.setText(adStory.name);
            Picasso.with(context).load(adStory.imageUrl).transform(new com.transform.CircleTransform())
                    .into(adHolder.image);
            // AdViewHolder's click handler reads this tag from the item view, while story holders
            // read theirs from the image.
            adHolder.itemView.setTag(position);
            // The flag is false after construction and after every detach. So the pulse starts
            // once each time the ad returns to the screen, not on every rebind. The cast needs a
            // Boolean tag, which the constructor sets.
            if (!(boolean) adHolder.image.getTag()) {
                adHolder.image.setTag(true);
                adHolder.image.startAnimation(AnimationUtils.loadAnimation(context, R.anim
                        .pulse_story));
            }
        } else {
            StoryViewHolder storyHolder = (StoryViewHolder) holder;
            StoryItem story = stories.get(position);
            storyHolder.title.setText(story.name);
            Picasso.with(context).load(story.imageUrl).transform(new com.transform.CircleTransform()).into(storyHolder.image);
            // StoryViewHolder's click handler falls back to this tag on the image.
            storyHolder.image.setTag(position);
        }
    }

    public void setListener(PicsAdapter.ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list reference itself and rebinds everything.
     */
    public void setStories(ArrayList<StoryItem> stories) {
        this.stories = stories;
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        Log.d("123456", "onDetachedFromRecyclerView: ");
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only ad holders carry the animation flag. Resetting it lets onBindViewHolder start the
        // pulse again when the view is next bound.
        if (holder.getItemViewType()==1){
            Log.d("123456", "onViewDetachedFromWindow: Type ad");

            ((AdViewHolder)holder).image.setTag(false);
        }else
            Log.d("123456", "onViewDetachedFromWindow: Type Item");

    }
    /**
     * Holds a regular story; only its image is clickable.
     */
    public class StoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        TextView title;

        public StoryViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivStoryImage);
            title = itemView.findViewById(R.id.tvAppName);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    // A negative getAdapterPosition() falls back to the image's position tag. listener must be set
                    // via setListener first.
                    if(position<0)position=(int) image.getTag();
                    listener.onItemClick(v, position);
                }
            });

        }


    }
    /**
     * Holds an ad entry; the whole item view is clickable.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        TextView title;

        public AdViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivStoryImage);
            title = itemView.findViewById(R.id.tvAppName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position= getAdapterPosition();
                    if(position<0)position=(int) v.getTag();
                    listener.onItemClick(v, position);
                }
            });
            PulsatorLayout pulsator = (PulsatorLayout) itemView.findViewById(R.id.pulsator);
            // Started once when the holder is created, not on each bind.
            pulsator.start();
            // Seeds the flag read in onBindViewHolder. Without it, unboxing the tag there would
            // throw on null.
            image.setTag(false);

        }


    }
}
