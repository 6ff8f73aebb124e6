/*
 * Drives the flow from a copied link through HelpActivity into PostListActivity, against a local
 * server that TestSupport starts and whose base URL is R.string.api_base_url. openCopied puts text
 * on the clipboard and clicks HelpActivity's button to capture the intent it starts.
 * openCopiedLink builds the list from that intent and waits until the placeholder row (type 1)
 * becomes a fetched post (type 0). click waits for a row's view holder before pressing one of its
 * buttons. restart builds a fresh list with no intent, to check what the database kept. The tests
 * cover fetching, album download, watermarked repost, history, quoted captions, failure and
 * threading.
 */
package com.belsatix.A;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.belsatix.database.DatabaseManager;
import com.belsatix.model.PostItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cybetor.viddownloader.R;
import cybetor.viddownloader.TestSupport;
import cybetor.viddownloader.WatermarkVideoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostListActivityTest {

    private Context app;
    private String base;

    @Before
    public void setUp() {
        // The server must run before any URL built from base is fetched.
        TestSupport.startServer();
        // each test has a new app and data folder: drop the database handle kept from the last one
        DatabaseManager.database = null;
        app = RuntimeEnvironment.getApplication();
        // Every expected link is built on this base, so tests don't depend on a fixed host.
        base = app.getString(R.string.api_base_url);
        TestSupport.acceptMediaInserts();
    }

    /** Copies the text and clicks HelpActivity's "Repost copied link"; gives the list's intent. */
    private Intent openCopied(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", text));
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        help.findViewById(R.id.btnRepostLink).performClick();
        // Only records the intent HelpActivity tried to start; the tests build the target activity
        // from it themselves.
        return shadowOf(help).getNextStartedActivity();
    }

    /** Copies the link, opens it from HelpActivity and waits until the fetch has replaced the placeholder. */
    private PostListActivity openCopiedLink(String link, int posts) {
        Intent next = openCopied(link);
        // The full link, query string included, travels in the "Path" extra.
        assertEquals(link, next.getStringExtra("Path"));
        final PostListActivity list = Robolectric.buildActivity(PostListActivity.class, next).setup().get();
        // Size alone is not enough: the placeholder already makes the size 1, so the first row's
        // type must also have turned to 0.
        TestSupport.waitFor(() -> list.newPostsView.size() == posts && list.newPostsView.get(0).type == 0);
        return list;
    }

    private void click(PostListActivity list, int position, int buttonId) {
        // The RecyclerView may not have laid out the row yet, and findViewHolderForAdapterPosition
        // gives null until it has.
        TestSupport.waitFor(() -> list.newRecyclerView.findViewHolderForAdapterPosition(position) != null);
        list.newRecyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId).performClick();
    }

    private PostListActivity restart(PostListActivity list) {
        list.finish();
        // Built without an intent, so nothing is fetched and the lists hold only what was stored.
        return Robolectric.buildActivity(PostListActivity.class).setup().get();
    }

    @Test
    public void copiedPhotoLinkBecomesNewPost() {
        // The "?utm_source=copy" query must not keep the post id from being read as AlcPhoto1.
        PostListActivity list = openCopiedLink(base + "p/AlcPhoto1/?utm_source=copy", 1);
        PostItem post = list.newPostsView.get(0);
        assertEquals("alice", post.getUsername());
        assertEquals("AlcPhoto1", post.getPostId());
        // Photos carry the sentinel "Not Video" instead of a video URL.
        assertEquals("Not Video", post.getVideoUrl());
        assertTrue(post.getCaption().startsWith("Sunset over the harbor"));
    }

    @Test
    public void albumBecomesNewPostsInOrderAndDownloadSavesEveryFile() {
        // An album of three gives three rows in album order, the middle one a video.
        PostListActivity list = openCopiedLink(base + "p/AlcAlbum1/", 3);
        assertTrue(list.newPostsView.get(0).getDisplaySrc().contains("2003-1"));
        assertFalse(list.newPostsView.get(1).getVideoUrl().equals("Not Video"));
        assertTrue(list.newPostsView.get(2).getDisplaySrc().contains("2003-3"));
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.dirname));
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), app.getString(R.string.dirname));
        // Names follow username___code_index___ with the album index, and each file goes to
        // Pictures or Movies by its kind.
        File[] files = {new File(pictures, "alice___AlcAlbum1_0___.jpg"), new File(movies, "alice___AlcAlbum1_1___.mp4"),
                new File(pictures, "alice___AlcAlbum1_2___.jpg")};
        for (int i = 0; i < 3; i++) {
            click(list, i, R.id.BTNDownload);
            File file = files[i];
            // Downloads finish asynchronously, so each file is awaited before the next row is
            // clicked.
            TestSupport.waitFor(() -> file.length() > 0);
        }
    }

    /** Reposts the copied post's photo with the watermark; gives the share intent. */
    private Intent repostPhoto(String code) {
        PostListActivity list = openCopiedLink(base + "p/" + code + "/", 1);
        click(list, 0, R.id.BTNRepost);
        Intent intent = shadowOf(list).getNextStartedActivity();
        final SetRepostActivity repost = Robolectric.buildActivity(SetRepostActivity.class, intent).setup().get();
        // Both the badge and a measured root layout must be ready before Repost is pressed; the
        // short idle then lets pending main-thread work run.
        TestSupport.waitFor(() -> repost.animLayout.getVisibility() == View.VISIBLE && repost.rootLayout.getHeight() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        repost.findViewById(R.id.btn_Repost).performClick();
        // Confirms the dialog the repost button opens, after which the share intent is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.TVOk).performClick();
        return shadowOf(repost).getNextStartedActivity();
    }

    private static File shared(Intent share) {
        // EXTRA_STREAM carries a file Uri, so its path is the saved file on disk.
        return new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void copiedTextThatIsNoLinkOpensTheListWithoutFetching() {
        Intent next = openCopied("look at this photo");
        // Text that is no link gives no "Path" extra, only a toast.
        assertNull(next.getStringExtra("Path"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing copied"));
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class, next).setup().get();
        // Half a second gives any stray fetch time to show up; the list must still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(list.newPostsView.isEmpty());
    }

    @Test
    public void repostOfPhotoSavesWatermarkedJpegAndShares() throws Exception {
        Intent share = repostPhoto("AlcPhoto1");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share goes straight to Instagram's package, not through a chooser.
        assertEquals("com.instagram.android", share.getPackage());
        File saved = shared(share);
        assertTrue(saved.getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // the badge sits bottom-left in white over the post's red
        assertTrue(Color.green(image.getPixel(2, image.getHeight() - 3)) > 230);
        // Green alone tells the two apart: white has every channel high, while the post's red has
        // green low.
        assertTrue(Color.green(image.getPixel(image.getWidth() / 2, image.getHeight() / 3)) < 120);
    }

    @Test
    public void repostsOfTwoPhotosOfOneUserKeepTwoFiles() {
        File first = shared(repostPhoto("AlcPhoto1"));
        File second = shared(repostPhoto("AlcPhoto2"));
        // Two reposts by the same user must not overwrite one file.
        assertNotEquals(first, second);
        assertTrue(first.length() > 0 && second.length() > 0);
    }

    @Test
    public void historySurvivesRestart() {
        PostListActivity list = openCopiedLink(base + "p/AlcPhoto1/", 1);
        // A repost moves the post from the new list to history; the restart then shows that the
        // database agrees.
        click(list, 0, R.id.BTNRepost);
        list = restart(list);
        assertEquals(0, list.newPostsView.size());
        assertEquals(1, list.historyPostsView.size());
        assertEquals("AlcPhoto1", list.historyPostsView.get(0).getPostId());
    }

    @Test
    public void videoRepostMovesPostToHistoryOnce() {
        final PostListActivity list = openCopiedLink(base + "p/AlcVideo1/", 1);
        click(list, 0, R.id.BTNRepost);
        // The dialog opens asynchronously, so the test waits for it and its OK button.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.TVOk) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.TVOk).performClick();
        assertEquals(1, list.historyPostsView.size());
        assertEquals(WatermarkVideoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // After the restart history still holds 1, so the post was stored only once.
        assertEquals(1, restart(list).historyPostsView.size());
    }

    @Test
    public void captionWithQuotesIsStoredIntact() {
        PostListActivity list = openCopiedLink(base + "p/DavQuote1/", 1);
        String caption = list.newPostsView.get(0).getCaption();
        // Both quote kinds are present, and the restarted list must read the caption back
        // unchanged.
        assertTrue(caption.contains("'") && caption.contains("\""));
        assertEquals(caption, restart(list).newPostsView.get(0).getCaption());
    }

    @Test
    public void failedFetchDropsThePlaceholder() {
        // The link names a post the server doesn't know, so the fetch fails.
        final PostListActivity list = Robolectric.buildActivity(PostListActivity.class, openCopied(base + "p/NoSuchPost/")).setup().get();
        // The placeholder row must be removed, leaving the empty layout and a toast.
        TestSupport.waitFor(() -> list.newPostsView.isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals("Couldn't load the post, Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchedPostReachesTheListOnTheMainThread() {
        Intent next = openCopied(base + "p/AlcPhoto1/");
        List<Runnable> fetch = new ArrayList<>();
        // Tasks are collected instead of run, so the test decides when the background part of the
        // fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        final PostListActivity list = Robolectric.buildActivity(PostListActivity.class, next).setup().get();
        // the fetch runs here; until the main thread takes its result the list keeps the placeholder
        fetch.get(0).run();
        // The background work has run, but its result has not reached the main thread, so row 0 is
        // still the placeholder.
        assertEquals(1, list.newPostsView.get(0).type);
        // Only once the main looper runs does the fetched post replace it.
        TestSupport.waitFor(() -> list.newPostsView.get(0).type == 0);
    }

    @Test
    public void writeLeavesAnEarlierCursorReadable() {
        openCopiedLink(base + "p/AlcPhoto1/", 1);
        // A second manager on the same database must not close the cursor it has already handed
        // out.
        DatabaseManager db = new DatabaseManager(app);
        Cursor cursor = db.query("SELECT username FROM POSTES");
        // A write to another table between opening the cursor and reading it must leave the cursor
        // readable.
        db.execute("DELETE FROM History_POSTES");
        assertTrue(cursor.moveToNext());
        assertEquals("alice", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void darkAfterNoWatermarkKeepsTheBadgeHidden() {
        // Opened directly with its extras, without going through the list.
        Intent intent = new Intent(app, SetRepostActivity.class).putExtra("username", "alice")
                .putExtra("Profilepic", base + "img/1001/1001_150.png").putExtra("Postpic", base + "img/2001/2001_1080.png");
        final SetRepostActivity repost = Robolectric.buildActivity(SetRepostActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> repost.animLayout.getVisibility() == View.VISIBLE);
        // Per the test's name, btn is the no-watermark choice and btnDark comes after it.
        repost.findViewById(R.id.btn).performClick();
        repost.findViewById(R.id.btnDark).performClick();
        // 400 ms lets any pending animation or view update run before checking that the badge is
        // still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, repost.animLayout.getVisibility());
    }
}
