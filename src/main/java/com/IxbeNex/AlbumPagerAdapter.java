/*
 * Supplies the pages of a ViewPager, one page per DownloadSource in items. A picture item becomes
 * a bare ImageView that shows the thumbnail and then the full image. A video item inflates a
 * layout that holds a thumbnail, a loading image and a VideoView. Each page view is also its own
 * key object, and every page feeds its touches into one shared GestureDetector, which passes a
 * double tap to the registered DoubleTapListener.
 */
package com.IxbeNex;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.data.DownloadSource;

import cybetor.viddownloader.R;

public class AlbumPagerAdapter extends PagerAdapter {
    private ArrayList<DownloadSource> items;
    private Context context;
    DoubleTapListener doubleTapListener;
    /**
     * Only the first entry is read, as the layout for video pages.
     */
    private int[] layoutIds = {R.layout.rawalbum};
    /**
     * One detector is shared by all pages, and only a double tap is reported outward.
     */
    final GestureDetector gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener

            () {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The listener field is called directly, so setDoubleTapListener must have run before
            // any page can be double-tapped.
            doubleTapListener.onDoubleTap();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Consuming the down event lets the detector see the rest of the gesture, which it
            // needs to recognise a double tap.
            return true;
        }
    });

    public AlbumPagerAdapter(Context context, ArrayList<DownloadSource> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Parcelable saveState() {
        // No state is kept, so after a restore the pages are built again from items.
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        Object object = null;
        // isVideo decides which kind of page is built. destroyItem reads the same flag, so the
        // item at a position must keep its type while its page exists.
        final DownloadSource source = items.get(position);
        if(!source.isVideo) {
            final ImageView imageView = new ImageView(context);
            if (Build.VERSION.SDK_INT >= 21) {
                // setTransitionName exists only from API 21, hence the version check.
                imageView.setTransitionName("IvPostPic");
            }
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // On the first callback the picture is loaded again from source.imageUrl into the same
            // view.
            Picasso.with(context).load(source.thumbnailUrl).noPlaceholder().into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Picasso.with(context).load(source.imageUrl).noPlaceholder().into(imageView);
                }

                @Override
                public void onError() {

                }
            });
            // Tags name the views by position. For example, position 3 gives "image3", and in the
            // video branch it also gives "video3" and "loading3".
            imageView.setTag("image" + position);
            container.addView(imageView);
            object = imageView;
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return gestureDetector.onTouchEvent(motionEvent);
                }

            });
        } else{
            // The layout is inflated without attaching, so that the single addView call below adds
            // the page to the container.
            final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate
                    (layoutIds[0], container, false);
            final ImageView thumb = (ImageView) layout.findViewById(R.id.iv_thumb);
            ImageView loading = (ImageView) layout.findViewById(R.id.loading);
            VideoView videoView = (VideoView) layout.findViewById(R.id.videoView);
            // Places the video surface above its window, so the other views of the page do not
            // hide it.
            videoView.setZOrderOnTop(true);

            videoView.setTag("video"+position);
            thumb.setTag("image" + position);
            loading.setTag("loading"+position);

            container.addView(layout);

            object=layout;
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });
        }


        return object;
    }

    public interface DoubleTapListener {
        public void onDoubleTap();

    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // The cast follows the same isVideo split as instantiateItem, and in either case the page
        // view is removed from the pager.
        DownloadSource source = items.get(position);
        if(!source.isVideo)
            ((ViewPager) container).removeView((ImageView) object);
        else ((ViewPager) container).removeView((ViewGroup) object);
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
