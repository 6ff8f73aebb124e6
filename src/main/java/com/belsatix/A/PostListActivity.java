/*
 * Shows two lists of saved posts, new and history, and lets the user download, repost or delete
 * each one, with an optional native ad shown inside a shared download dialog. onCreate loads both
 * lists from PostDatabase and copies them into the view lists the adapters display. When a "Path"
 * extra is present, onCreate also inserts a placeholder and starts PostFetchTask, which parses the
 * page's embedded shared data JSON off the main thread and then swaps the placeholder for the
 * fetched items. Adapter callbacks index into newPosts or historyPosts and act on memory and
 * storage together. Downloads run through MediaDownloader in the one downloadDialog. Each
 * dismissal of that dialog counts toward the next native ad, and both the ad counter and the
 * rotation position are kept in shared preferences.
 */
package com.belsatix.A;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.imid.swipebacklayout.lib.SwipeBackLayout;
import com.tablayout.ShineButton;
import com.belsatix.adapter.PostHistoryAdapter;
import com.belsatix.adapter.PostListAdapter;
import com.belsatix.callback.DownloadCallback;
import com.belsatix.callback.DeleteCallback;
import com.belsatix.callback.RepostCallback;
import com.belsatix.model.PostItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.data.ForegroundService;
import app.data.MediaDownloader;
import app.data.MediaItem;
import app.data.NativeAd;
import app.data.RepostUtils;
import app.data.NativeAdDatabase;

import org.jsoup.Jsoup;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.R;
import cybetor.viddownloader.WatermarkVideoActivity;

public class PostListActivity extends SwipeBackActivity implements View.OnClickListener, DeleteCallback, DownloadCallback, RepostCallback {
    /**
     * Set in onCreate to the activity being created, so it refers to the most recently created
     * instance.
     */
    public static PostListActivity instance;
    public Menu optionsMenu;
    /**
     * List handed to PostListAdapter. onCreate fills it with the items of newPosts whose getNewer
     * is true, in the same order, and the placeholder and fetched posts are inserted at its front.
     */
    public ArrayList<PostItem> newPostsView = new ArrayList<>();
    /**
     * List handed to PostHistoryAdapter. onCreate fills it with the items of historyPosts whose
     * getNewer is false.
     */
    public ArrayList<PostItem> historyPostsView = new ArrayList<>();
    public PostListAdapter newAdapter;
    public PostHistoryAdapter historyAdapter;
    /**
     * One dialog, built in onCreate, is reused for every download. Its dismiss listener drives
     * maybeShowNativeAd.
     */
    Dialog downloadDialog;
    NativeAdDatabase adLoader;
    /**
     * Becomes true only when showNativeAd has filled nativeAdLayout. maybeShowNativeAd resets it
     * first, and downloadPost animates the ad in only while it is true.
     */
    boolean adShown;
    /**
     * Read from the "hideAd" preference in onCreate. When it is true, no ads are loaded,
     * maybeShowNativeAd returns at once, and downloads receive the flag.
     */
    boolean hideAd;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    RelativeLayout nativeAdLayout;
    ArrayList<NativeAd> nativeAds;
    /**
     * Position in nativeAds of the ad shown last. It is restored from the "adCount" preference and
     * advanced before each ad is shown.
     */
    int adIndex;
    /**
     * Link of the ad currently shown. onClick opens it directly or turns it into a store listing
     * id.
     */
    String adLink;
    /**
     * Number of dialog dismissals to wait between native ads, from "showMyNativeAdAfter" with a
     * default of 3.
     */
    int adInterval;
    /**
     * Used only for loading in onCreate; every save and delete goes through static PostDatabase
     * methods.
     */
    PostDatabase postStorage = new PostDatabase();
    /**
     * Full lists loaded from storage. Adapter positions passed to the callbacks are used as
     * indexes into these.
     */
    ArrayList<PostItem> newPosts = new ArrayList<>();
    ArrayList<PostItem> historyPosts = new ArrayList<>();
    /**
     * Page URL taken from the "Path" extra. When it is non-null, onCreate starts a fetch.
     */
    String path;
    /**
     * Kind of the last download started. The btnView handler passes it to DownloadsAct as
     * "position", 1 for video and 0 for image.
     */
    boolean isVideo;
    LinearLayout emptyLayout;
    LinearLayout postLayout;
    LinearLayout newLayout;
    LinearLayout historyLayout;
    RecyclerView newRecyclerView;
    RecyclerView historyRecyclerView;
    /**
     * The two panes of the download dialog. downloadPost shows the first while the download runs
     * and switches to the second in onSuccess.
     */
    private View downloadingView;
    private View finishedView;

    /**
     * Builds one MediaItem for the post and starts it in downloadDialog. When a new post finishes,
     * it is moved from stored posts to stored history; the in-memory lists are left unchanged. The
     * file name joins the user name and post id. For example, user "ann" with id "X1" gives
     * "ann___X1___.jpg" for an image and "ann___X1___.mp4" for a video. The string "Not Video" in
     * the video URL is the marker this class uses for image posts.
     */
    private void downloadPost(final PostItem post, final boolean fromHistory) {
        final String user_name = post.getUsername();
        String fileName = user_name + "___" + post.getPostId() + "___"
                + (post.getVideoUrl().equals("Not Video") ? ".jpg" : ".mp4");
        MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                finishedView.setVisibility(View.VISIBLE);
                downloadingView.setVisibility(View.GONE);
                // History posts are already stored as history, so only downloads of new posts
                // touch storage.
                if (!fromHistory) {
                    post.setNewer(false);
                    // Stored posts are keyed by display source URL, so delete and save use that
                    // key.
                    PostDatabase.deletePost(PostListActivity.this.getApplicationContext(), post.getDisplaySrc());
                    PostDatabase.saveHistory(PostListActivity.this.getApplicationContext(), post);
                }
            }

            @Override
            public void onFinished(boolean isCanceled) {
                // This toast treats every finish that is not a cancel as a connection error.
                Toast.makeText(PostListActivity.this.getApplicationContext(), isCanceled ? "Download Cancelled" : "Connection error, Try again.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBackground() {
                // The message depends on whether ForegroundService is already running when the
                // download goes to the background.
                Toast.makeText(PostListActivity.this, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
            }
        });
        // Recorded here so that a later tap on btnView opens DownloadsAct at the matching
        // position.
        isVideo = !post.getVideoUrl().equals("Not Video");
        MediaItem mediaItem;
        if (!isVideo) {
            // Type code 0 marks an image item and 1 a video item. The video constructor takes an
            // extra empty string argument.
            mediaItem = new MediaItem(post.getDisplaySrc(), fileName, 0);
        } else {
            mediaItem = new MediaItem(post.getVideoUrl(), "", fileName, 1);
        }
        mediaItem.fileName = fileName;
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(mediaItem);
        downloader.hideButtons();
        downloader.startDownload(mediaItems, hideAd, downloadDialog);
        // The dialog shows the downloading view until onSuccess switches back.
        finishedView.setVisibility(View.GONE);
        downloadingView.setVisibility(View.VISIBLE);
        // The ad expands only if the last maybeShowNativeAd call actually filled the layout.
        if (adShown) animateAdIn();
    }

    /**
     * Starts WatermarkVideoActivity with the user name, profile picture URL, post image URL and
     * downloaded file name as extras.
     */
    private void openWatermarkEditor(String user_name, String profileUrl, String imageUrl, String fileName) {
        Intent intent = new Intent(this, WatermarkVideoActivity.class);
        intent.putExtra("username", user_name);
        intent.putExtra("Profilepic", profileUrl);
        intent.putExtra("Postpic", imageUrl);
        intent.putExtra("fileName", fileName);
        startActivity(intent);
    }

    /**
     * Counts calls in the "nativeAdCount" preference and shows an ad once the stored count exceeds
     * adInterval. With adInterval 3, calls that find 0 to 3 only store the count plus one. A call
     * that finds 4 shows an ad, resets the count to 0 and stores 1, so after that an ad appears on
     * every fourth call. If no ad can be shown, the count keeps rising and every later call tries
     * again.
     */
    private void maybeShowNativeAd() {
        if (this.hideAd) return;
        // Cleared before any attempt so that an ad shown earlier does not make downloadPost
        // animate an empty layout.
        this.adShown = false;
        int nativeAdCount = this.prefs.getInt("nativeAdCount", 0);
        if (nativeAdCount > this.adInterval) {
            if (showNativeAd()) nativeAdCount = 0;
        }
        prefsEditor.putInt("nativeAdCount", nativeAdCount + 1);
        prefsEditor.commit();
    }

    /**
     * isDestroyed exists only from API 17; on older releases isFinishing is the closest check.
     */
    private boolean isActivityDestroyed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() :
                isFinishing();
    }

    /**
     * Delegates to MyApplication.refreshAd with the application context; called on back, on dialog
     * buttons and after clearing new posts.
     */
    private void showInterstitial() {
        MyApplication.getInstance().refreshAd(getApplicationContext());
    }

    /**
     * Returns false when there are no ads. Otherwise it advances to the next ad, inflates the ad
     * view into nativeAdLayout, binds its texts, images and buttons, and sets adShown.
     */
    private boolean showNativeAd() {
        if (nativeAds == null || nativeAds.size() <= 0) {
            return false;
        }
        adIndex++;
        // Wrapping to 0 skips the save. With 3 ads, index 1 becomes 2 and is stored, and the next
        // call wraps to 0 with "adCount" still at 2. On the next start, index 2 advances to 3 and
        // wraps to 0 again, so the rotation order is kept.
        if (adIndex >= nativeAds.size())
            adIndex = 0;
        else {
            prefsEditor.putInt("adCount", adIndex);
            prefsEditor.commit();
        }
        NativeAd nativeAd = nativeAds.get(adIndex);
        String imageLink = nativeAd.imageUrl;
        adLink = nativeAd.link;
        // Old ad views are removed first so repeated calls do not stack ads in the layout.
        nativeAdLayout.setBackgroundColor(Color.TRANSPARENT);
        nativeAdLayout.removeAllViews();
        View adView = LayoutInflater.from(this).inflate(R.layout.rawmynative, nativeAdLayout, false);
        nativeAdLayout.addView(adView);
        // The hide button collapses the ad through onClick and hideNativeAd.
        adView.findViewById(R.id.btnHide).setOnClickListener(this);
        ImageView adImage = (ImageView) adView.findViewById(R.id.ivAd);
        ImageView adIcon = (ImageView) adView.findViewById(R.id.ivAdIcon);
        TextView adTitle = (TextView) adView.findViewById(R.id.tvAppName);
        TextView adDesc = (TextView) adView.findViewById(R.id.tvDesc);
        adTitle.setText(nativeAd.title);
        adDesc.setText(nativeAd.description);
        ShineButton installButton = (ShineButton) adView.findViewById(R.id.btnInstall);
        installButton.setOnClickListener(this);
        adTitle.setTypeface(RepostUtils.typeface);
        adDesc.setTypeface(RepostUtils.typeface);
        installButton.setText(nativeAd.buttonText);
        Picasso.with(getApplicationContext()).load(nativeAd.iconUrl).into(adIcon);
        Picasso.with(getApplicationContext()).load(imageLink).into(adImage);
        // For the three link-style button texts, only the button is clickable, and onClick opens
        // adLink directly. For other texts, a tap anywhere on the layout (id llAd) also goes to
        // the store listing.
        if (!(nativeAd.buttonText.equalsIgnoreCase("Read more") ||
                nativeAd.buttonText.equalsIgnoreCase("Visit") ||
                nativeAd.buttonText.equalsIgnoreCase("Sign up"))) {
            nativeAdLayout.setOnClickListener(this);
        }
        this.adShown = true;
        return true;
    }

    /**
     * Asks for confirmation. OK clears all new posts, and CANCEL closes the dialog with no other
     * effect.
     */
    public void showClearNewPostsDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear");
        builder.setMessage(getResources().getString(R.string.clear_new));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                clearNewPosts();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Same confirmation as for new posts, but OK clears the history.
     */
    public void showClearHistoryDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear");
        builder.setMessage(getResources().getString(R.string.clear_history));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                clearHistory();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Copies the post's fields into a fresh item marked not newer. The copy goes to the top of
     * both history lists and is saved as history. The source entry stays in newPosts.
     */
    public void moveToHistory(int position) {
        PostItem postItem = this.newPosts.get(position);
        PostItem historyItem = new PostItem();
        historyItem.setUsername(postItem.getUsername());
        historyItem.setDisplaySrc(postItem.getDisplaySrc());
        historyItem.setVideoUrl(postItem.getVideoUrl());
        historyItem.setCaption(postItem.getCaption());
        historyItem.setProfilePic(postItem.getProfilePic());
        historyItem.setPostUrl(postItem.getPostUrl());
        historyItem.setPostId(postItem.getPostId());
        historyItem.setNewer(false);
        // Inserting at index 0 keeps the most recently moved post first in history.
        this.historyPosts.add(0, historyItem);
        this.historyPostsView.add(0, historyItem);
        historyAdapter.refresh();
        PostDatabase.saveHistory(getApplicationContext(), historyItem);
    }

    /**
     * Image posts open SetRepostActivity right away and are moved from stored posts to stored
     * history. Video posts are downloaded first. On success, the caption may be copied and
     * confirmed, and then the watermark editor opens. The "copyCaption" and "ShowCaptionDialog"
     * preferences both default to true.
     */
    @Override
    public void onRepost(final int position, final View view) {
        final PostItem post = newPosts.get(position);
        if (post.getVideoUrl().equals("Not Video")) {
            final String user_name = post.getUsername();
            String profileUrl = post.getProfilePic();
            final String imageUrl = post.getDisplaySrc();
            Intent intent = new Intent(this, SetRepostActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("username", user_name);
            intent.putExtra("caption", post.getCaption());
            intent.putExtra("Profilepic", profileUrl);
            intent.putExtra("Postpic", imageUrl);
            intent.putExtra("value", 0);
            // Scene transitions with a shared view need Lollipop; older releases start the
            // activity without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view,
                        ViewCompat.getTransitionName(view)).toBundle());
            else startActivity(intent);
            // Storage is updated as soon as the activity is started; newPosts and newPostsView
            // keep the item in memory.
            post.setNewer(false);
            PostDatabase.deletePost(getApplicationContext(), post.getDisplaySrc());
            PostDatabase.saveHistory(getApplicationContext(), post);
        } else {
            final String user_name = post.getUsername();
            final String profileUrl = post.getProfilePic();
            final String imageUrl = post.getDisplaySrc();
            // Always a .mp4 name here, since this branch handles video posts only; "ann" and "X1"
            // give "ann___X1___.mp4".
            final String fileName = user_name + "___" + post.getPostId() + "___.mp4";
            MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
                @Override
                public void onSuccess() {
                    // The caption goes to the clipboard before any dialog, so it is copied whether
                    // or not the dialog is accepted.
                    if (prefs.getBoolean("copyCaption", true)) {
                        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText("#Repost from @" + post.getUsername() + " by @repost_sample\n•••\n" + post.getCaption());
                        if (prefs.getBoolean("ShowCaptionDialog", true))
                            DialogHelper.showCaptionDialog(PostListActivity.this, profileUrl, imageUrl, new DialogHelper.OnAcceptListener() {
                                @Override
                                public void onAccept() {
                                    post.setNewer(false);
                                    // Only accepting the caption dialog moves the post to history.
                                    // If the dialog is skipped by preference, the editor opens and
                                    // storage is left as it is.
                                    moveToHistory(position);
                                    PostDatabase.deletePost(getApplicationContext(), post.getDisplaySrc());
                                    openWatermarkEditor(user_name, profileUrl, imageUrl, fileName);
                                }
                            });
                        else openWatermarkEditor(user_name, profileUrl, imageUrl, fileName);
                    } else {
                        openWatermarkEditor(user_name, profileUrl, imageUrl, fileName);
                    }
                }

                @Override
                public void onFinished(boolean isCanceled) {
                }

                @Override
                public void onBackground() {
                }
            });
            isVideo = true;
            MediaItem mediaItem = new MediaItem(post.getVideoUrl(), "", fileName, 1);
            mediaItem.fileName = fileName;
            ArrayList<MediaItem> mediaItems = new ArrayList<>();
            mediaItems.add(mediaItem);
            downloader.hideButtons();
            // Unlike downloadPost, this download sets dismiss-on-complete and does not switch the
            // dialog's panes itself.
            downloader.setDismissOnComplete(true);
            downloader.startDownload(mediaItems, hideAd, downloadDialog);
        }
    }

    /**
     * Launches the installed app for the package and finishes this activity. If it is not
     * installed, the store page is opened with the market scheme, falling back to the web listing
     * when no activity handles that scheme.
     */
    public void openApp(String packageName) {
        Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage != null) {
            startActivity(launchIntentForPackage);
            finish();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException unused) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Removes the history post at the position from both lists and from storage, keyed by display
     * source. When history becomes empty, its section is hidden, and the empty view appears if new
     * posts are empty too.
     */
    @Override
    public void onHistoryDelete(int position) {
        // position must point to the same post in historyPosts and historyPostsView, because both are
        // removed by the same index.
        PostItem postItem = this.historyPosts.get(position);
        this.historyPostsView.remove(position);
        this.historyPosts.remove(position);
        PostDatabase.deleteHistory(getApplicationContext(), postItem.getDisplaySrc());
        historyAdapter.refresh();
        if (historyPosts.isEmpty()) {
            historyLayout.setVisibility(View.GONE);
            if (newPosts.isEmpty() && historyPosts.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same flow as onRepost, but the post is already history. Neither storage nor the lists
     * change, and accepting the caption dialog only opens the watermark editor.
     */
    @Override
    public void onHistoryRepost(final int position, final View view) {
        final PostItem post = historyPosts.get(position);
        if (post.getVideoUrl().equals("Not Video")) {
            final String user_name = post.getUsername();
            String profileUrl = post.getProfilePic();
            final String imageUrl = post.getDisplaySrc();
            Intent intent = new Intent(this, SetRepostActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("username", user_name);
            intent.putExtra("caption", post.getCaption());
            intent.putExtra("Profilepic", profileUrl);
            intent.putExtra("Postpic", imageUrl);
            intent.putExtra("value", 0);
            startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view,
                    ViewCompat.getTransitionName(view)).toBundle());
        } else {
            final String user_name = post.getUsername();
            final String profileUrl = post.getProfilePic();
            final String imageUrl = post.getDisplaySrc();
            final String fileName = user_name + "___" + post.getPostId() + "___.mp4";
            MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
                @Override
                public void onSuccess() {
                    if (prefs.getBoolean("copyCaption", true)) {
                        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText("#Repost from @" + post.getUsername() + " by @repost_sample\n•••\n" + post.getCaption());
                        if (prefs.getBoolean("ShowCaptionDialog", true))
                            DialogHelper.showCaptionDialog(PostListActivity.this, profileUrl, imageUrl, new DialogHelper.OnAcceptListener() {
                                @Override
                                public void onAccept() {
                                    openWatermarkEditor(user_name, profileUrl, imageUrl, fileName);
                                }
                            });
                        else openWatermarkEditor(user_name, profileUrl, imageUrl, fileName);
                    } else {
                        openWatermarkEditor(user_name, profileUrl, imageUrl, fileName);
                    }
                }

                @Override
                public void onFinished(boolean isCanceled) {
                }

                @Override
                public void onBackground() {
                }
            });
            isVideo = true;
            MediaItem mediaItem = new MediaItem(post.getVideoUrl(), "", fileName, 1);
            mediaItem.fileName = fileName;
            ArrayList<MediaItem> mediaItems = new ArrayList<>();
            mediaItems.add(mediaItem);
            downloader.hideButtons();
            downloader.setDismissOnComplete(true);
            downloader.startDownload(mediaItems, hideAd, downloadDialog);
        }
    }

    /**
     * Removes the new post at the position from memory and storage, and then hides its section or
     * shows the empty view as needed.
     */
    @Override
    public void onDelete(int position) {
        // Same index rule as onHistoryDelete, applied to newPosts and newPostsView.
        PostItem postItem = this.newPosts.get(position);
        this.newPostsView.remove(position);
        this.newPosts.remove(position);
        PostDatabase.deletePost(getApplicationContext(), postItem.getDisplaySrc());
        newAdapter.refresh();
        if (newPosts.isEmpty()) {
            newLayout.setVisibility(View.GONE);
            if (newPosts.isEmpty() && historyPosts.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads the new post at that position.
     */
    @Override
    public void onDownload(int position) {
        downloadPost(newPosts.get(position), false);
    }

    /**
     * Every finish, including the one in openApp, plays the slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to follow finish to replace the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Downloads the history post at that position, which is not moved again.
     */
    @Override
    public void onHistoryDownload(int position) {
        downloadPost(historyPosts.get(position), true);
    }

    /**
     * Does nothing when history is already empty. Otherwise both history lists and stored history
     * are cleared together.
     */
    public void clearHistory() {
        if (historyPosts.size() > 0) {
            historyPostsView.clear();
            historyPosts.clear();
            PostDatabase.clearHistory(getApplicationContext());
            historyAdapter.refresh();
            historyLayout.setVisibility(View.GONE);
            // Evaluated after the clear, so the empty view appears when there are no new posts
            // either.
            if (newPosts.isEmpty() && historyPosts.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears both new-post lists and their storage; the interstitial refresh runs only when
     * something was cleared.
     */
    public void clearNewPosts() {
        if (newPosts.size() > 0) {
            newPostsView.clear();
            newPosts.clear();
            PostDatabase.clearPosts(getApplicationContext());
            newAdapter.refresh();
            newLayout.setVisibility(View.GONE);
            if (newPosts.isEmpty() && historyPosts.isEmpty()) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            showInterstitial();
        }
    }

    public void hideNativeAd() {
        // Height 0 makes the next animateAdIn grow the layout from collapsed rather than from its
        // old size.
        nativeAdLayout.getLayoutParams().height = 0;
        nativeAdLayout.requestLayout();
        nativeAdLayout.setBackgroundResource(R.drawable.shape_transparent);
        nativeAdLayout.setVisibility(View.GONE);
        // Removing the inflated ad view means showNativeAd must rebuild it before the ad can be
        // seen again.
        nativeAdLayout.removeAllViews();
    }

    /**
     * Expands nativeAdLayout from 0 to its full height over 100 ms and makes it visible.
     */
    public void animateAdIn() {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // The frame reads resources and resizes a view, so frames that arrive after the
                // activity is destroyed are skipped.
                if (!isActivityDestroyed()) {
                    // The height grows from 0 to its full value over the animation. For example,
                    // if the screen width is 800 and the margin is 200, the full height is 600 px and
                    // halfway it is 300 px.
                    int adHeight = (int) ((((float) RepostUtils.screenWidth) - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                    nativeAdLayout.getLayoutParams().height = adHeight;
                    nativeAdLayout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(100);
        nativeAdLayout.startAnimation(animation);
        nativeAdLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed, which finishes the activity.
        showInterstitial();
        super.onBackPressed();
    }

    /**
     * Routes clicks from the clear buttons, the ad views and the download dialog buttons. Every
     * dialog button dismisses the dialog, which runs the dismiss listener and maybeShowNativeAd.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHide:
                hideNativeAd();
                return;
            case R.id.Clear_History:
                showClearHistoryDialog(view);
                return;
            case R.id.Clear_NewPost:
                showClearNewPostsDialog(view);
                return;
            case R.id.btnDone:
                // Dismissing first lets the dismiss listener run maybeShowNativeAd; the layout is
                // then hidden so an ad filled by that call is not left showing.
                downloadDialog.dismiss();
                nativeAdLayout.setVisibility(View.GONE);
                DialogHelper.showCustomRateDialog(this, prefs);
                showInterstitial();
                return;
            case R.id.btnInstall:
            case R.id.llAd:
                downloadDialog.dismiss();
                nativeAdLayout.setVisibility(View.GONE);
                // Only the install button carries text. A tap on the layout itself always goes to
                // the store listing built from adLink.
                if (view instanceof ShineButton) {
                    String text = ((ShineButton) view).getText().toString();
                    if (text.equalsIgnoreCase("Read more") ||
                            text.equalsIgnoreCase("Visit") ||
                            text.equalsIgnoreCase("Sign up")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
                        return;
                    }
                }
                // The store listing id is extracted from adLink by RepostUtils.extractId.
                RepostUtils.openStoreListing(this, RepostUtils.extractId(adLink));
                return;
            case R.id.btnView:
                downloadDialog.dismiss();
                nativeAdLayout.setVisibility(View.GONE);
                Intent intent = new Intent(getApplicationContext(), DownloadsAct.class);
                // Passes 1 after a video download and 0 after an image, based on the last download
                // started.
                intent.putExtra("position", isVideo ? 1 : 0);
                startActivity(intent);
                showInterstitial();
                return;
            default:
                return;
        }
    }

    /**
     * Reads preferences and ad settings, binds both adapters to the view lists, and builds the
     * download dialog. It then loads stored posts, filters them into the view lists, and either
     * starts a fetch for the "Path" extra or shows the post or empty layout.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.postlist_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar2));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back_black);
        instance = this;
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        // Preferences are read before the ad settings because both hideAd and adInterval depend on
        // them.
        hideAd = prefs.getBoolean("hideAd", false);
        adInterval = prefs.getInt("showMyNativeAdAfter", 3);
        if (!hideAd) {
            adLoader = NativeAdDatabase.getInstance(this);
            nativeAds = adLoader.getAds(getPackageManager());
        }
        findViewById(R.id.Clear_History).setOnClickListener(this);
        findViewById(R.id.Clear_NewPost).setOnClickListener(this);
        this.postLayout = (LinearLayout) findViewById(R.id.postLayout);
        this.emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        this.newLayout = (LinearLayout) findViewById(R.id.New_layout);
        this.historyLayout = (LinearLayout) findViewById(R.id.History_layout);
        this.newRecyclerView = (RecyclerView) findViewById(R.id.RVNew);
        // The adapter keeps the view list itself, so filling that list later in onCreate and
        // calling refresh updates what is shown.
        newAdapter = new PostListAdapter(getApplicationContext(), newPostsView);
        newAdapter.setDownloadListener(this);
        newAdapter.setRepostListener(this);
        newAdapter.setDeleteListener(this);
        newRecyclerView.setHasFixedSize(true);
        newRecyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        newRecyclerView.setItemAnimator(new DefaultItemAnimator());
        newRecyclerView.setNestedScrollingEnabled(false);
        newRecyclerView.setAdapter(newAdapter);
        this.historyRecyclerView = (RecyclerView) findViewById(R.id.RVHistory);
        historyAdapter = new PostHistoryAdapter(getApplicationContext(), historyPostsView);
        historyAdapter.setDownloadListener(this);
        historyAdapter.setRepostListener(this);
        historyAdapter.setDeleteListener(this);
        historyRecyclerView.setHasFixedSize(true);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        historyRecyclerView.setItemAnimator(new DefaultItemAnimator());
        historyRecyclerView.setNestedScrollingEnabled(false);
        historyRecyclerView.setAdapter(historyAdapter);
        // Restores the rotation position so ads continue where the previous session stopped.
        adIndex = prefs.getInt("adCount", 0);
        View dialogView = getLayoutInflater().inflate(R.layout.dialogdownloading, null);
        downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
        downloadDialog.setContentView(dialogView);
        // Not cancelable, so only the dialog buttons or the downloader close it.
        downloadDialog.setCancelable(false);
        // The listener refers to nativeAdLayout, which is assigned a few lines below; this is fine
        // because the listener only runs when the dialog is dismissed.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                maybeShowNativeAd();
                nativeAdLayout.setVisibility(View.GONE);
            }
        });
        // The ad layout lives inside the dialog view, so ads are shown only in the download
        // dialog.
        nativeAdLayout = (RelativeLayout) dialogView.findViewById(R.id.llAd);
        downloadingView = dialogView.findViewById(R.id.llDownloading);
        finishedView = dialogView.findViewById(R.id.llFinished);
        dialogView.findViewById(R.id.btnDone).setOnClickListener(this);
        dialogView.findViewById(R.id.btnView).setOnClickListener(this);
        this.path = getIntent().getStringExtra("Path");
        // The loaded lists replace the empty ones created with the fields; the view lists are
        // still empty at this point.
        newPosts = postStorage.loadPosts(getApplicationContext());
        historyPosts = postStorage.loadHistory(getApplicationContext());
        if (historyPosts.isEmpty()) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
        if (newPosts.isEmpty()) {
            newLayout.setVisibility(View.GONE);
        } else {
            newLayout.setVisibility(View.VISIBLE);
        }
        // Only items marked newer are shown in the new list, and only items not marked newer in
        // history.
        for (int i = 0; i < newPosts.size(); i++) {
            if (newPosts.get(i).getNewer()) {
                newPostsView.add(newPosts.get(i));
            }
        }
        for (int i = 0; i < historyPosts.size(); i++) {
            if (!historyPosts.get(i).getNewer()) {
                historyPostsView.add(historyPosts.get(i));
            }
        }
        // The placeholder is built with type 1, which is the only way refreshAdapters recognizes
        // it; its field values are filler strings.
        if (path != null) {
            // placeholder shown until the post has been fetched
            PostItem postItem = new PostItem(1);
            postItem.setUsername("username");
            postItem.setDisplaySrc("display_src");
            postItem.setVideoUrl("VideoUrl");
            postItem.setProfilePic("profile_pic");
            postItem.setCaption("caption");
            postItem.setNewer(true);
            postItem.setPostUrl("urls");
            newPosts.add(0, postItem);
            newPostsView.add(0, postItem);
            newAdapter.refresh();
            // The fetch runs in the background, and its results arrive through onPostExecute on
            // the main thread.
            new PostFetchTask().execute(new String[]{path});
            newLayout.setVisibility(View.VISIBLE);
        } else if (newPosts.size() > 0 || historyPosts.size() > 0) {
            postLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            postLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Opening the screen counts toward the next native ad, just like a dialog dismissal.
        maybeShowNativeAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rapid_post, menu);
        // Kept for code that needs the inflated menu after creation.
        this.optionsMenu = menu;
        return true;
    }

    /**
     * The home button goes through onBackPressed so the interstitial refresh still runs; unhandled
     * items fall back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.actionInsta:
                openApp("com.instagram.android");
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Same action as the actionInsta menu item.
     */
    public void openInstagram(View view) {
        openApp("com.instagram.android");
    }

    /**
     * Raw AsyncTask: doInBackground runs fetchPost on a worker thread, and onPostExecute passes
     * its string result to refreshAdapters on the main thread.
     */
    private class PostFetchTask extends AsyncTask {
        // Built off the main thread; the lists that back the adapters change only in refreshAdapters.
        private final ArrayList<PostItem> fetched = new ArrayList<>();

        private PostFetchTask() {
        }

        /**
         * Loads the page with a 10 s timeout and finds the script that assigns window._sharedData.
         * It strips that script's wrapper to get JSON and walks entry_data, PostPage[0], graphql
         * and shortcode_media. From there it builds one item, or one item per child of a
         * multi-item post, and each item is saved and collected in fetched.
         */
        protected String fetchPost(String... urls) {
            String sharedData = null;
            Document doc;
            try {
                // An IOException leaves doc null. The select below then throws, and the catch
                // returns "".
                doc = Jsoup.connect(urls[0]).timeout(10000).get();
            } catch (IOException ex) {
                ex.printStackTrace();
                doc = null;
            }
            Elements scripts;
            try {
                scripts = doc.select("script[type=text/javascript]");
                if (scripts == null) return "0";
            } catch (Exception ex) { ex.printStackTrace(); return ""; }
            // If several scripts match, the last one wins, because each match overwrites
            // sharedData.
            for (int i = 0; i < scripts.size(); i++) {
                if (String.valueOf(scripts.get(i)).contains("window._sharedData =")) {
                    // The wrapper is removed by plain text replacement, so "<script
                    // type=\"text/javascript\">window._sharedData = {...};</script>" leaves
                    // "{...}".
                    sharedData = String.valueOf(scripts.get(i)).replace("<script type=\"text/javascript\">window._sharedData = ", "")
                            .replace(";</script>", "");
                }
            }
            String result;
            try {
                // When no script matched, sharedData is null. The JSONObject constructor then
                // throws, and the outer catch gives "0".
                JSONObject sharedDataJson = new JSONObject(sharedData);
                // getString returns a nested value as JSON text, so each level is parsed again
                // into its own object or array.
                JSONObject entryData = new JSONObject(sharedDataJson.getString("entry_data"));
                JSONArray postPages = new JSONArray(entryData.getString("PostPage"));
                JSONObject postPage = postPages.getJSONObject(0);
                JSONObject graphql = new JSONObject(postPage.getString("graphql"));
                JSONObject media = new JSONObject(graphql.getString("shortcode_media"));
                JSONObject owner = new JSONObject(media.getString("owner"));
                String username = owner.getString("username");
                // The post id is the last path segment of the URL, so ".../p/ABC123/" and
                // ".../p/ABC123/?x=1" both give "ABC123".
                String postId = Uri.parse(urls[0]).getLastPathSegment();
                String profilePicUrl = owner.getString("profile_pic_url");
                String caption = "";
                try {
                    JSONObject captionEdge = new JSONObject(media.getString("edge_media_to_caption"));
                    JSONArray captionEdges = new JSONArray(captionEdge.getString("edges"));
                    JSONObject firstEdge = captionEdges.getJSONObject(0);
                    JSONObject captionNode = new JSONObject(firstEdge.getString("node"));
                    caption = captionNode.getString("text");
                } catch (Exception ex) {
                    // a post without caption keeps the empty text
                }
                String displayUrl = media.getString("display_url");
                // Non-video posts get the "Not Video" marker that the rest of the class tests for.
                String videoUrl = media.getBoolean("is_video") ? media.getString("video_url") : "Not Video";
                try {
                    JSONObject sidecar = new JSONObject(media.getString("edge_sidecar_to_children"));
                    JSONArray children = new JSONArray(sidecar.getString("edges"));
                    for (int i = children.length() - 1; i >= 0; i--) {
                        JSONObject child = children.getJSONObject(i);
                        JSONObject childNode = new JSONObject(child.getString("node"));
                        // displayUrl and videoUrl are overwritten for each child, so every item
                        // gets its own media.
                        displayUrl = childNode.getString("display_url");
                        if (childNode.getBoolean("is_video")) {
                            videoUrl = childNode.getString("video_url");
                        } else {
                            videoUrl = "Not Video";
                        }
                        // Every child shares the parent's caption, owner and URL; its post id gets
                        // its index, so each child's file name is its own.
                        PostItem item = new PostItem(0);
                        item.setUsername(username);
                        item.setDisplaySrc(displayUrl);
                        item.setVideoUrl(videoUrl);
                        item.setCaption(caption);
                        item.setProfilePic(profilePicUrl);
                        item.setPostUrl(urls[0]);
                        item.setPostId(postId + "_" + i);
                        item.setNewer(true);
                        // The children are walked from the last and each is inserted at index 0,
                        // so children A, B, C end up as A, B, C at the top of the list.
                        fetched.add(0, item);
                        // Each item is saved to storage from the worker thread as soon as it is
                        // built.
                        PostDatabase.savePost(getApplicationContext(), item);
                    }
                    // The result is the child count as text, "1" for a single post and "0" when
                    // parsing failed.
                    result = children.length() + "";
                } catch (Exception ex) {
                    // not a multi-item post: replace the placeholder with a single item
                    ex.printStackTrace();
                    // Reached whenever the sidecar block throws. A post without
                    // edge_sidecar_to_children lands here and becomes one item with the parent's
                    // media.
                    PostItem item = new PostItem(0);
                    item.setUsername(username);
                    item.setDisplaySrc(displayUrl);
                    item.setVideoUrl(videoUrl);
                    item.setProfilePic(profilePicUrl);
                    item.setCaption(caption);
                    item.setNewer(true);
                    item.setPostUrl(urls[0]);
                    item.setPostId(postId);
                    fetched.add(0, item);
                    PostDatabase.savePost(getApplicationContext(), item);
                    result = "1";
                }
            } catch (Exception ex) { ex.printStackTrace(); result = "0"; }
            return result;
        }

        protected void refreshAdapters(String result) {
            // Here, on the main thread, the fetched posts replace the placeholder at index 0. A
            // failed fetch only drops it and says so.
            if (!newPosts.isEmpty() && newPosts.get(0).type == 1) {
                // onCreate's placeholder is built with type 1. It is removed from both lists at
                // index 0 so they stay aligned before the fetched items go in.
                newPosts.remove(0);
                newPostsView.remove(0);
            }
            // Both lists get the same items at the same positions, which the index-based callbacks
            // rely on.
            newPosts.addAll(0, fetched);
            newPostsView.addAll(0, fetched);
            // An empty fetched list is treated as a failed fetch, and the section and empty view
            // are updated as they would be after a delete.
            if (fetched.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Couldn't load the post, Try again.", Toast.LENGTH_SHORT).show();
                if (newPosts.isEmpty()) newLayout.setVisibility(View.GONE);
                if (newPosts.isEmpty() && historyPosts.isEmpty()) emptyLayout.setVisibility(View.VISIBLE);
            }
            newAdapter.refresh();
            // The history adapter is refreshed as well, though only the new lists change here.
            historyAdapter.refresh();
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            // The task was started with a String array, which becomes the varargs array itself, so
            // this cast succeeds.
            return fetchPost((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            refreshAdapters((String) result);
        }
    }
}
