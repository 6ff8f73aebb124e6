package cybetor.viddownloader;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

/**
 * PhotoDetailsAct for a video post: the picture shows until the video starts, which then loops.
 */
public class MovieDetailsAct extends PhotoDetailsAct {

    @Override
    protected int getLayoutId() {
        return R.layout.moviedetails;
    }

    @Override
    protected void showMedia() {
        final ImageView picture = (ImageView) findViewById(R.id.ivPost);
        Picasso.with(this).load(item.mediaUrl).into(picture);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                picture.setVisibility(View.GONE);
                mediaPlayer.setLooping(true);
            }
        });
        videoView.setVideoURI(Uri.parse(item.videoUrl));
        videoView.start();
    }
}
