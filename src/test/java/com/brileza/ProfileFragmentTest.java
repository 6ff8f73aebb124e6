/*
 * Opens alice's profile from FrA's drawer row 2. It checks the header counts, the Feed and Tagged
 * tabs, and the Stories screen with its selection and long-press handling. It also covers
 * downloading a story item and saving the HD profile picture. setUp clears the tab fragments'
 * static instance fields, so no wait can be satisfied by a fragment left over from an earlier test
 * in the same JVM. Robolectric only records the activities that are started, so the Stories tests
 * build StoryViewAct themselves from the recorded intent.
 */
package com.brileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeNex.StoryMediaAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.data.MediaItem;
import cybetor.viddownloader.R;
import cybetor.viddownloader.StoryViewAct;
import cybetor.viddownloader.TestSupport;

/** The signed-in user's profile (alice in stubs/server/DATA.md), opened from FrA's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private Context context;
    private FrA act;
    private View view;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
        // The tabs are kept in static fields; a fresh app has none.
        FeedFragment.instance = null;
        TaggedPostsFragment.instance = null;
        act = Robolectric.buildActivity(FrA.class).setup().get();
        ((ListView) act.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
        // The fragment is attached after the drawer click is processed, and getView stays null
        // until its view exists, so the wait covers both.
        TestSupport.waitFor(() -> ProfileFragment.instance != null && ProfileFragment.instance.getView() != null);
        view = ProfileFragment.instance.getView();
    }

    /**
     * Reads from the profile view captured in setUp; the id must belong to a TextView or the cast
     * throws.
     */
    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.mediaId);
        return ids;
    }

    @Test
    public void headerShowsTheUsersCounts() {
        // Only the post count is waited on; the follower and follows counts are read right after,
        // so all three are expected to be filled by the same update.
        TestSupport.waitFor(() -> text(R.id.tvPostCount).equals("6"));
        assertEquals("5", text(R.id.tvFollowersCount));
        assertEquals("3", text(R.id.tvFollowsCount));
    }

    @Test
    public void feedTabListsTheUsersOwnPostsAcrossPages() {
        // An exact size of 6 means both pages of the feed have arrived, not just the first.
        TestSupport.waitFor(() -> FeedFragment.instance != null && FeedFragment.instance.posts.size() == 6);
        assertEquals(Arrays.asList("2001", "2002", "2003", "2004", "2005", "2006"), ids(FeedFragment.instance.posts));
    }

    @Test
    public void taggedTabListsOnlyTaggedPosts() {
        view.findViewById(R.id.ivTags).performClick();
        // The !refreshing condition keeps the test from comparing a list that is still being
        // reloaded.
        TestSupport.waitFor(() -> TaggedPostsFragment.instance != null && TaggedPostsFragment.instance.items.size() > 0
                && !TaggedPostsFragment.instance.refreshing);
        assertEquals(Arrays.asList("2011", "2031", "2013", "2052"), ids(TaggedPostsFragment.instance.items));
    }

    /** Taps Stories and starts the screen it asks for. */
    private StoryViewAct openStories() {
        view.findViewById(R.id.btnStories).performClick();
        // A one-element array lets the lambda store the intent. The assignment inside the
        // condition keeps the first non-null intent, which getNextStartedActivity has already
        // removed from the queue.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(StoryViewAct.class.getName(), started[0].getComponent().getClassName());
        // The recorded intent is handed to the activity so it sees the same extras the profile
        // sent.
        return Robolectric.buildActivity(StoryViewAct.class, started[0]).setup().get();
    }

    @Test
    public void storiesOpenWithTheUsersStoryItems() {
        RecyclerView grid = (RecyclerView) openStories().findViewById(R.id.recycler_view);
        StoryMediaAdapter adapter = (StoryMediaAdapter) grid.getAdapter();
        // The header row, then alice's two story items.
        assertEquals(3, adapter.getItemCount());
        // getItemCount is 3 (the header plus two items), while select-all yields only 4001 and
        // 4002, so the header row is never selectable.
        adapter.toggleSelectAll();
        assertEquals(Arrays.asList("4001", "4002"), ids(adapter.getSelectedItems()));
        // Child 0 is the header row, which shows the profile's username.
        assertEquals("alice", ((TextView) grid.getChildAt(0).findViewById(R.id.tvAppName)).getText().toString());
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    private static void holdAndRelease(View v) {
        // Both events share the down time t. Idling the main looper for one second in between
        // advances the clock past the long-press timeout, so the long press fires before ACTION_UP
        // arrives. The final idle runs anything the up event posted.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressesOnStoryCellsAreNotAlsoTaps() {
        StoryViewAct stories = openStories();
        RecyclerView grid = (RecyclerView) stories.findViewById(R.id.recycler_view);
        StoryMediaAdapter adapter = (StoryMediaAdapter) grid.getAdapter();
        // holding a cell selects it
        holdAndRelease(grid.getChildAt(1));
        // holding the next cell's checkbox opens its details and leaves its selection as it was
        View checkBox = grid.getChildAt(2).findViewById(R.id.checkBox1);
        // The checkbox only becomes visible once the first hold has started selection mode.
        TestSupport.waitFor(() -> checkBox.getVisibility() == View.VISIBLE);
        holdAndRelease(checkBox);
        // The hold on the checkbox started a details activity, yet the selection is still only
        // 4001, so it did not also count as a tap that toggles selection.
        assertNotNull(shadowOf(stories).getNextStartedActivity());
        assertEquals(Arrays.asList("4001"), ids(adapter.getSelectedItems()));
    }

    @Test
    public void selectedStoryItemDownloads() {
        TestSupport.acceptMediaInserts();
        StoryViewAct stories = openStories();
        RecyclerView grid = (RecyclerView) stories.findViewById(R.id.recycler_view);
        // Long-pressing child 1 selects 4001, which is downloaded under the expected name
        // alice___4001___.jpg.
        grid.getChildAt(1).performLongClick();
        stories.findViewById(R.id.btn_download).performClick();
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.dirname) + "/alice___4001___.jpg");
        TestSupport.waitFor(() -> file.length() > 0);
    }

    @Test
    public void hdPictureSaveWritesTheFile() {
        TestSupport.acceptMediaInserts();
        // The picture is tapped only once hdPicUrl is set, and Save only once profilePicLoaded is
        // true, so the dialog has a loaded picture to write.
        TestSupport.waitFor(() -> ProfileFragment.instance.hdPicUrl != null);
        view.findViewById(R.id.ivProfile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> ProfileFragment.instance.profilePicLoaded);
        dialog.findViewById(R.id.btnSave).performClick();
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.dirname));
        // listFiles returns null while the directory is missing. The name's digits vary from run
        // to run, so a pattern is matched, and exactly one non-empty file must exist.
        TestSupport.waitFor(() -> {
            File[] files = dir.listFiles();
            return files != null && files.length == 1 && files[0].getName().matches("alice_\\d+\\.jpg") && files[0].length() > 0;
        });
        // written from the shown picture, not handed to the downloader (whose dialog would be the latest)
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
