/*
 * Previews a downloaded video from the app's Movies subfolder, lets the user place a username
 * badge over it, and reposts it. Tapping the screen root toggles playback; once the player is
 * prepared, the preview views are sized from the video and the post picture loads as the
 * thumbnail. Theme buttons pick white or black, and position buttons move the badge to a corner,
 * to the centre, or hide it. A set of shared per-position flags stops the current choice from
 * re-running. Repost either shares the raw file, or renders the badge layout to a PNG and passes
 * it with the video to an external editor activity, then shares the editor's output when it
 * returns with request code 215.
 */
package cybetor.viddownloader;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.transform.CircleTransform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.data.RepostUtils;

/**
 * Keeps all editor state in fields that every click listener reads and writes: themeMode drives
 * colours, positionMode and tagPosition drive placement, and the enabled flags record which choice
 * is active, so each listener acts on what the others last set.
 */
public class WatermarkVideoActivity extends me.imid.swipebacklayout.lib.app.SwipeBackActivity implements Animation.AnimationListener {

    ImageButton topStartButton;
    ImageButton topEndButton;
    ImageButton bottomStartButton;
    ImageButton bottomEndButton;
    /**
     * Video length in whole seconds, truncated from the player's milliseconds in onPrepared (15900
     * ms gives 15); sent to the editor as the duration extra.
     */
    int durationSeconds;
    /**
     * Eight radii as x/y pairs for top-left, top-right, bottom-right and bottom-left, the order
     * GradientDrawable expects; null until a theme or corner button assigns it, and read by
     * setWatermarkBackground.
     */
    float[] cornerRadii;
    ImageButton centerButton;
    ScrollView scrollView;
    RelativeLayout screenRoot;
    ImageView profileImage, postImage, repostIcon;
    ImageButton lightButton, darkButton;
    ImageButton noWatermarkButton;
    ImageView thumbnailView;
    /**
     * Height given to the video, thumbnail, content and root views: the video height plus twice
     * videoPadding, set in onPrepared.
     */
    int totalHeight;
    Button repostButton;
    /**
     * True while the tap listener has started playback; the completion listener resets it so the
     * next tap starts again.
     */
    boolean playing = false;
    boolean playbackActive;
    int screenWidth;
    int screenHeight;
    /**
     * Static handle to the live activity, also used as the Context for loading the repost icon
     * drawables in the listeners.
     */
    public static WatermarkVideoActivity activeInstance;
    TextView usernameText;
    /**
     * Absolute difference in pixels between the video width and the screen width, computed in
     * onPrepared.
     */
    int videoPadding;
    /**
     * Gates the screen tap; the error listener sets it false, after which taps only show a
     * message.
     */
    boolean videoPrepared = true;

    /**
     * Becomes 1 once the light theme has been applied and is reset to 0 by the dark button, so a
     * repeated light tap skips the colour animation; darkSelected mirrors this for the dark
     * button.
     */
    int lightSelected;
    private String moviesDirPath;
    SeekBar opacitySeekBar;
    /**
     * Same Pictures subfolder and file name that saveWatermarkPng writes to, so this extra tells
     * the editor where the rendered badge lands.
     */
    String zoomedImagePath;
    LinearLayout animLayout;
    LinearLayout contentLayout;
    /**
     * Pixel size reported by the prepared player; both stay 0 until onPrepared runs, which makes
     * captureView fail and return null.
     */
    int videoWidth;
    int videoHeight;
    Bitmap watermarkBitmap;
    VideoView videoView;

    ImageView playButton;
    String profilePicUrl;
    String postPicUrl;
    String videoPath;
    String fileName;
    /**
     * The default matches positionMode 1 and bottomStartEnabled being false, so bottom-left is the
     * initial placement; it is sent to the editor as the setTagpostion extra.
     */
    String tagPosition = "BottomLeft";
    // 0 = light watermark, 1 = dark watermark
    int themeMode;
    Animation slideAnim, fadeInAnim;
    Animation slideDownAnim, fadeOutAnim;
    Animation slideUpAnim;
    Animation slideAltAnim;
    String inputPath;
    // 0 = top, 1 = bottom, 2 = centre
    int positionMode = 1;
    String username;
    File watermarkFile;
    SharedPreferences preferences;

    /**
     * A position flag is true when that choice can be picked. Picking a position sets only its own
     * flag false and all others true, so at most one is false, and tapping the active choice again
     * only redraws its pressed background. When watermarkEnabled is false, repost shares the
     * untouched video.
     */
    boolean topStartEnabled = true, topEndEnabled = true, bottomStartEnabled = false, bottomEndEnabled = true, watermarkEnabled = true, centerEnabled = true;

    int darkSelected;
    boolean firstPlay=true;

    /**
     * Hands the file at path to RepostUtils with a video MIME type; shareVideo is the only caller.
     */
    private void repostVideo(String path) {
        RepostUtils.shareToInstagram(this, "video/*", path);
    }

    /**
     * Toggles playback on each tap of the screen root, showing the thumbnail and play icon over
     * the paused video and hiding them while it plays.
     */
    View.OnClickListener screenClickListener =new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {

            if(!videoPrepared)
            {
                Snackbar.make(videoView,"Video not prepared",Snackbar.LENGTH_SHORT).show();
                return;
            }
            // The first successful tap reveals the VideoView in place of the thumbnail; this runs
            // only once, because firstPlay is never set back to true.
            if(firstPlay)
            {
                thumbnailView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                firstPlay=false;
            }
            // The playing flag flips at the end whatever branch ran, so the two branches
            // alternate: tap one starts, tap two pauses, tap three resumes.
            if (!playing) {
                videoView.start();
                videoView.setVisibility(View.VISIBLE);
                thumbnailView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);

            } else {
                videoView.pause();
                thumbnailView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
            playing = !playing;
        }
    };

    /**
     * Reports presence by whether getPackageInfo succeeds; a package that is not installed makes
     * it throw NameNotFoundException, which becomes false.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try
        {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

    }


    /**
     * Draws bm into a new ARGB bitmap of exactly newWidth by newHeight, scaling each axis on its
     * own, so the aspect ratio is not kept. A 1080x300 view fitted to 720x200 scales both axes by
     * 2/3, while fitting it to 720x400 leaves width at 2/3 but stretches height by 4/3.
     */
    public Bitmap fitBitmap(Bitmap bm, int newWidth, int newHeight) {


        float width = Float.valueOf(bm.getWidth());

        float height = Float.valueOf(bm.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

//createa matrix for the manipulation
        Matrix matrix = new Matrix();
// resize the bit map

        float scaleY = newHeight / height;
        // Because scaleY makes the scaled height equal newHeight, dy works out to 0 apart from float
        // rounding.
        float dy=(newHeight-(height*scaleY));
        matrix.postTranslate(0, dy/2);



        // preScale places the scale before the earlier translate, so the dy offset is applied in
        // target pixels and is not scaled again.
        matrix.preScale(newWidth / width, scaleY );

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Bitmap filtering smooths the resampled pixels when the source is scaled up or down.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bm, matrix, paint);

        return bitmap;

    }

    /**
     * Renders view through its drawing cache and resizes the result to the video's pixel size, so
     * the PNG overlays the video frame one to one. Any exception, including createBitmap rejecting
     * a 0 size before the video is prepared, yields null.
     */
    public Bitmap captureView(View view) {
//give the bitmap the size of the video
        Bitmap bitmap = null;
        if (view != null) {
            try
            {
                view.setDrawingCacheEnabled(true);
//get the bitmap / rendered view

                bitmap = view.getDrawingCache();
                // fitBitmap returns a new bitmap, so the cache bitmap is only read here and is not
                // kept.
                bitmap = fitBitmap(bitmap,videoWidth, videoHeight);

                // Turning the cache off after the copy releases the cached rendering; the returned
                // bitmap is independent of it.
                view.setDrawingCacheEnabled(false);
            }

            catch (Exception e){bitmap = null;}
        }

        return bitmap;
    }

    /**
     * Replaces animLayout's layout params outright. Corner placements use WRAP_CONTENT so the
     * badge hugs its content, and the centre uses MATCH_PARENT to span the width.
     */
    public void setAnimLayoutWidth(final int width)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        animLayout.setLayoutParams(params);
    }

    /**
     * Writes bitmap as Pictures/<dirname>/watermark.png, the path stored in zoomedImagePath. It
     * records the file in watermarkFile for media registration and recycles bitmap, so the caller
     * must not draw it afterwards.
     */
    public void saveWatermarkPng(final Bitmap bitmap) throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 40 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

        File picturesDirectory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"+getString(R.string.dirname));
        // mkdirs creates any missing parent folders; its result is not checked, so a failure shows
        // up when the stream below is opened.
        if (!picturesDirectory.exists()) {
            picturesDirectory.mkdirs();
        }

        watermarkFile = new File(
                picturesDirectory,"watermark.png");
        // createNewFile returns false if the file exists; the FileOutputStream below truncates it
        // anyway, so each save replaces the previous badge image.
        watermarkFile.createNewFile();

        FileOutputStream out = new FileOutputStream(watermarkFile);
        out.write(bytes.toByteArray());
        out.close();
        bitmap.recycle();
    }

    /**
     * Shares the first argument when an array is given; only a null array falls back to the Movies
     * subfolder path joined with fileName.
     */
    public void shareVideo(String... videoPath) {

        String videoName;
        if(videoPath==null)
            videoName=moviesDirPath + fileName;
        else
            videoName=videoPath[0];
        repostVideo(videoName);

    }

    /**
     * Swaps the plain colour that the theme animation left behind for a drawable with the current
     * cornerRadii, plus a 1-pixel border in the same colour so the edge blends into the fill, and
     * makes the badge visible.
     */
    public void setWatermarkBackground(final int color)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(cornerRadii);
        drawable.setStroke(1, color);
        animLayout.setBackground(drawable);
        animLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reacts only to request 215, the editor launch in the repost listener; cancelled results
        // and other request codes fall straight through to super.
        if (resultCode != RESULT_CANCELED && requestCode == 215) {

            if (resultCode == RESULT_OK) {
                // The temporary badge PNG is removed once the editor reports success, then the
                // editor's outputPath extra is shared and the screen closes.
                new File(zoomedImagePath).delete();
                shareVideo(data.getStringExtra("outputPath"));
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Pausing first keeps the video from playing on while the activity leaves.
     */
    @Override
    public void onBackPressed() {
        if(videoView!=null && videoView.isPlaying())
            videoView.pause();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points at this instance, so destroying an older activity does
        // not wipe the reference held by a newer one.
        if (activeInstance == this) activeInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.watermark_videoactivity);
        // Must name the same file that saveWatermarkPng writes, because it is sent to the editor
        // and deleted after a successful edit.
        zoomedImagePath = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/"+
                getResources().getString(R.string.dirname) + "/watermark.png";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back_black);
        getSwipeBackLayout().setEdgeTrackingEnabled(me.imid.swipebacklayout.lib.SwipeBackLayout.EDGE_LEFT);
        // Ends with a slash so a bare file name can be appended directly to form videoPath.
        moviesDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + getString(R.string.dirname) + "/";
        activeInstance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // All four extras must be present; calling toString on a missing extra throws before the
        // screen is built.
        username = intent.getStringExtra("username").toString();
        profilePicUrl = intent.getStringExtra("Profilepic").toString();
        postPicUrl = intent.getStringExtra("Postpic").toString();
        fileName = intent.getStringExtra("fileName").toString();
        scrollView = ((ScrollView) findViewById(R.id.ScrollView));
        repostIcon = ((ImageView) findViewById(R.id.imageView));
        profileImage = ((ImageView) findViewById(R.id.ivProfile));
        postImage = (ImageView) findViewById(R.id.ivPostpic);
        thumbnailView = (ImageView) findViewById(R.id.ivthumb);
        playButton = ((ImageView) findViewById(R.id.IvPlaybtn));
        usernameText = ((TextView)findViewById(R.id.username));
        repostButton = (Button) findViewById(R.id.btn_Repost);
        centerButton = ((ImageButton) findViewById(R.id.btnCenter));
        topStartButton = ((ImageButton) findViewById(R.id.btnTopStart));
        topEndButton = ((ImageButton) findViewById(R.id.btnTopEnd));
        bottomStartButton = ((ImageButton) findViewById(R.id.btnBottomStart));
        bottomEndButton = ((ImageButton) findViewById(R.id.btnBottomEnd));
        noWatermarkButton = (ImageButton) findViewById(R.id.btn);

        screenRoot =(RelativeLayout)findViewById(R.id.screenroot);
        animLayout = ((LinearLayout) findViewById(R.id.animLy));
        contentLayout = ((LinearLayout) findViewById(R.id.layout));
        lightButton = (ImageButton) findViewById(R.id.btnLight);
        darkButton = (ImageButton) findViewById(R.id.btnDark);

        opacitySeekBar = ((SeekBar) findViewById(R.id.opacity));


        videoView = (VideoView) findViewById(R.id.videoview);

        // Runs once the media player has parsed the file; only then are the video's size and
        // duration known, so all layout sizing and the thumbnail load happen here.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Integer division drops the fraction, so any remainder under a second is lost.
                durationSeconds = mp.getDuration()/1000;
                videoWidth=mp.getVideoWidth();
                videoHeight= mp.getVideoHeight();

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;

                // Both branches give the absolute width difference. For a 1080-pixel screen and a
                // 720x1280 video, videoPadding is 360 and totalHeight is 1280 + 720 = 2000.
                if(videoWidth<screenWidth) {
                    videoPadding=(screenWidth - videoWidth);
                    totalHeight = videoHeight + videoPadding + videoPadding ;
                }
                else
                {
                    videoPadding=(videoWidth-screenWidth);
                    totalHeight = videoHeight + videoPadding + videoPadding;
                }

                // One params object, screen width by totalHeight and centred horizontally, is
                // applied to the video, thumbnail, content layout and root, so the thumbnail and
                // the captured badge area cover exactly what the video covers.
                final RelativeLayout.LayoutParams videoViewLP = new RelativeLayout.LayoutParams
                        (screenWidth,totalHeight);
                videoViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                videoView.setLayoutParams(videoViewLP);
                contentLayout.setLayoutParams(videoViewLP);
                thumbnailView.setLayoutParams(videoViewLP);
                screenRoot.setLayoutParams(videoViewLP);

                // The play icon container spans the screen width and the video height plus half
                // the padding; with the example above that is 1080 by 1280 + 180 = 1460.
                FrameLayout.LayoutParams playbtnLP= new FrameLayout.LayoutParams(screenWidth ,
                        videoHeight + videoPadding/2);

                findViewById(R.id.playbtncontainer).setLayoutParams(playbtnLP);

                videoPrepared=true;
                playbackActive=true;

                // The badge is revealed only after the thumbnail loads, 200 ms later, and the
                // scroll view is sent to the bottom where the default bottom-left badge sits; if
                // loading fails the badge stays as it was.
                Picasso.with(WatermarkVideoActivity.this).load(postPicUrl).into(thumbnailView, new Callback() {
                    @Override
                    public void onSuccess() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animLayout.setVisibility(View.VISIBLE);
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 200);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        });


        // On reaching the end, the thumbnail and play icon come back, and playing is reset so the
        // next tap restarts instead of pausing.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.VISIBLE);
                thumbnailView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);

                playing=false;
                playbackActive=false;
            }
        });

        // Freezes every preview view at the VideoView's current size and disables taps. Returning
        // true marks the error as handled, so the completion listener is not called for it.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {

                    final RelativeLayout.LayoutParams videoViewLP = new RelativeLayout.LayoutParams
                            (videoView.getWidth(), videoView.getHeight());
                    videoViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    videoView.setLayoutParams(videoViewLP);
                    contentLayout.setLayoutParams(videoViewLP);
                    thumbnailView.setLayoutParams(videoViewLP);
                    screenRoot.setLayoutParams(videoViewLP);
                    videoPrepared=false;
                    Snackbar.make(videoView,"Video Not Supported to player",Snackbar.LENGTH_SHORT).show();

                }
                catch (Exception e){}
                return true;
            }
        });

        // The video is read from the same Movies subfolder that shareVideo falls back to.
        videoPath = moviesDirPath  + fileName;
        usernameText.setText(username);
        Picasso.with(this).load(profilePicUrl).transform(new CircleTransform()).into(profileImage);

        // setVideoPath begins asynchronous preparation; success arrives in onPrepared and failure
        // in the error listener.
        try {
            videoView.setVideoPath(videoPath);
        }
        catch (Exception e){}

        screenRoot.setOnClickListener(screenClickListener);

        // All six animations report to this activity, whose listener methods are empty, so nothing
        // is chained off their start or end.
        slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slideDownAnim.setAnimationListener(this);

        slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideUpAnim.setAnimationListener(this);

        slideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
        slideAnim.setAnimationListener(this);

        slideAltAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_);
        slideAltAnim.setAnimationListener(this);

        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeInAnim.setAnimationListener(this);

        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeOutAnim.setAnimationListener(this);

        // Maps progress to view alpha by dividing by 255: progress 255 gives full opacity, 128
        // about 0.5 and 0 an invisible badge.
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                animLayout.setAlpha(progress/255f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // SeekBar is tracking touch.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // SeekBar stops tracking touch.
            }
        });



        // Dark theme: fades the badge from white to black, recolours text and icon, then restores
        // the rounded background. The body runs only while darkSelected is 0, so repeated taps
        // just redraw the pressed button.
        darkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                darkButton.setBackgroundResource(R.drawable.black_watermark_pressed);
                if (darkSelected == 0) {
                    // ObjectAnimator drives animLayout's setBackgroundColor, and ArgbEvaluator
                    // blends the colour channels so the fade passes through greys rather than
                    // jumping through raw integer values.
                    ValueAnimator colorAnimBg = ObjectAnimator.ofInt(animLayout, "backgroundColor", Color.WHITE, Color.BLACK);
                    colorAnimBg.setEvaluator(new ArgbEvaluator());
                    colorAnimBg.start();

                    // Rounds the corner facing the video's interior, picked by which position flag
                    // is false. Top-left rounds bottom-right, top-right rounds bottom-left,
                    // bottom-left rounds top-right and bottom-right rounds top-left. With no
                    // corner active (centre or hidden), the bottom-left default is kept.
                    cornerRadii = new float[]{0f, 0f, 5f, 5f, 0f, 0f, 0f, 0f};
                    if (!topStartEnabled)
                    {
                        cornerRadii = new float[]{0f, 0f, 0f, 0f, 5f, 5f, 0f, 0f};
                        scrollView.fullScroll(View.FOCUS_UP);

                    }
                    else if (!topEndEnabled)
                    {cornerRadii = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 5f, 5f};
                        scrollView.fullScroll(View.FOCUS_UP);
                    }else if (!bottomStartEnabled)
                    {cornerRadii = new float[]{0f, 0f, 5f, 5f, 0f, 0f, 0f, 0f};
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }else if (!bottomEndEnabled)
                    {cornerRadii = new float[]{5f, 5f, 0f, 0f, 0f, 0f, 0f, 0f};
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }

                    usernameText.setTextColor(Color.WHITE);
                    repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost__tag_white));

                    darkSelected = 1;
                    lightButton.setBackgroundResource(R.drawable.white_watermark_unpressed);
                    // After 350 ms the animated flat colour is replaced by the rounded drawable;
                    // doing it at once would overwrite the colour animation.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setWatermarkBackground(Color.BLACK);

                        }
                    }, 350);
                }
                // Clearing lightSelected lets the next light tap run its full switch, and
                // themeMode 1 makes later position taps draw in black.
                lightSelected = 0;
                themeMode = 1;
            }
        });

        // Light theme: mirrors the dark button with the colours swapped, guarded by lightSelected,
        // and leaves themeMode at 0 for the position buttons.
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lightButton.setBackgroundResource(R.drawable.white_watermark_pressed);


                if (lightSelected == 0) {


                    ValueAnimator colorAnimBg = ObjectAnimator.ofInt(animLayout, "backgroundColor", Color.BLACK, Color.WHITE);
                    colorAnimBg.setEvaluator(new ArgbEvaluator());

                    colorAnimBg.start();


                    cornerRadii = new float[]{0f, 0f, 5f, 5f, 0f, 0f, 0f, 0f};
                    if (!topStartEnabled)
                    {
                        cornerRadii = new float[]{0f, 0f, 0f, 0f, 5f, 5f, 0f, 0f};
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                    else if (!topEndEnabled)
                    {cornerRadii = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 5f, 5f};
                        scrollView.fullScroll(View.FOCUS_UP);
                    }else
                        if (!bottomStartEnabled)
                        {cornerRadii = new float[]{0f, 0f, 5f, 5f, 0f, 0f, 0f, 0f};
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }else if (!bottomEndEnabled)
                        {cornerRadii = new float[]{5f, 5f, 0f, 0f, 0f, 0f, 0f, 0f};
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    usernameText.setTextColor(Color.BLACK);
                    repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost_black));
                    lightSelected = 1;
                    darkButton.setBackgroundResource(R.drawable.black_watermark_unpressed);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setWatermarkBackground(Color.WHITE);

                        }
                    }, 350);
                }
                darkSelected = 0;
                themeMode = 0;

            }
        });

        noWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_pressed);
                // Hiding runs only while a badge is shown. The exit animation follows the current
                // placement: the alternate slide for top, the plain slide for bottom, and a fade
                // for the centre.
                if (watermarkEnabled) {
                    if (positionMode == 0)
                        animLayout.startAnimation(slideAltAnim);

                    if (positionMode == 1)
                        animLayout.startAnimation(slideAnim);

                    // In centre mode the view is also set to GONE, so it leaves the layout as well
                    // as fading out.
                    if (positionMode == 2) {
                        animLayout.startAnimation(fadeOutAnim);
                        animLayout.setVisibility(View.GONE);
                    }

                    // Marking every position as available means any position button re-shows the
                    // badge, and watermarkEnabled false makes repost share the raw file.
                    watermarkEnabled = false;
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;
                    centerEnabled = true;

                    centerButton.setBackgroundResource(R.drawable.centre_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);
                }
            }
        });

        // Centre placement: the badge spans the full width in the middle and fades in; square
        // corners come from setBackgroundColor rather than the rounded drawable.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                centerButton.setBackgroundResource(R.drawable.centre_pressed);
                // The width is applied before the enabled check, so even a repeat tap resets the
                // badge to full width.
                setAnimLayoutWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                if (centerEnabled) {

                    contentLayout.setGravity(Gravity.CENTER);
                    animLayout.setGravity(Gravity.CENTER);
                    // Colours follow themeMode; a value other than 0 or 1 would leave the current
                    // colours unchanged.
                    if (themeMode == 0) {
                        animLayout.setBackgroundColor(Color.WHITE);
                        usernameText.setTextColor(Color.BLACK);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost_black));
                    } else if (themeMode == 1) {
                        animLayout.setBackgroundColor(Color.BLACK);
                        usernameText.setTextColor(Color.WHITE);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost__tag_white));
                    }

                    animLayout.setVisibility(View.VISIBLE);
                    animLayout.startAnimation(fadeInAnim);

                    // positionMode 2 tells the hide button to fade out, and tagPosition "Center"
                    // tells the editor where to place the image.
                    positionMode = 2;
                    tagPosition = "Center";

                    centerEnabled = false;
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;

                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);
                }
            }
        });

        // Top-left placement: aligns the content to the top start, draws the badge in the theme
        // colour with its bottom-right corner rounded, slides it down, and scrolls the page to the
        // top where the badge now sits.
        topStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAnimLayoutWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                topStartButton.setBackgroundResource(R.drawable.top_left_pressed);
                if (topStartEnabled) {
                    cornerRadii = new float[]{0f,0f, 0f,0f, 5f, 5f, 0f, 0f};
                    contentLayout.setGravity(Gravity.START | Gravity.TOP);

                    if (themeMode == 0) {
                        setWatermarkBackground(Color.WHITE);
                        usernameText.setTextColor(Color.BLACK);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost_black));
                    } else if (themeMode == 1) {
                        setWatermarkBackground(Color.BLACK);
                        usernameText.setTextColor(Color.WHITE);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost__tag_white));
                    }
                    // positionMode 0 is set so the hide button later plays the alternate slide
                    // that matches a top badge.
                    animLayout.startAnimation(slideDownAnim);
                    positionMode = 0;
                    tagPosition = "TopLeft";

                    watermarkEnabled = true;
                    topStartEnabled = false;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;
                    centerEnabled = true;
                    centerButton.setBackgroundResource(R.drawable.centre_unpressed);
                    scrollView.fullScroll(View.FOCUS_UP);

                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);


                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);

                }
            }
        });

        // Top-right placement: same steps as top-left, aligned to the top end, with the
        // bottom-left corner rounded and tagPosition "TopRight".
        topEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                topEndButton.setBackgroundResource(R.drawable.top_right_pressed);
                setAnimLayoutWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                if (topEndEnabled) {
                    cornerRadii = new float[]{0f,0f, 0f,0f, 0f, 0f, 5f, 5f};
                    contentLayout.setGravity(Gravity.END | Gravity.TOP);
                    if (themeMode == 0) {
                        setWatermarkBackground(Color.WHITE);
                        usernameText.setTextColor(Color.BLACK);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost_black));
                    } else if (themeMode == 1) {
                        setWatermarkBackground(Color.BLACK);
                        usernameText.setTextColor(Color.WHITE);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost__tag_white));
                    }
                    animLayout.startAnimation(slideDownAnim);

                    positionMode = 0;
                    tagPosition = "TopRight";
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = false;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;
                    centerEnabled = true;
                    centerButton.setBackgroundResource(R.drawable.centre_unpressed);
                    scrollView.fullScroll(View.FOCUS_UP);

                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);


                }

            }
        });

        // Bottom-left placement: aligns the content to the bottom start, rounds the top-right
        // corner, slides the badge up and scrolls to the bottom; positionMode 1 pairs with the
        // plain slide on hide.
        bottomStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setAnimLayoutWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                bottomStartButton.setBackgroundResource(R.drawable.bottom_left_pressed);

                if (bottomStartEnabled) {
                    cornerRadii = new float[]{0f, 0f, 5f, 5f, 0f, 0f, 0f, 0f};
                    contentLayout.setGravity(Gravity.START | Gravity.BOTTOM);

                    if (themeMode == 0) {
                        setWatermarkBackground(Color.WHITE);
                        usernameText.setTextColor(Color.BLACK);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost_black));
                    } else if (themeMode == 1) {
                        setWatermarkBackground(Color.BLACK);
                        usernameText.setTextColor(Color.WHITE);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost__tag_white));
                    }
                    animLayout.startAnimation(slideUpAnim);

                    positionMode = 1;
                    tagPosition = "BottomLeft";
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = false;
                    bottomEndEnabled = true;
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    centerEnabled = true;
                    centerButton.setBackgroundResource(R.drawable.centre_unpressed);

                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);

                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);

                }

            }
        });

        // Bottom-right placement: same steps as bottom-left, aligned to the bottom end, with the
        // top-left corner rounded and tagPosition "BottomRight".
        bottomEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                bottomEndButton.setBackgroundResource(R.drawable.bottom_right_pressed);

                setAnimLayoutWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                if (bottomEndEnabled) {
                    cornerRadii = new float[]{5f,5f, 0f,0f, 0f, 0f, 0f, 0f};
                    contentLayout.setGravity(Gravity.END | Gravity.BOTTOM);
                    if (themeMode == 0) {
                        setWatermarkBackground(Color.WHITE);

                        usernameText.setTextColor(Color.BLACK);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost_black));
                    } else if (themeMode == 1) {
                        setWatermarkBackground(Color.BLACK);
                        usernameText.setTextColor(Color.WHITE);
                        repostIcon.setImageDrawable(ContextCompat.getDrawable(activeInstance, R.drawable.repost__tag_white));
                    }
                    animLayout.startAnimation(slideUpAnim);
                    positionMode = 1;
                    tagPosition = "BottomRight";
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = false;
                    centerEnabled = true;
                    centerButton.setBackgroundResource(R.drawable.centre_unpressed);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);


                }
            }
        });

        // Repost: pauses playback, then either shares the video unchanged or, with a badge,
        // renders it and hands both files to the external editor, whose result comes back through
        // onActivityResult.
        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(videoView!=null && videoView.isPlaying())
                    videoView.pause();

                if (!watermarkEnabled) {
                    shareVideo(videoPath);
                } else {
                    // The editor lives in a separate package; when it is missing, a dialog offers
                    // to install it instead of launching.
                    if (isPackageInstalled("plugin.watermarkeditor", getApplicationContext().getPackageManager())) {
                        // The whole content layout is captured, not only the badge, scaled to the
                        // video's pixel size so its placement matches the frame.
                        watermarkBitmap = captureView(contentLayout);
                        try {
                            if (watermarkBitmap != null) {
                                saveWatermarkPng(watermarkBitmap);
                                // Registering the PNG with the media system makes the new file
                                // visible to other apps such as the editor.
                                RepostUtils.registerMedia(WatermarkVideoActivity.this, watermarkFile, "image/*");
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        // The launch happens even when capture returned null or saving threw, so
                        // the editor is then given a path that this tap did not write.
                        try {

                            inputPath = videoPath;
                            // Implicit intent resolved by its action string. The extra keys,
                            // including their spelling, are what the editor reads, so they must
                            // stay unchanged.
                            Intent intent = new Intent("my.action.string");
                            intent.putExtra("zoomedImagePAth", zoomedImagePath);
                            intent.putExtra("inputFileName", inputPath);
                            intent.putExtra("setTagpostion", tagPosition);
                            intent.putExtra("duration",durationSeconds);

                            try {
                                // Request code 215 must match the check in onActivityResult; if no
                                // activity handles the action, startActivityForResult throws and a
                                // toast is shown instead.
                                startActivityForResult(intent, 215);
                            } catch (Exception e) {
                                Toast.makeText(WatermarkVideoActivity.this, "Activity not found exception", Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception e){}
                    } else {
                        DialogHelper.showPluginInstallDialog(WatermarkVideoActivity.this);
                    }
                }
            }
        });
    }
}
