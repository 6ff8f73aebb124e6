/*
 * Builds the bookmarks activity with alice signed in and checks the saved-posts and collections
 * grids against the server's data. Tapping each cell reveals which post or collection it holds.
 * The download button must send only the selected post to the download service, and nothing once
 * that post is unselected. The grid helper finds a tab's fragment by class and waits until its
 * grid has filled and laid out every expected cell.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brileza.SavedPostsFragment;
import com.brileza.SavedCollectionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.DownloadItem;
import app.data.RepostUtils;

/** The bookmarks screen: saved posts (tab 0) and collections (tab 1) against stubs/server/DATA.md. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsProgramTest {
    private Context context;
    private CollectionsProgram act;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
        act = Robolectric.buildActivity(CollectionsProgram.class).setup().get();
    }

    /**
     * Keeps the last matching fragment; if none matches, fragment stays null and getView throws.
     * The wait needs the exact count and a view holder at the last position, so every cell is laid
     * out.
     */
    private RecyclerView grid(Class<? extends Fragment> page, int expected) {
        Fragment fragment = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) fragment = f;
        }
        final RecyclerView grid = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == expected
                && grid.findViewHolderForAdapterPosition(expected - 1) != null);
        return grid;
    }

    /** The cell at that position, once the grid is laid out again. */
    private static View cell(RecyclerView grid, int position) {
        TestSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void savedPostsMatchTheStandIn() {
        RecyclerView grid = grid(SavedPostsFragment.class, 7);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // a tap opens the post's detail screen with that post
            cell(grid, i).performClick();
            ids.add(RepostUtils.selectedItem.mediaId);
        }
        assertEquals(Arrays.asList("2011", "2031", "2013", "2042", "2033", "2014", "2032"), ids);
        // the first post's caption text (not its wrapper object)
        cell(grid, 0).performClick();
        assertEquals("City lights #city", RepostUtils.selectedItem.caption);
    }

    @Test
    public void collectionsMatchTheStandInAndOpenTheirFeed() {
        RecyclerView grid = grid(SavedCollectionsFragment.class, 2);
        assertEquals("Trips", ((TextView) cell(grid, 0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Food", ((TextView) cell(grid, 1).findViewById(R.id.tvTitle)).getText().toString());
        cell(grid, 1).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(TagAct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isBookmarks", false));
        assertEquals("702", next.getStringExtra("collectionId"));
        assertEquals("Food", next.getStringExtra("collectionName"));
    }

    @Test
    public void downloadSendsTheSelectedPostAndNothingWhenNoneIsSelected() {
        // With this flag set, the test expects the download tap to start the service directly; the
        // intent is read right after the click.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hideDialog", true).commit();
        RecyclerView grid = grid(SavedPostsFragment.class, 7);
        View download = act.findViewById(R.id.btn_download);
        // Cell 1 holds post 2031; long-pressing it selects it and shows the download button.
        cell(grid, 1).performLongClick();
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        Intent service = shadowOf(act).getNextStartedService();
        // The extra is cast unchecked to a list of DownloadItem; one entry whose url contains
        // /2031/ means only the selected post was sent.
        ArrayList<DownloadItem> sent = (ArrayList<DownloadItem>) service.getSerializableExtra("listSources");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).url.contains("/2031/"));

        // select one, then unselect it: the download button sends nothing
        cell(grid, 1).performLongClick();
        // The second long press selects the post again and the checkbox click unselects it. The
        // earlier service intent was already taken from the queue, so null here means this tap
        // started nothing.
        cell(grid, 1).findViewById(R.id.checkBox1).performClick();
        download.performClick();
        assertEquals(null, shadowOf(act).getNextStartedService());
    }
}
