/*
 * Lets the user place a name label over a post picture, then saves the composed screen as a JPEG
 * and passes it on for reposting. onCreate reads the username, both picture URLs and the caption
 * from the launching Intent, loads the pictures with Picasso and wires every button. The corner,
 * theme and hide handlers share mutable state: cornerRadii, which setBackgroundWithCorners reads,
 * plus the position, theme and per-corner flags that decide which clicks take effect. The repost
 * button captures rootLayout, calls saveBitmap, which sets outputFile, and then postToRepost,
 * which reads that file's path.
 */
package com.belsatix.A;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.transform.CircleTransform;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.imid.swipebacklayout.lib.SwipeBackLayout;
import com.belsatix.model.PostItem;

import app.data.RepostUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cybetor.viddownloader.R;

/**
 * The activity is the listener of all four slide animations, but its listener callbacks are empty,
 * so the animations only move the label and start nothing else.
 */
public class SetRepostActivity extends SwipeBackActivity implements Animation.AnimationListener{


    /**
     * Views bound in onCreate; animLayout is the label that gets moved, tinted and hidden, and
     * rootLayout is the area captured on repost.
     */
    TextView usernameView;
    Button repostButton;
    ImageButton topStartButton;
    ImageButton topEndButton;
    ImageButton bottomStartButton;
    ImageButton bottomEndButton;
    ImageButton noWatermarkButton;
    ImageButton lightButton;
    ImageButton darkButton;
    ImageView profileImage;
    ImageView postImage;
    ImageView backgroundImage;
    LinearLayout contentLayout;
    LinearLayout animLayout;
    RelativeLayout rootLayout;
    ScrollView scrollView;
    SeekBar opacitySeekBar;


    /**
     * slideDownAnim runs when the label moves to a top corner and slideUpAnim when it moves to a
     * bottom corner; slideOutAnim and slideInAnim are the exit animations used on hiding from the
     * top or the bottom.
     */
    Animation slideDownAnim;
    Animation slideUpAnim;
    Animation slideInAnim;
    Animation slideOutAnim;

    /**
     * Eight values in x,y pairs for the top-left, top-right, bottom-right and bottom-left corners,
     * as GradientDrawable.setCornerRadii expects. The one rounded corner is the one facing into
     * the picture, diagonally opposite the corner the label sits in. Handlers must assign it
     * before calling setBackgroundWithCorners.
     */
    float[] cornerRadii;

    /**
     * 0 when the label sits at a top corner and 1 at a bottom corner; the hide handler uses it to
     * choose the exit animation. The start value 1 matches the bottom-start layout applied once
     * the picture loads.
     */
    int watermarkPosition = 1;
    /**
     * 0 for the white label with black text, 1 for the black label with white text; the corner
     * handlers read it to recolour the label. Only these two values are ever assigned.
     */
    int themeMode;
    /**
     * Set to 1 by the dark handler and cleared by the light handler (and the reverse for
     * lightSelected), so a repeated click on the active theme skips the colour animation.
     */
    int darkSelected;
    int lightSelected;
    String username;
    String profilePicUrl;
    String postPicUrl;
    String caption;
    /**
     * False marks the corner the label occupies, and at most one is false at a time. A corner
     * click only takes effect while its flag is true. The theme handlers use the false one to
     * rebuild cornerRadii.
     */
    boolean topStartEnabled = true;
    boolean topEndEnabled = true;
    boolean bottomStartEnabled = true;
    boolean bottomEndEnabled = true;
    /**
     * False after the hide button; any corner click sets it back to true. The theme handlers check
     * it so their delayed recolour does not make a hidden label visible again.
     */
    boolean watermarkEnabled = true;
    /**
     * Set by saveBitmap and read by the media registration and by postToRepost.
     */
    File outputFile;


    SharedPreferences preferences;
    /**
     * Holds the last screenshot taken by the repost button.
     */
    Bitmap capturedBitmap;




    /**
     * Draws the view into a new ARGB_8888 bitmap the size of its last measurement. It returns null
     * for a null view or when creation or drawing throws. An unmeasured view has width or height
     * 0, which createBitmap rejects, so that case is logged and also returns null.
     */
    public Bitmap captureScreenshot(View v) {

        Bitmap screenshot = null;
        try {
            if(v != null) {
                screenshot = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                v.draw(new Canvas(screenshot));
            }
        } catch (Exception e) {
            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
        }
        return screenshot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Views are looked up only after this layout is set, so every findViewById below depends
        // on it.
        setContentView(R.layout.repost_tag_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        // The home arrow shown here is handled in onOptionsItemSelected, which calls the
        // overridden finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back_black);

        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        Intent intent = getIntent();
        username = intent.getStringExtra("username");
        profilePicUrl = intent.getStringExtra("Profilepic");
        postPicUrl = intent.getStringExtra("Postpic");
        caption = intent.getStringExtra("caption");


        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        scrollView = (ScrollView) findViewById(R.id.ScrollView);
        backgroundImage = (ImageView) findViewById(R.id.imageView);
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        postImage = (ImageView) findViewById(R.id.ivPostpic);
        usernameView = (TextView) findViewById(R.id.username);
        repostButton = (Button) findViewById(R.id.btn_Repost);
        topStartButton = (ImageButton) findViewById(R.id.btnTopStart);
        topEndButton = (ImageButton) findViewById(R.id.btnTopEnd);
        bottomStartButton = (ImageButton) findViewById(R.id.btnBottomStart);
        bottomEndButton = (ImageButton) findViewById(R.id.btnBottomEnd);
        noWatermarkButton = (ImageButton) findViewById(R.id.btn);
        rootLayout = (RelativeLayout) findViewById(R.id.screenroot);
        animLayout = (LinearLayout) findViewById(R.id.animLy);
        contentLayout = (LinearLayout) findViewById(R.id.layout);
        lightButton = (ImageButton) findViewById(R.id.btnLight);
        darkButton = (ImageButton) findViewById(R.id.btnDark);
        opacitySeekBar = (SeekBar) findViewById(R.id.opacity);



        usernameView.setText(username);



        // CircleTransform is applied to the profile picture before it is shown; no callback is
        // attached, so its result does not affect the transition.
        Picasso.with(SetRepostActivity.this).load(profilePicUrl).transform(new CircleTransform()).into(profileImage);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Holds the shared-element enter transition until the post picture has loaded; the
            // success callback releases it.
            supportPostponeEnterTransition();
        }
        Picasso.with(SetRepostActivity.this).load(postPicUrl).placeholder(new ColorDrawable(Color.LTGRAY)).noFade().into(postImage, new Callback(){
            @Override
            public void onSuccess() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    supportStartPostponedEnterTransition();
                }
                // Posting runs the block after the pending layout pass, so rootLayout.getHeight()
                // returns the laid-out height instead of 0.
                rootLayout.post(new Runnable() {
                    @Override
                    public void run() {

                        int height = rootLayout.getHeight();

                        // Stretching contentLayout to the full root height gives the gravity
                        // changes room to pin the label to the top or bottom edge.
                        contentLayout.getLayoutParams().height = height;

                        backgroundImage.setBackgroundResource(R.drawable.repost_black);

                        contentLayout.setGravity(Gravity.START|Gravity.BOTTOM);
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        // Initial state is the bottom-start corner with a white label, so the
                        // rounded corner is the top-right one, matching watermarkPosition 1 and
                        // themeMode 0.
                        cornerRadii = new float[]{0, 0, 5, 5, 0, 0, 0, 0};
                        setBackgroundWithCorners(0xFFFFFFFF);


                    }
                });

            }
            @Override
            public void onError() {

            }
        });


        // animation
        slideDownAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        slideDownAnim.setAnimationListener(this);

        slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        slideUpAnim.setAnimationListener(this);

        slideInAnim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide);
        slideInAnim.setAnimationListener(this);

        slideOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_);
        slideOutAnim.setAnimationListener(this);



        // Plain white colour so the label is visible before the picture loads and before any theme
        // button sets a shaped background.
        animLayout.setBackgroundColor(Color.WHITE);


        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Maps progress onto alpha in 0..1; for example progress 255 gives 1.0 and
                // progress 128 gives about 0.50. It fades the whole label, text included.
                animLayout.setAlpha(progress/255f);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });




        darkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The pressed look is applied on every click; the light button's look is reset
                // only when the theme actually changes.
                darkButton.setBackgroundResource(R.drawable.black_watermark_pressed);



                // The animation and recolouring run only when dark is not already active; the mode
                // fields below are set on every click.
                if(darkSelected == 0){

                    // Animating the backgroundColor property replaces the label's rounded
                    // GradientDrawable with a plain colour, which is why the shape is rebuilt
                    // after a delay.
                    ValueAnimator colorAnim = ObjectAnimator.ofInt(animLayout, "backgroundColor", 0xFFFFFFFF, 0xFF000000);
                    colorAnim.setEvaluator(new ArgbEvaluator());
                    colorAnim.start();

                    // The else-if chain picks the radii for the corner whose flag is false and
                    // scrolls that edge into view. With the label hidden all flags are true, so
                    // the bottom-start default stays.
                    cornerRadii = new float[]{0, 0, 5, 5, 0, 0, 0, 0};
                    if (topStartEnabled == false) {
                        cornerRadii = new float[]{0, 0, 0, 0, 5, 5, 0, 0};
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    } else if (topEndEnabled == false) {
                        cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 5, 5};
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    } else if (bottomStartEnabled == false) {
                        cornerRadii = new float[]{0, 0, 5, 5, 0, 0, 0, 0};
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    } else if (bottomEndEnabled == false) {
                        cornerRadii = new float[]{5, 5, 0, 0, 0, 0, 0, 0};
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }

                    usernameView.setTextColor(0xFFFFFFFF);
                    backgroundImage.setBackgroundResource(R.drawable.repost__tag_white);
                    darkSelected = 1;
                    lightButton.setBackgroundResource(R.drawable.white_watermark_unpressed);
                    // Runs after ValueAnimator's default 300 ms duration has passed, so the
                    // rounded black shape replaces the final animated colour instead of being
                    // overwritten by later frames.
                    new Handler().postDelayed(

                            new Runnable() {
                                @Override
                                public void run() {

                                    if (watermarkEnabled) setBackgroundWithCorners(0xFF000000);

                                }
                            },350);
                }
                lightSelected = 0;
                themeMode = 1;

            }
        });


        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lightButton.setBackgroundResource(R.drawable.white_watermark_pressed);


                // Same steps as the dark handler with the colours swapped. Here the dark button's
                // look is reset only inside the branch.
                if(lightSelected == 0){
                        ValueAnimator colorAnim = ObjectAnimator.ofInt(animLayout, "backgroundColor", 0xFF000000, 0xFFFFFFFF);
                        colorAnim.setEvaluator(new ArgbEvaluator());
                        colorAnim.start();

                        cornerRadii = new float[]{0, 0, 5, 5, 0, 0, 0, 0};
                        if (topStartEnabled == false) {
                            cornerRadii = new float[]{0, 0, 0, 0, 5, 5, 0, 0};
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        } else if (topEndEnabled == false) {
                            cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 5, 5};
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        } else if (bottomStartEnabled == false) {
                            cornerRadii = new float[]{0, 0, 5, 5, 0, 0, 0, 0};
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        } else if (bottomEndEnabled == false) {
                            cornerRadii = new float[]{5, 5, 0, 0, 0, 0, 0, 0};
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                        usernameView.setTextColor(0xFF000000);
                        backgroundImage.setBackgroundResource(R.drawable.repost_black);
                        lightSelected = 1;
                        darkButton.setBackgroundResource(R.drawable.black_watermark_unpressed);
                        // The 350 ms delay lets the colour animation end before the rounded white
                        // shape is set; it is skipped while hidden so the label stays gone.
                        new Handler().postDelayed(

                                new Runnable() {
                                    @Override
                                    public void run() {

                                        if (watermarkEnabled) setBackgroundWithCorners(0xFFFFFFFF);

                                    }
                                },350);
                    }

                    darkSelected = 0;
                    themeMode = 0;


            }
        });


        noWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_pressed);


                // Hiding only acts while the label is shown, so a second click does nothing.
                if(watermarkEnabled == true) {
                    // The exit animation follows the label's side: slideOutAnim from a top corner
                    // and slideInAnim from a bottom corner.
                    if (watermarkPosition == 0) {
                        animLayout.startAnimation(slideOutAnim);
                        animLayout.setVisibility(View.GONE);
                    }
                    if (watermarkPosition == 1) {
                        animLayout.startAnimation(slideInAnim);
                        animLayout.setVisibility(View.GONE);
                    }
                    watermarkEnabled = false;
                    // All corner flags are reset to true, so any corner, including the one just
                    // left, can be chosen to bring the label back.
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);
                }


            }
        });

        topStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Ignored while the label is already at top-start, since that handler leaves
                // topStartEnabled false.
                if(topStartEnabled == true) {

                    topStartButton.setBackgroundResource(R.drawable.top_left_pressed);
                    // Label at top-start, so the inner bottom-right corner is rounded. This must
                    // precede setBackgroundWithCorners below, which reads the field.
                    cornerRadii = new float[]{0, 0, 0, 0, 5, 5, 0, 0};
                    contentLayout.setGravity(Gravity.START | Gravity.TOP);

                    if(themeMode == 0){
                        // setBackgroundWithCorners also makes the label visible, which is how a
                        // corner click brings back a hidden label.
                        setBackgroundWithCorners(0xFFFFFFFF);
                        usernameView.setTextColor(0xFF000000);
                        backgroundImage.setBackgroundResource(R.drawable.repost_black);
                    } else if(themeMode == 1){
                        setBackgroundWithCorners(0xFF000000);
                        usernameView.setTextColor(0xFFFFFFFF);
                        backgroundImage.setBackgroundResource(R.drawable.repost__tag_white);
                    }

                    animLayout.startAnimation(slideDownAnim);

                    // These assignments make this the only corner flag that is false, and they
                    // mark the label as shown at the top.
                    watermarkPosition = 0;
                    watermarkEnabled = true;
                    topStartEnabled = false;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;
                    // Scrolls so that the edge holding the label is in view.
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);
                }
            }
        });

        topEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                topEndButton.setBackgroundResource(R.drawable.top_right_pressed);



                // Ignored while the label is already at top-end. The pressed look above is set
                // even then.
                if(topEndEnabled == true) {

                    // Label at top-end, so the inner bottom-left corner is rounded.
                    cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 5, 5};
                    contentLayout.setGravity(Gravity.END | Gravity.TOP);


                    if(themeMode == 0){
                        setBackgroundWithCorners(0xFFFFFFFF);
                        usernameView.setTextColor(0xFF000000);
                        backgroundImage.setBackgroundResource(R.drawable.repost_black);

                    } else if(themeMode == 1){
                        setBackgroundWithCorners(0xFF000000);
                        usernameView.setTextColor(0xFFFFFFFF);
                        backgroundImage.setBackgroundResource(R.drawable.repost__tag_white);

                    }
                    animLayout.startAnimation(slideDownAnim);

                    watermarkPosition = 0;
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = false;
                    bottomStartEnabled = true;
                    bottomEndEnabled = true;
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);
                }
            }
        });


        bottomStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bottomStartButton.setBackgroundResource(R.drawable.bottom_left_pressed);


                // Ignored while the label is already at bottom-start.
                if(bottomStartEnabled == true) {
                    // Label at bottom-start, so the inner top-right corner is rounded.
                    cornerRadii = new float[]{0, 0, 5, 5, 0, 0, 0, 0};
                    contentLayout.setGravity(Gravity.START | Gravity.BOTTOM);


                    if(themeMode == 0){
                        setBackgroundWithCorners(0xFFFFFFFF);
                        usernameView.setTextColor(0xFF000000);
                        backgroundImage.setBackgroundResource(R.drawable.repost_black);

                    } else if(themeMode == 1){
                        setBackgroundWithCorners(0xFF000000);
                        usernameView.setTextColor(0xFFFFFFFF);
                        backgroundImage.setBackgroundResource(R.drawable.repost__tag_white);
                    }
                    animLayout.startAnimation(slideUpAnim);
                    // Bottom placement, so hiding later uses slideInAnim.
                    watermarkPosition = 1;
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = false;
                    bottomEndEnabled = true;
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomEndButton.setBackgroundResource(R.drawable.bottom_right_unpressed);
                }
            }
        });

        bottomEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bottomEndButton.setBackgroundResource(R.drawable.bottom_right_pressed);



                // Ignored while the label is already at bottom-end.
                if(bottomEndEnabled == true) {

                    // Label at bottom-end, so the inner top-left corner is rounded.
                    cornerRadii = new float[]{5, 5, 0, 0, 0, 0, 0, 0};
                    contentLayout.setGravity(Gravity.END | Gravity.BOTTOM);


                    if(themeMode == 0){
                        setBackgroundWithCorners(0xFFFFFFFF);
                        usernameView.setTextColor(0xFF000000);
                        backgroundImage.setBackgroundResource(R.drawable.repost_black);
                    } else if(themeMode == 1){
                        setBackgroundWithCorners(0xFF000000);
                        usernameView.setTextColor(0xFFFFFFFF);
                        backgroundImage.setBackgroundResource(R.drawable.repost__tag_white);

                    }
                    animLayout.startAnimation(slideUpAnim);
                    watermarkPosition = 1;
                    watermarkEnabled = true;
                    topStartEnabled = true;
                    topEndEnabled = true;
                    bottomStartEnabled = true;
                    bottomEndEnabled = false;
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    noWatermarkButton.setBackgroundResource(R.drawable.no_watermark_unpressed);
                    topStartButton.setBackgroundResource(R.drawable.top_left_unpressed);
                    topEndButton.setBackgroundResource(R.drawable.top_right_unpressed);
                    bottomStartButton.setBackgroundResource(R.drawable.bottom_left_unpressed);
                }
            }
        });



        repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole root layout is drawn, so the picture, the label and the username as
                // shown make up the saved image.
                capturedBitmap = captureScreenshot(rootLayout);

                try {


                    // The save and media registration happen only for a non-null capture.
                    // postToRepost then uses whatever outputFile holds.
                    if (capturedBitmap != null) {
                        saveBitmap(capturedBitmap);
                        RepostUtils.registerMedia(SetRepostActivity.this, outputFile, "image/*");
                    }

                    // Inside the try: when saveBitmap throws an IOException, the toast is shown
                    // and no repost is made.
                    postToRepost();



                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(SetRepostActivity.this, "Couldn't save the repost, Try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    /**
     * Uses the current cornerRadii, so callers assign that first. The stroke has the same colour
     * as the fill, so the border cannot be seen. This also makes the label visible, so any call
     * shows it again; the theme handlers skip it while there is no watermark.
     */
    public void setBackgroundWithCorners(int color){

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadii(cornerRadii);
        shape.setStroke(1,color);
        animLayout.setBackground(shape);
        animLayout.setVisibility(View.VISIBLE);

    }
    /**
     * Encodes the bitmap as JPEG at quality 100 in memory, then writes it to a folder named after
     * the app under the public Pictures directory. Sets outputFile for later calls and throws
     * IOException when the name resolves outside that folder or a write fails.
     */
    public void saveBitmap(Bitmap bitmap) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"+getString(R.string.app_name));
        // The result of mkdirs is not checked; when the folder cannot be made, the file steps
        // below are the ones that fail.
        if (!dir.exists())
            dir.mkdirs();

        // The name is the username followed by the last path segment of postPicUrl (without its
        // query), plus ".jpg". For example, "amy" and ".../abc.jpg?x=1" give "amyabc.jpg.jpg". A
        // null username becomes "null" in the string.
        String fileName = username + Uri.parse(postPicUrl).getLastPathSegment()+".jpg";
        File file = new File(dir, fileName);
        // Resolves the path and requires its parent to be the folder itself. For example, username
        // "a/b" makes the parent the subfolder "a", so an IOException is thrown before anything is
        // written.
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(dir.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + fileName);
        }
        outputFile = file;
        // createNewFile returns false when the file exists. FileOutputStream then overwrites it,
        // so saving the same post twice replaces the earlier image.
        outputFile.createNewFile();

        FileOutputStream outputStream = new FileOutputStream(outputFile);
        try {
            outputStream.write(bitmapdata);
        } finally {
            // Closed in finally so the stream is released even when write throws; that exception
            // still reaches the caller.
            outputStream.close();
        }


    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Packs the Intent data into a PostItem and hands the saved image's path and the preferences
     * to RepostUtils.repostWithCaption. The post picture URL goes into the video URL field. It
     * depends on outputFile, so it must follow a successful saveBitmap.
     */
    public void postToRepost(){

        PostItem item = new PostItem();
        item.setCaption(caption);
        item.setVideoUrl(postPicUrl);
        item.setProfilePic(profilePicUrl);
        item.setUsername(username);
        RepostUtils.repostWithCaption(this, outputFile.getAbsolutePath(), item, preferences);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Only the home arrow is handled here; every other item goes to the superclass.
        switch(item.getItemId()){

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The three AnimationListener callbacks do nothing; label visibility is set directly by the
     * click handlers.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
