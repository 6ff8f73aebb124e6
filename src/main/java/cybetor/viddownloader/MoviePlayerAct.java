/*
 * Plays one downloaded video, given by the videoPath extra, in MyVideoPlayer and offers share,
 * repost, delete, open-with and hide actions. Delete and a completed move both refresh
 * DownloadedVideosFragment's selected item, close the player and ask MyApplication to show an ad.
 * Hiding sends the path to whichever activity handles ACTION_INSTA_SHARE_ACTIVITY under request
 * code 216, and onActivityResult closes the player only when the user chose move and the result is
 * OK. The static instance points at the live activity from onCreate until onDestroy, and the
 * player is released on back, on stop and on destroy.
 */
package cybetor.viddownloader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brileza.DownloadedVideosFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.imid.swipebacklayout.lib.SwipeBackLayout;
import com.belsatix.VPlayer.MyVideoPlayer;

import java.io.File;
import java.util.ArrayList;

import app.data.RepostUtils;

public class MoviePlayerAct extends SwipeBackActivity
{
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity; used as
     * the context for unregisterMedia and showCalcVaultDialog.
     */
    public static MoviePlayerAct instance;
    /**
     * Filled on the main thread by LoadThumbnailTask after the frame is decoded in the background.
     */
    Drawable thumbnail;
    MyVideoPlayer videoPlayer;
    /**
     * From the "index" extra with 0 as default; a completed move refreshes the list only when it
     * is zero or more.
     */
    int index;
    String videoPath = "";
    private AdView adView;
    /**
     * Records whether MOVE or KEEP A COPY was pressed; it is sent as "doCut" and later lets
     * onActivityResult tell a move from a copy.
     */
    private boolean moveRequested;


    /**
     * Reuses the dialogdelete layout, relabelling tvDelete as MOVE and tvCancel as KEEP A COPY.
     * Both buttons send the same intent, differing only in doCut; if no activity handles the
     * action, startActivityForResult throws and the lock update dialog is shown instead.
     */
    private void showHideDialog(final ArrayList<String> list)
    {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View v = getLayoutInflater().inflate(R.layout.dialogdelete, null);
        TextView title = (TextView) v.findViewById(R.id.textView1);
        title.setTypeface(RepostUtils.typeface);
        title.setText("HIDE OPTIONS");

        TextView message = (TextView) v.findViewById(R.id.tv_dialogText);
        message.setTypeface(RepostUtils.typeface);

        message.setText("choose option for your video");
        dialog.setContentView(v);
        TextView moveButton = (TextView) v.findViewById(R.id.tvDelete);
        moveButton.setText("MOVE");
        TextView copyButton = (TextView) v.findViewById(R.id.tvCancel);
        copyButton.setText("KEEP A COPY");

        moveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                moveRequested = true;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", moveRequested);
                intent.putExtra("type", "insta_vids");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, list);
                try
                {
                    startActivityForResult(intent, 216);
                }
                catch (Exception e)
                {
                    DialogHelper.showLockerUpdateDialog(MoviePlayerAct.this);
                }
                dialog.dismiss();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                moveRequested = false;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", moveRequested);
                intent.putExtra("type", "insta_vids");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, list);
                try
                {
                    startActivityForResult(intent, 216);
                }
                catch (Exception e)
                {
                    DialogHelper.showLockerUpdateDialog(MoviePlayerAct.this);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Reuses the same dialogdelete layout; only its message changes, and the cancel button just
     * closes the dialog.
     */
    private void showDeleteDialog()
    {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View v = getLayoutInflater().inflate(R.layout.dialogdelete, null);
        TextView txt = (TextView) v.findViewById(R.id.tv_dialogText);
        txt.setTypeface(RepostUtils.typeface);

        txt.setText("Delete this video permanently?");

        dialog.setContentView(v);
        View yes = v.findViewById(R.id.tvDelete);
        View no = v.findViewById(R.id.tvCancel);
        yes.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                // The file is deleted and removed from the media store before the list refreshes
                // and the player closes. A file that cannot be deleted leaves all of them as they
                // are.
                File videoFile = new File(videoPath);
                if (!videoFile.delete()) return;
                RepostUtils.unregisterMedia(instance, videoFile, "video/*");
                if (DownloadedVideosFragment.instance != null)
                {
                    DownloadedVideosFragment.instance.refreshSelectedItem();
                }
                finish();
                // refreshAd runs after finish, so the ad is requested as the player closes.
                refreshAd();
            }
        });
        no.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

            }
        });
        dialog.show();
    }


    private void shareVideo()
    {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(new File(videoPath));
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share Video using"));
    }

    /**
     * Asks MyApplication to show its interstitial ad and load the next one.
     */
    private void refreshAd()
    {
        MyApplication.getInstance().refreshAd(getApplicationContext());
    }


    /**
     * Every finish, including those after delete and move, plays the slide-out transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A copy (moveRequested false), a cancel or any other request code leaves the player open.
        if (requestCode == 216 && resultCode == RESULT_OK && moveRequested)
        {
            if (index >= 0 && DownloadedVideosFragment.instance != null) DownloadedVideosFragment.instance.refreshSelectedItem();
            finish();
            refreshAd();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Released here before the default back handling; onStop and onDestroy call release again
        // as the activity closes.
        videoPlayer.release();

        super.onBackPressed();
    }


    /**
     * Decodes a MINI_KIND frame of the video on a background thread and wraps it as a
     * BitmapDrawable on the main thread.
     */
    public class LoadThumbnailTask extends AsyncTask<String, Void, Bitmap>
    {
        public LoadThumbnailTask()
        {
        }

        protected void applyThumbnail(Bitmap bitmap)
        {
            thumbnail = new BitmapDrawable(getResources(), bitmap);
        }

        protected Bitmap loadThumbnail(String[] params)
        {
            // The path comes from the videoPath field, and params are ignored.
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            applyThumbnail(bitmap);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_player_layout);
        getSupportActionBar().setElevation(6.0F);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back_black);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);


        //initialize ad
        boolean adHidden = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hideAd", false);
        if (!adHidden)
        {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The ad view is shown only once an ad has loaded.
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }

        instance = this;
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoPath");
        index = intent.getIntExtra("index", 0);
        // Run on the thread pool executor with an empty argument array, since loadThumbnail
        // ignores its arguments.
        new LoadThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        videoPlayer = (MyVideoPlayer) findViewById(R.id.myVideoPlayer);
        videoPlayer.attachWindow(getWindow());


        // When width and height differ, the player becomes a square of the shorter side: 1080 ×
        // 1920 and 1920 × 1080 both give 1080 × 1080. Equal sides leave the layout sizes
        // unchanged.
        int screenWidth = RepostUtils.screenWidth;
        int screenHeight = RepostUtils.screenHeight;
        if (screenHeight > screenWidth)
        {
            videoPlayer.getLayoutParams().height = screenWidth;
            videoPlayer.getLayoutParams().width = screenWidth;

        }
        else if (screenHeight < screenWidth)
        {
            videoPlayer.getLayoutParams().height = screenHeight;
            videoPlayer.getLayoutParams().width = screenHeight;

        }

        videoPlayer.play(videoPath, "", this, 0, "");

        findViewById(R.id.btnOpenWith).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
                openIntent.setDataAndType(Uri.fromFile(new File(videoPath)), "video/mp4");
                startActivity(openIntent);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_view, menu);
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy()
    {
        // Clears the keep-screen-on window flag before the ad and player are torn down.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (adView != null) adView.destroy();
        videoPlayer.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.action_share)
        {
            shareVideo();
        }
        else if (item.getItemId() == R.id.action_repost)
        {
            RepostUtils.shareToInstagram(MoviePlayerAct.this, "video/*", videoPath);
        }

        else if (item.getItemId() == R.id.action_delete)
        {
            showDeleteDialog();
        }
        else if (item.getItemId() == R.id.action_lock)
        {
            ArrayList<String> list = new ArrayList<>();
            list.add(videoPath);
            // When the package checked by isPackageInstalled is missing, a dialog about it is
            // shown in place of the hide options.
            if (!DialogHelper.isPackageInstalled("calc.gallery.lock", getPackageManager()))
            {
                DialogHelper.showCalcVaultDialog(instance);
            }
            else
            {
                showHideDialog(list);
            }
        }

        // The default handling runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (adView != null) adView.resume();
        super.onResume();
    }

    @Override
    protected void onStop()
    {

        // The player is released whenever the activity stops, not only when it is closing.
        videoPlayer.release();
        super.onStop();
    }
}
