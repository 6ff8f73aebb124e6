/*
 * Robolectric tests of Start_Activity's startup update check against the local server. Its reply
 * values are set per test with StubServer.setUpdateSetting before the activity starts. Depending
 * on those values, the activity shows an update dialog, shows a non-cancelable install dialog, or
 * shows no dialog while storing settings in the default preferences. The last test checks where
 * its two buttons lead.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belsatix.A.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Start_ActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    private Dialog updateDialog() {
        // The check's reply arrives asynchronously, so the dialog is waited for rather than read
        // right after setup.
        Robolectric.buildActivity(Start_Activity.class).setup();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionShowsUpdateDialog() {
        StubServer.setUpdateSetting("verCode", 7);
        Dialog dialog = updateDialog();
        // In the update dialog, the tvLogout view is the action button and tvTitle holds the
        // server's message.
        assertEquals("UPDATE", text(dialog, R.id.tvLogout));
        assertEquals("A new version is available with fixes.", text(dialog, R.id.tvTitle));
    }

    @Test
    public void doUpgradeShowsForcedInstallDialog() {
        StubServer.setUpdateSetting("doUpgrade", 1);
        StubServer.setUpdateSetting("dialogMessage", "Update now");
        Dialog dialog = updateDialog();
        assertEquals("INSTALL", text(dialog, R.id.tvLogout));
        // The forced dialog labels its second button Exit.
        assertEquals("Exit", text(dialog, R.id.tvCancel));
        // a message of 10 characters or less gives way to the built-in install message
        assertEquals(app.data.InstagramApi.instance.getInstallMessage(), text(dialog, R.id.tvTitle));
        // Because it is not cancelable, back presses and taps outside cannot dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void sameVersionShowsNoDialogButKeepsSettings() {
        StubServer.setUpdateSetting("showAdAfter", 3);
        StubServer.setUpdateSetting("instaUserId", "1001");
        Start_Activity activity = Robolectric.buildActivity(Start_Activity.class).setup().get();
        // Settings are stored when the reply arrives, so the test polls on showAdAfter. The
        // reply's instaUserId is stored under the key userId.
        TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt("showAdAfter", 0) == 3);
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(activity).getString("userId", null));
        // No dialog may appear with these settings.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buttonsOpenHelpAndLogin() {
        // The update setting is set before the activity starts, so its reply does not interfere
        // with the button clicks that follow.
        StubServer.setUpdateSetting("verCode", 0);
        Start_Activity activity = Robolectric.buildActivity(Start_Activity.class).setup().get();
        activity.findViewById(R.id.without_login).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_Login).performClick();
        assertEquals(LA.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
