/*
 * Drives the FrA activity under Robolectric with alice signed in against the server that
 * TestSupport starts. It checks the drawer, the Popular and Liked grids, downloading a
 * multi-selection, and the premium gate on select-all. Every test builds a fresh activity after
 * setUp, so each starts from the same server data. Data arrives asynchronously, so assertions are
 * held behind TestSupport.waitFor polls on fragment lists or view visibility rather than read at
 * once.
 */
package com.brileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.MediaItem;
import com.belsatix.A.HelpActivity;
import cybetor.viddownloader.CollectionsProgram;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.LockActivity;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TestSupport;

/** The main screen: its drawer, the Popular and Liked grids, against the stand-in's data (stubs/server/DATA.md), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class FrATest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The application context; selectAllNeedsPremium later writes the default shared
        // preferences through it.
        context = RuntimeEnvironment.getApplication();
        // The server is started before sign-in and before any activity is built, because every
        // screen these tests open loads its data through it.
        TestSupport.startServer();
        TestSupport.signIn(context);
        TestSupport.acceptMediaInserts();
    }

    /**
     * Keeps list order, so assertions on the result check ordering as well as membership; an empty
     * list gives an empty list.
     */
    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) ids.add(item.mediaId);
        return ids;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so this
     * throws for off-screen cells; callers only pass positions already shown.
     */
    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the Liked screen from the drawer and waits for both of its pages. */
    private LikedPostsFragment openLiked(FrA activity) {
        // Drawer row 3 opens Liked; the view argument is null because only the position and id are
        // needed.
        activity.drawerList.performItemClick(null, 3, 3);
        // The wait is on the exact size 6, not just the fragment type, so that a list holding only
        // its first page is never asserted on.
        TestSupport.waitFor(() -> activity.currentFragment instanceof LikedPostsFragment
                && ((LikedPostsFragment) activity.currentFragment).items.size() == 6);
        return (LikedPostsFragment) activity.currentFragment;
    }

    @Test
    public void popularShowsTheExploreFeedAndPagesOnScroll() {
        FrA activity = Robolectric.buildActivity(FrA.class).setup().get();
        PopularFragment popular = (PopularFragment) activity.currentFragment;
        // At least 8, not exactly 8, because scrolling may page in more; only the first 8 are
        // compared.
        TestSupport.waitFor(() -> popular.items.size() >= 8);
        assertEquals(Arrays.asList("2011", "2031", "2041", "2051", "2012", "2032", "2013", "2033"),
                ids(popular.items).subList(0, 8));
        assertEquals("Popular", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void likedShowsOnlyLikedPostsAndAlbumsWithAllSlides() {
        FrA activity = Robolectric.buildActivity(FrA.class).setup().get();
        LikedPostsFragment liked = openLiked(activity);
        assertEquals(Arrays.asList("2011", "2031", "2051", "2013", "2033", "2042"), ids(liked.items));
        // Position 3 is "2013" in the list asserted just above, the one item with three carousel
        // entries.
        MediaItem album = liked.items.get(3);
        assertEquals(8, album.mediaType);
        assertEquals(3, album.carouselMedia.size());
        // The carousel icon shows on cell 3 (the album) and the video icon on cell 4 ("2033"), so
        // the adapter picks icons from each item's data.
        assertEquals(View.VISIBLE, cell(liked.recyclerView, 3).findViewById(R.id.iconCarousel).getVisibility());
        assertEquals(View.VISIBLE, cell(liked.recyclerView, 4).findViewById(R.id.iconVideo).getVisibility());
    }

    @Test
    public void selectingAPhotoAndAnAlbumDownloadsEveryFile() {
        FrA activity = Robolectric.buildActivity(FrA.class).setup().get();
        LikedPostsFragment liked = openLiked(activity);
        // A long click on cell 0 enters selection mode with photo 2011 selected; checkboxes appear
        // on the other cells only afterwards, hence the wait before clicking cell 3's box.
        cell(liked.recyclerView, 0).performLongClick();
        TestSupport.waitFor(() -> cell(liked.recyclerView, 3).findViewById(R.id.checkBox1).getVisibility() == View.VISIBLE);
        cell(liked.recyclerView, 3).findViewById(R.id.checkBox1).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        // The two selections give four files: one name for the photo and one per slide, numbered 1
        // to 3, for the album.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VidDownloader");
        String[] names = {"bob___BobPhoto1___.jpg", "bob_BobAlbum1_1.jpg", "bob_BobAlbum1_2.jpg", "bob_BobAlbum1_3.jpg"};
        // The latest dialog is the one the download action opened; llFinished becoming visible is
        // the signal that every file is done before sizes are checked. A length of 0 fails both
        // for a missing file and for an empty one.
        View finished = ShadowDialog.getLatestDialog().findViewById(R.id.llFinished);
        TestSupport.waitFor(() -> finished.getVisibility() == View.VISIBLE);
        for (String name : names) assertTrue(name, new File(dir, name).length() > 0);
    }

    @Test
    public void drawerOpensTheScreensWithNoOtherWayIn() {
        FrA activity = Robolectric.buildActivity(FrA.class).setup().get();
        Class<?>[] screens = {CollectionsProgram.class, DownloadsAct.class, HelpActivity.class, LockActivity.class};
        Intent started = null;
        // Rows 4 to 7 map to screens[row - 4]; getNextStartedActivity removes each intent it
        // returns, so each pass sees only the activity just started.
        for (int row = 4; row < 8; row++) {
            activity.drawerList.performItemClick(null, row, row);
            started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[row - 4].getName(), started.getComponent().getClassName());
        }
        // no PIN yet: the lock screen sets one
        assertTrue(started.getBooleanExtra("fromSet", false));
    }

    @Test
    public void selectAllNeedsPremium() {
        FrA activity = Robolectric.buildActivity(FrA.class).setup().get();
        LikedPostsFragment liked = openLiked(activity);
        // With hideAd unset, select-all shows a dialog and leaves the selection empty.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(0, liked.adapter.getSelectedItems().size());

        // commit() writes synchronously, so the second select-all already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hideAd", true).commit();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        // each album counts once per slide: 4 posts + 2 albums of 3
        assertEquals(10, liked.adapter.getSelectedItems().size());
    }
}
