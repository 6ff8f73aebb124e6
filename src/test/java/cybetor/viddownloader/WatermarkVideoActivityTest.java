/*
 * Tests the repost button of WatermarkVideoActivity. With no watermark chosen, it starts a share
 * of the video. When a package named plugin.watermarkeditor is installed, it hands the chosen
 * corner to an editor action instead. open registers the accepting media provider, then starts the
 * activity with a username, a profile image URL and a post image URL under api_base_url, and a
 * video file name. Each test reads the intent the activity tried to start from its shadow; nothing
 * is really launched.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WatermarkVideoActivityTest {

    private WatermarkVideoActivity open() {
        // This must come before the activity is built, because it replaces the media provider that
        // saved files are registered with.
        TestSupport.acceptMediaInserts();
        Context app = RuntimeEnvironment.getApplication();
        String base = app.getString(R.string.api_base_url);
        Intent intent = new Intent(app, WatermarkVideoActivity.class).putExtra("username", "alice")
                .putExtra("Profilepic", base + "img/1001/1001_150.png").putExtra("Postpic", base + "img/2002/2002_1080.png")
                .putExtra("fileName", "alice___AlcVideo1___.mp4");
        return Robolectric.buildActivity(WatermarkVideoActivity.class, intent).setup().get();
    }

    @Test
    public void withoutWatermarkTheVideoGoesToThePhotoApp() {
        WatermarkVideoActivity activity = open();
        activity.findViewById(R.id.btn).performClick();
        activity.findViewById(R.id.btn_Repost).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // The share is sent to one fixed package rather than offered through a chooser.
        assertEquals("com.instagram.android", share.getPackage());
    }

    @Test
    public void pluginGetsTheChosenCorner() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "plugin.watermarkeditor";
        // The package is installed before open, so the package manager already lists it when the
        // activity is created and its buttons are clicked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
        WatermarkVideoActivity activity = open();
        activity.findViewById(R.id.btnTopEnd).performClick();
        activity.findViewById(R.id.btn_Repost).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals("my.action.string", editor.getAction());
        // Clicking btnTopEnd must give the value TopRight under the key setTagpostion.
        assertEquals("TopRight", editor.getStringExtra("setTagpostion"));
        // The video is not prepared yet, so no watermark picture can be made: none is written.
        assertFalse(new File(activity.zoomedImagePath).exists());
    }
}
