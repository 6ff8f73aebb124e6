/*
 * Wraps a VideoView that fills and centers in this frame, and plays a local file with the platform
 * media controls. attachWindow keeps the screen on for the given window, play starts from a chosen
 * position, and release stops playback.
 */
package com.belsatix.VPlayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * The player of a downloaded video: a VideoView with the platform's media controls, starting
 * at a given position and keeping the screen on while it plays.
 */
public class MyVideoPlayer extends FrameLayout {
    private final VideoView videoView;

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * The flag stays on the window until something clears it. release does not clear it.
     */
    public void attachWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * title only sets the content description. Calling seekTo before start makes playback begin at
     * startPosition milliseconds.
     */
    public void play(String path, String title, Activity activity, int startPosition, String thumbnail) {
        MediaController controller = new MediaController(activity);
        controller.setAnchorView(this);
        videoView.setMediaController(controller);
        videoView.setContentDescription(title);
        videoView.setVideoURI(Uri.fromFile(new File(path)));
        videoView.seekTo(startPosition);
        videoView.start();
    }

    public void release() {
        videoView.stopPlayback();
    }
}
