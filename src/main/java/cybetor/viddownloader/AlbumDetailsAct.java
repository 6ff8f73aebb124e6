/*
 * Fills PhotoDetailsAct's hooks for a multi-slide item. getLayoutId supplies the album layout, and
 * showMedia builds a pager over item.carouselMedia. Each selected page goes to showSlide, which
 * updates the counter and, for a video slide, starts playback. The page views are found by tags
 * such as image0, loading0 and video0, so the adapter's pages must carry those tags. The download
 * and repost hooks turn DownloadSource entries into MediaItem objects through toMediaItem.
 */
package cybetor.viddownloader;

import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.IxbeNex.AlbumPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.data.DownloadSource;
import app.data.MediaItem;

/**
 * PhotoDetailsAct for an album: its slides in a pager (a video slide plays when it comes on
 * screen, a double tap pauses or resumes it). Download saves every slide, Repost the slide on
 * screen.
 */
public class AlbumDetailsAct extends PhotoDetailsAct implements AlbumPagerAdapter.DoubleTapListener {
    ViewPager viewPager;
    TextView pageText;

    @Override
    protected int getLayoutId() {
        return R.layout.albumdetails;
    }

    @Override
    protected void showMedia() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageText = (TextView) findViewById(R.id.tvPage);
        AlbumPagerAdapter adapter = new AlbumPagerAdapter(this, item.carouselMedia);
        adapter.setDoubleTapListener(this);
        viewPager.setAdapter(adapter);
        // ViewPager does not report the first page as selected, so the first slide is shown
        // through the posted call below.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSlide(position);
            }
        });
        // The pages exist only after the pager's first layout.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                showSlide(0);
            }
        });
    }

    private void showSlide(int position) {
        // Example: position 0 of a three-slide album shows 1/3.
        pageText.setText((position + 1) + "/" + item.carouselMedia.size());
        DownloadSource source = item.carouselMedia.get(position);
        if (!source.isVideo)
            return;
        // Views are looked up by tag within the pager, so only pages the adapter has already built
        // can be reached. The thumbnail is loaded into the page's image view and stays there while
        // the video prepares.
        final ImageView thumb = (ImageView) viewPager.findViewWithTag("image" + position);
        final View loading = viewPager.findViewWithTag("loading" + position);
        VideoView videoView = (VideoView) viewPager.findViewWithTag("video" + position);
        Picasso.with(this).load(source.imageUrl).into(thumb);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once the video is ready, the thumbnail and loading view are hidden and the clip
                // loops until a double tap pauses it.
                thumb.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                mediaPlayer.setLooping(true);
            }
        });
        videoView.setVideoURI(Uri.parse(source.videoUrl));
        videoView.start();
    }

    @Override
    public void onDoubleTap() {
        // Tags are built from the current index, as in showSlide. If no view has that tag, as for
        // a slide without a video, the tap does nothing.
        VideoView videoView = (VideoView) viewPager.findViewWithTag("video" + viewPager.getCurrentItem());
        if (videoView == null)
            return;
        if (videoView.isPlaying())
            videoView.pause();
        else
            videoView.start();
    }

    /**
     * One item per slide, named and typed as the slide is.
     */
    @Override
    protected ArrayList<MediaItem> getDownloadItems() {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (DownloadSource source : item.carouselMedia)
            items.add(toMediaItem(source));
        return items;
    }

    @Override
    protected MediaItem getRepostItem() {
        // The pager's current index is read at call time, so Repost takes whichever slide is on
        // screen at that moment.
        return toMediaItem(item.carouselMedia.get(viewPager.getCurrentItem()));
    }

    private MediaItem toMediaItem(DownloadSource source) {
        // The last argument is 1 for video slides, which use videoUrl, and 0 for others, which use
        // imageUrl. The second argument is always empty here.
        return source.isVideo ? new MediaItem(source.videoUrl, "", source.fileName, 1)
                : new MediaItem(source.imageUrl, "", source.fileName, 0);
    }
}
