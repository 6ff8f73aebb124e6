/*
 * Robolectric tests of LockActivity's PIN gate. A stored session is saved before each test, so
 * FlashA's routing depends only on the PIN settings. The PIN lives in the default
 * SharedPreferences under "password", with "isPin" as the switch. A boolean intent extra (fromSet,
 * fromDisable, fromReset, or none) selects the mode. Digits are entered by clicking the ten key
 * views, and results are read from the result code, the next started activity, and the preferences
 * afterwards.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileza.FrA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.data.AccountStore;
import app.data.AuthManager;
import app.data.AuthStorage;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // These are the same default preferences the activity reads, so values written here are
        // visible to it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // a stored session, as after LA
        new AuthStorage(context).saveCredentials("token", "1001", "alice", "Alice Rivers", null);
        new AccountStore(context).saveUser("alice", "{}");
    }

    private void setPin(String pin) {
        // commit() writes synchronously, so the PIN and flag are in place before the activity is
        // built.
        prefs.edit().putString("password", pin).putBoolean("isPin", true).commit();
    }

    private LockActivity start(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /**
     * A null mode adds no extra, which gives the plain unlock mode.
     */
    private LockActivity start(String mode) {
        Intent intent = new Intent(context, LockActivity.class);
        if (mode != null) intent.putExtra(mode, true);
        return start(intent);
    }

    private static void type(Activity activity, String pin) {
        int[] keys = {R.id.rl0, R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4, R.id.rl5, R.id.rl6, R.id.rl7, R.id.rl8, R.id.rl9};
        // Each digit character picks its key by offset from '0'; for example, '7' - '0' = 7
        // selects rl7. Only digit strings are valid, since any other character indexes outside the
        // array.
        for (char c : pin.toCharArray()) activity.findViewById(keys[c - '0']).performClick();
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // This consumes the queued intent. Null means nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** FlashA for the stored session: the intent of the screen it opens. */
    private Intent launch() {
        // FlashA is built with the stored session in place. Its first started intent shows where
        // it routes: LockActivity while a PIN is on, FrA once the PIN is off.
        FlashA flash = Robolectric.buildActivity(FlashA.class).setup().get();
        return shadowOf(flash).getNextStartedActivity();
    }

    @Test
    public void setPinThenUnlockFromLauncher() {
        LockActivity set = start("fromSet");
        type(set, "1234");
        // After four digits in set mode, the prompt changes to ask for a repeat. A matching second
        // entry stores the PIN and finishes with RESULT_OK.
        assertEquals("Repeat pin", ((TextView) set.findViewById(R.id.tvNumLimit)).getText().toString());
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(prefs.getBoolean("isPin", false));

        Intent gate = launch();
        assertEquals(LockActivity.class.getName(), gate.getComponent().getClassName());
        // The intent from FlashA carries no mode extra, so this instance runs in unlock mode.
        LockActivity lock = start(gate);
        type(lock, "1234");
        assertEquals(FrA.class.getName(), started(lock));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void wrongPinKeepsLock() {
        setPin("1234");
        LockActivity lock = start((String) null);
        type(lock, "4321");
        assertNull(started(lock));
        assertFalse(lock.isFinishing());
        // A wrong PIN starts nothing, keeps the activity open, and empties the dots row instead of
        // leaving four filled.
        assertEquals(0, ((LinearLayout) lock.findViewById(R.id.ll_dots)).getChildCount());
    }

    @Test
    public void fingerprintUnlocks() {
        setPin("1234");
        // Shadow.extract reaches Robolectric's fingerprint manager. Hardware and one enrolled
        // fingerprint are declared before the activity is built, so its startup check shows the
        // fingerprint icon.
        ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        LockActivity lock = start((String) null);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ivFinger).getVisibility());
        // This reports success to the authentication the activity started, which must open FrA
        // just as a correct PIN does.
        sensor.authenticationSucceeds();
        assertEquals(FrA.class.getName(), started(lock));
    }

    @Test
    public void disableRemovesGate() {
        setPin("1234");
        LockActivity lock = start("fromDisable");
        type(lock, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The default is true, so an absent key would also fail this check. Disabling must store
        // isPin as false.
        assertFalse(prefs.getBoolean("isPin", true));
        // With the gate off, FlashA's first start is FrA directly.
        assertEquals(FrA.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void resetAsksOldPinThenNewOne() {
        setPin("1234");
        LockActivity lock = start("fromReset");
        TextView prompt = (TextView) lock.findViewById(R.id.tvNumLimit);
        // Reset mode first asks for the current PIN. After it matches, the prompt changes, and the
        // new PIN is entered twice as in set mode.
        assertEquals(lock.getString(R.string.old_pass_please), prompt.getText().toString());
        type(lock, "1234");
        assertEquals("Enter new pin", prompt.getText().toString());
        type(lock, "5678");
        type(lock, "5678");
        // The password preference holds the PIN as the typed digits, and the new value has
        // replaced the old one.
        assertEquals("5678", prefs.getString("password", null));
    }

    @Test
    public void forgotLogsOutToSignIn() {
        setPin("1234");
        LockActivity lock = start((String) null);
        lock.findViewById(R.id.tvForget).performClick();
        // The latest dialog is the confirmation that the forget link opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm button posted. It must clear the session, the saved
        // accounts, and the PIN flag, then start LA.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new AuthManager(context).isLoggedIn());
        assertTrue(new AccountStore(context).listAccounts().isEmpty());
        assertFalse(prefs.getBoolean("isPin", true));
        assertEquals(LA.class.getName(), started(lock));
    }
}
