/*
 * Tests DownloadsAct's two tabs through the static state of PicturesFragment and
 * DownloadedVideosFragment. setUp clears those static instances and writes empty files with set
 * modification times, so the newest-first order is known. open builds the activity on a chosen tab
 * and waits until both fragments have an adapter. longPressAndChoose opens an item's action list
 * and picks an entry; sortByName chooses name order in the sort dialog. The tests cover ordering,
 * deletion, the sort dialog surviving recreation, background deletion, share and repost intents,
 * select-all and video playback.
 */
package com.brileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.IxbeNex.PicsAdapter;
import com.belsatix.VPlayer.MyVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.Option;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.MoviePlayerAct;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TestSupport;

/** The downloads gallery: files saved under Pictures/<dirname> and Movies/<dirname>. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsActTest {
    private Context context;
    private File b, c, a;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Static instances outlive a test, so they are cleared to make open wait for this test's
        // fragments.
        PicturesFragment.instance = null;
        DownloadedVideosFragment.instance = null;
        TestSupport.acceptMediaInserts();
        // Saved newest first: b, c, a (by name: a, b, c); the .txt is not a picture.
        b = save(Environment.DIRECTORY_PICTURES, "b.jpg", 3);
        c = save(Environment.DIRECTORY_PICTURES, "c.png", 2);
        a = save(Environment.DIRECTORY_PICTURES, "a.jpg", 1);
        // d.txt is the newest file (minute 4) yet must be missing from the pictures list.
        save(Environment.DIRECTORY_PICTURES, "d.txt", 4);
        save(Environment.DIRECTORY_MOVIES, "y.mp4", 3);
        // An .mkv counts as a video along with the .mp4 files.
        save(Environment.DIRECTORY_MOVIES, "z.mkv", 2);
        save(Environment.DIRECTORY_MOVIES, "x.mp4", 1);
    }

    private File save(String type, String name, int minute) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), context.getString(R.string.dirname));
        // The app's folder may not exist yet on a fresh storage.
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        // Minute 3 gives 1500000180000 ms, later than a's 1500000060000, so b sorts before a when
        // newest comes first.
        file.setLastModified(1500000000000L + minute * 60000L);
        return file;
    }

    private ActivityController<DownloadsAct> controller;

    private DownloadsAct open(int tab) {
        // The "position" extra picks the tab, 0 for pictures and 1 for videos.
        controller = Robolectric.buildActivity(DownloadsAct.class, new Intent().putExtra("position", tab)).setup();
        TestSupport.waitFor(() -> adapter(PicturesFragment.instance) != null && adapter(DownloadedVideosFragment.instance) != null);
        return controller.get();
    }

    private static RecyclerView.Adapter adapter(android.support.v4.app.Fragment f) {
        // Null until the fragment exists and has created its view, which open waits on.
        return f == null || f.getView() == null ? null : ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter();
    }

    private static List<String> names(List<Option> options) {
        List<String> names = new ArrayList<>();
        // Labels hold full paths; only the file names are compared.
        for (Option o : options) names.add(new File(o.label).getName());
        return names;
    }

    private static void longPressAndChoose(android.support.v4.app.Fragment f, int position, int action) {
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        View item = rv.findViewHolderForAdapterPosition(position).itemView;
        // Pictures and videos take the long press on different views, so the id depends on the
        // fragment type.
        item.findViewById(f instanceof PicturesFragment ? R.id.ivAlbumThumb : R.id.ivImage).performLongClick();
        // Index into the action list; in these tests 0 shares, 1 reposts, 2 deletes and 5 starts a
        // selection with the pressed item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    private static void sortByName(DownloadsAct act) {
        shadowOf(act).clickMenuItem(R.id.item_sort);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 of the sort list is the order these tests expect to be by name.
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The re-sorted lists are read only after the main looper has run what OK queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPicturesAndVideosNewestFirstOrByName() {
        DownloadsAct act = open(0);
        // Newest first: b at minute 3, c at 2, a at 1.
        assertEquals(Arrays.asList("b.jpg", "c.png", "a.jpg"), names(PicturesFragment.pictures));
        assertEquals(Arrays.asList("y.mp4", "z.mkv", "x.mp4"), names(DownloadedVideosFragment.instance.videos));

        sortByName(act);
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.png"), names(PicturesFragment.pictures));
        assertEquals(Arrays.asList("x.mp4", "y.mp4", "z.mkv"), names(DownloadedVideosFragment.instance.videos));
    }

    @Test
    public void deletingAPictureOrVideoRemovesItsFile() {
        DownloadsAct act = open(0);
        // Row 1 in newest order is c.png; for videos row 1 is z.mkv.
        longPressAndChoose(PicturesFragment.instance, 1, 2);
        // rlDelete confirms the delete dialog that the action opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestSupport.waitFor(() -> PicturesFragment.pictures.size() == 2);
        longPressAndChoose(DownloadedVideosFragment.instance, 1, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestSupport.waitFor(() -> DownloadedVideosFragment.instance.videos.size() == 2);

        assertFalse(c.exists());
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(PicturesFragment.pictures));
        // A re-sort works on the files listed at load: the deleted ones stay out.
        sortByName(act);
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), names(PicturesFragment.pictures));
        assertEquals(Arrays.asList("x.mp4", "y.mp4"), names(DownloadedVideosFragment.instance.videos));
    }

    @Test
    public void sortDialogOpenWhileTheScreenIsRecreatedCloses() {
        DownloadsAct act = open(0);
        shadowOf(act).clickMenuItem(R.id.item_sort);
        // Runs the pending transaction so the sort dialog fragment exists before the screen is
        // recreated.
        act.getFragmentManager().executePendingTransactions();
        // Cleared again so the wait below sees the recreated fragments, not the old ones.
        PicturesFragment.instance = null;
        DownloadedVideosFragment.instance = null;
        controller.recreate();
        TestSupport.waitFor(() -> adapter(PicturesFragment.instance) != null && adapter(DownloadedVideosFragment.instance) != null);
        // the restored dialog has no listener to report OK to
        assertNull(controller.get().getFragmentManager().findFragmentByTag("alert_dialog_radio"));
        // A new sort dialog still works after the restored one is gone.
        sortByName(controller.get());
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.png"), names(PicturesFragment.pictures));
    }

    @Test
    public void deletingSelectedPicturesLeavesTheListToTheMainThread() {
        DownloadsAct act = open(0);
        // The delete runs on a thread of its own, which ends before the main looper runs again.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Edit mode must be on before select all and delete act on the grid.
        shadowOf(act).clickMenuItem(R.id.item_edit);
        shadowOf(act).clickMenuItem(R.id.item_selectall);
        shadowOf(act).clickMenuItem(R.id.item_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        // The executor joined the thread, so the files are gone before the click returns.
        assertFalse(b.exists() || c.exists() || a.exists());
        // The grid's list is untouched until the task reports back on the main thread.
        assertEquals(3, PicturesFragment.pictures.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PicturesFragment.pictures.isEmpty());
        // With every picture gone, the fragment shows tvLoading.
        assertEquals(View.VISIBLE, PicturesFragment.instance.getView().findViewById(R.id.tvLoading).getVisibility());
    }

    @Test
    public void shareAndRepostSendTheFile() {
        DownloadsAct act = open(0);
        // Row 0 is b.jpg, the newest picture.
        longPressAndChoose(PicturesFragment.instance, 0, 0);
        Intent share = shadowOf(act).getNextStartedActivity();
        // A share is wrapped in a chooser; the actual ACTION_SEND intent sits in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.fromFile(b), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        longPressAndChoose(DownloadedVideosFragment.instance, 0, 0);
        sent = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(new File(DownloadedVideosFragment.instance.videos.get(0).label)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Row 2 is a.jpg; repost skips the chooser and targets Instagram's package.
        longPressAndChoose(PicturesFragment.instance, 2, 1);
        Intent repost = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals("com.instagram.android", repost.getPackage());
        assertEquals(Uri.fromFile(a), repost.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectAllClearsOnceEveryPictureIsPicked() {
        DownloadsAct act = open(0);
        // Starts selection with row 0 already picked.
        longPressAndChoose(PicturesFragment.instance, 0, 5);
        RecyclerView rv = PicturesFragment.instance.getView().findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> rv.findViewHolderForAdapterPosition(2) != null);
        // Ticks rows 1 and 2, so all three pictures are selected.
        for (int i = 1; i < 3; i++) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkBox1).performClick();
        // the long-pressed picture and the two ticked ones are all of them
        shadowOf(act).clickMenuItem(R.id.item_selectall);
        // Select all with everything already picked clears the selection instead, leaving 0 paths.
        assertEquals(0, ((PicsAdapter) rv.getAdapter()).getSelectedPaths().size());
    }

    @Test
    public void tappingAVideoPlaysItsFile() {
        DownloadsAct act = open(1);
        RecyclerView rv = DownloadedVideosFragment.instance.getView().findViewById(R.id.recycler_view);
        // Row 1 on the videos tab is z.mkv in newest-first order.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivImage).performClick();
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals(MoviePlayerAct.class.getName(), play.getComponent().getClassName());

        MoviePlayerAct player = Robolectric.buildActivity(MoviePlayerAct.class, play).setup().get();
        // The VideoView is the first child of MyVideoPlayer.
        VideoView video = (VideoView) ((MyVideoPlayer) player.findViewById(R.id.myVideoPlayer)).getChildAt(0);
        File z = new File(DownloadedVideosFragment.instance.videos.get(1).label);
        assertEquals("z.mkv", z.getName());
        assertEquals(Uri.fromFile(z).toString(), shadowOf(video).getVideoURIString());
        // START means start() was called on the view, so playback begins at once.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        shadowOf(player).clickMenuItem(R.id.action_share);
        Intent sent = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing from the player sends the same file that is playing.
        assertEquals(Uri.fromFile(z), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
