/*
 * Robolectric tests of PhotoDetailsAct for a photo post handed over through
 * RepostUtils.selectedItem. They cover a download through the dialog, the likes and comments
 * links, the count sent back by ViewComAct, and background downloads gated by the hideAd
 * preference. Background runs are driven step by step: the dialog's own AsyncTask is dropped,
 * ForegroundService is started by hand, it queues DownloadIntentService, and that service's looper
 * is idled until its intent is handled. Results are read from files under Pictures, posted
 * notifications, and this process's open file descriptors.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.data.DownloadIntentService;
import app.data.ForegroundService;
import app.data.RepostUtils;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailsActTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.acceptMediaInserts();
        // Picasso is replaced before any activity exists, so the screen's offline image loads fail
        // as with an empty cache. The post has id 2011, no video, and mediaType 0, so it saves as
        // a .jpg.
        DetailsTestSupport.emptyImageCache(RuntimeEnvironment.getApplication());
        context = RuntimeEnvironment.getApplication();
        RepostUtils.selectedItem = DetailsTestSupport.post(context, "2011", "BobPhoto1", null, 0);
    }

    private PhotoDetailsAct open() {
        return Robolectric.buildActivity(PhotoDetailsAct.class).setup().get();
    }

    @Test
    public void downloadsPhoto() throws Exception {
        DetailsTestSupport.downloadAndWait(open());
        DetailsTestSupport.assertServed(DetailsTestSupport.saved(context, Environment.DIRECTORY_PICTURES, "bob___BobPhoto1___.jpg"),
                RepostUtils.selectedItem.mediaUrl);
    }

    @Test
    public void countsOpenLikersAndComments() {
        PhotoDetailsAct activity = open();
        DetailsTestSupport.click(activity, R.id.tvLikes);
        Intent likers = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewLikesAct.class.getName(), likers.getComponent().getClassName());
        // Both the likes and comments screens receive the post's mediaId under the imgId extra.
        assertEquals("2011", likers.getStringExtra("imgId"));
        DetailsTestSupport.click(activity, R.id.tvComments);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewComAct.class.getName(), comments.getComponent().getClassName());
        assertEquals("2011", comments.getStringExtra("imgId"));
    }

    @Test
    public void commentsPostedThereRaiseTheCount() throws Exception {
        TestSupport.signIn(context);
        PhotoDetailsAct activity = open();
        DetailsTestSupport.click(activity, R.id.tvComments);
        Intent request = shadowOf(activity).getNextStartedActivity();
        ViewComAct comments = Robolectric.buildActivity(ViewComAct.class, request).setup().get();
        // The list must hold exactly one entry with no null in it before posting starts.
        TestSupport.waitFor(() -> comments.comments.size() == 1 && !comments.comments.contains(null));
        for (String text : new String[]{"First", "Second"}) {
            // before is captured in each round, so each post waits for exactly one more entry: 1
            // to 2, then 2 to 3.
            int before = comments.comments.size();
            ((EditText) comments.findViewById(R.id.et_Comment)).setText(text);
            comments.findViewById(R.id.bt_Comment).performClick();
            TestSupport.waitFor(() -> comments.comments.size() == before + 1);
        }
        comments.finish();
        // Robolectric does not pass results back by itself. The finished activity's code and
        // intent are handed to the caller, whose label must then read 3 comments: 1 loaded plus 2
        // posted.
        shadowOf(activity).receiveResult(request, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("3 comments", ((TextView) activity.findViewById(R.id.tvComments)).getText().toString());
    }

    @Test
    public void backgroundNeedsPremium() {
        PhotoDetailsAct activity = open();
        DetailsTestSupport.click(activity, R.id.btnDownload);
        Dialog downloading = ShadowDialog.getLatestDialog();
        downloading.findViewById(R.id.btnBackground).performClick();
        // tvDone belongs to the offer dialog, so finding it shows that dialog opened on top. The
        // download dialog stays open and no service is started.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvDone)); // the pro dialog
        assertTrue(downloading.isShowing());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void backgroundWithPremiumRunsServiceAndNotifies() throws Exception {
        downloadInBackground();
        assertTrue(completionPosted());
        DetailsTestSupport.assertServed(DetailsTestSupport.saved(context, Environment.DIRECTORY_PICTURES, "bob___BobPhoto1___.jpg"),
                RepostUtils.selectedItem.mediaUrl);
    }

    @Test
    public void backgroundConnectionErrorIsNotCompleted() throws Exception {
        // The connection to this address fails, so the service's download cannot complete and no
        // completion notification may appear.
        RepostUtils.selectedItem.mediaUrl = "http://127.0.0.1:1/img/2011/2011_1080.png"; // nothing listens there
        downloadInBackground();
        assertFalse(completionPosted());
    }

    @Test
    public void backgroundSaveFromImageCacheClosesTheFile() throws Exception {
        // Picasso's own: the JVM answers its offline loads, so the picture comes as from the image cache
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // With the field cleared, the next Picasso lookup builds a default instance in place of
        // the one from setUp.
        singleton.set(null, null);
        downloadInBackground();
        File saved = DetailsTestSupport.saved(context, Environment.DIRECTORY_PICTURES, "bob___BobPhoto1___.jpg");
        assertTrue(saved.exists());
        // The saved file must exist, and no descriptor in this process may still point at it after
        // the service has finished.
        assertFalse(saved + " left open", heldOpen(saved));
    }

    /** Premium: Download, then Background; runs the services that this starts until the batch ends. */
    private void downloadInBackground() throws Exception {
        // With hideAd set to true, the Background button starts the service instead of showing the
        // offer dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hideAd", true).commit();
        // the dialog's own download is held back, so the file can only come from the service
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        PhotoDetailsAct activity = open();
        DetailsTestSupport.click(activity, R.id.btnDownload);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBackground).performClick();

        Intent foreground = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), foreground.getComponent().getClassName());
        // Start ids 1 and 2 only keep the two services apart; the flags argument is 0.
        Robolectric.buildService(ForegroundService.class, foreground).create().startCommand(0, 1);
        // The download service's intent is queued on the application rather than the activity, so
        // it is taken from there.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadIntentService.class.getName(), download.getComponent().getClassName());
        DownloadIntentService service = Robolectric.buildService(DownloadIntentService.class, download).create().startCommand(0, 2).get();
        // an IntentService works on its own looper: wait until that has handled the intent
        Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
        serviceLooper.setAccessible(true);
        // mServiceLooper is a private field of IntentService, hence the reflection. Idling that
        // looper handles the queued intent on this thread, so the file and notification exist when
        // the method returns.
        shadowOf((Looper) serviceLooper.get(service)).idle();
    }

    /** Whether this process still holds a descriptor on the file (Linux: /proc/self/fd). */
    private static boolean heldOpen(File file) throws Exception {
        // toRealPath resolves symlinks in the saved path, because the /proc/self/fd links point at
        // real paths and an unresolved path could fail to compare equal.
        Path target = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close between listing and reading its link. That
                    // IOException is skipped and the scan continues.
                    if (Files.readSymbolicLink(fd).equals(target)) return true;
                } catch (IOException closed) {
                }
            }
        }
        return false;
    }

    private boolean completionPosted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : shadowOf(manager).getActiveNotifications())
            if ("Download Completed".equals(n.getNotification().extras.getString("android.title")))
                return true;
        return false;
    }
}
