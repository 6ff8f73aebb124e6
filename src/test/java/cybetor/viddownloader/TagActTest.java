/*
 * Drives TagAct under Robolectric for each feed its intent extras select (a tag, a place, a
 * bookmarks collection, the archive), after setUp has reset StubServer and signed in, so every
 * test reads the same server data. open builds and sets up the activity, then pumps the main
 * looper until the grid's adapter count and loadingMore both say the feed is complete. ids copies
 * act.items in order, so each assertion checks both which posts are there and the order the server
 * gave them. The last test checks that select-all is refused for a user without premium.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.MediaItem;

/** TagAct's feeds against the stand-in's data (stubs/server/DATA.md), each opened as its opener does. */
@RunWith(RobolectricTestRunner.class)
public class TagActTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
    }

    /** Starts TagAct and waits until the grid holds the expected number of posts (all pages). */
    private TagAct open(Intent intent, int expected) {
        final TagAct act = Robolectric.buildActivity(TagAct.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) act.findViewById(R.id.recycler_view);
        // Both conditions are needed: the count can already match while loadingMore still marks a
        // page request as running, and the test would then read items that are still changing.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == expected && !act.loadingMore);
        return act;
    }

    private static List<String> ids(TagAct act) {
        List<String> ids = new ArrayList<>();
        // The order of act.items is kept, so the expected lists are compared as sequences, not as
        // sets.
        for (MediaItem item : act.items) ids.add(item.mediaId);
        return ids;
    }

    private Intent intent() {
        return new Intent(context, TagAct.class);
    }

    @Test
    public void hashtagFeedHoldsThePostsWithThatTag() {
        TagAct act = open(intent().putExtra("tagName", "travel"), 6);
        assertEquals(Arrays.asList("2001", "2031", "2003", "2013", "2033", "2006"), ids(act));
        // The title comes from the extras: a tag is shown with a leading '#'.
        assertEquals("#travel", act.getSupportActionBar().getTitle());
    }

    @Test
    public void placeFeedHoldsThePostsAtThePlace() {
        TagAct act = open(intent().putExtra("placeName", "Harbor Park").putExtra("locId", "501"), 4);
        assertEquals(Arrays.asList("2001", "2031", "2002", "2015"), ids(act));
        // A place feed is titled with placeName alone; locId is what selects the posts.
        assertEquals("Harbor Park", act.getSupportActionBar().getTitle());
    }

    @Test
    public void collectionFeedHoldsThatCollectionsPosts() {
        TagAct act = open(intent().putExtra("isBookmarks", true).putExtra("collectionId", "701")
                .putExtra("collectionName", "Trips"), 3);
        assertEquals(Arrays.asList("2013", "2033", "2031"), ids(act));
        // A collection is titled as Bookmarks( + collectionName + ).
        assertEquals("Bookmarks(Trips)", act.getSupportActionBar().getTitle());
    }

    @Test
    public void archivedFeedHoldsOnlyArchivedPosts() {
        TagAct act = open(intent().putExtra("isArchived", true), 2);
        // Only the ids are checked for the archive feed; its title is not asserted.
        assertEquals(Arrays.asList("2007", "2008"), ids(act));
    }

    @Test
    public void selectAllWithoutPremiumOpensTheProDialogAndSelectsNothing() {
        TagAct act = open(intent().putExtra("tagName", "food"), 4);
        // clickMenuItem calls the options-item handler directly, with no menu shown. The dialog
        // and the all-false selected flags together show that nothing was selected before the
        // refusal.
        shadowOf(act).clickMenuItem(R.id.action_selectall);
        assertNotNull(ShadowDialog.getLatestDialog());
        for (MediaItem item : act.items) assertFalse(item.selected);
    }
}
