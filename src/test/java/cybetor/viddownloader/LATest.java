/*
 * Robolectric tests of LA against the local test server. They cover entering credentials and
 * tapping login, the help link into ExpandActivity's expandable question list, and the path from a
 * session the server refuses back to LA with the username filled in. Outcomes are read from queued
 * activity intents, toasts, and the AuthManager and AccountStore state on the application context.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.brileza.FrA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.data.AccountStore;
import app.data.AuthManager;
import app.data.AuthStorage;

@RunWith(RobolectricTestRunner.class)
public class LATest {
    private Context context;

    @Before
    public void setUp() {
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The activity is built through setup(), so it is resumed before the fields are filled. It
     * returns right after the click without waiting; each test waits for the result it expects.
     */
    private LA signIn(Intent intent, String username, String password) {
        LA la = Robolectric.buildActivity(LA.class, intent).setup().get();
        ((EditText) la.findViewById(R.id.etUsername)).setText(username);
        ((EditText) la.findViewById(R.id.etPassword)).setText(password);
        la.findViewById(R.id.btnLogin).performClick();
        return la;
    }

    @Test
    public void goodPasswordOpensMainScreen() {
        LA la = signIn(null, "alice", "alice123");
        // The login reply arrives off the main thread, so the test polls until an activity start
        // is queued. peek leaves the intent in place for the next line to consume.
        TestSupport.waitFor(() -> shadowOf(la).peekNextStartedActivity() != null);
        assertEquals(FrA.class.getName(), shadowOf(la).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new AuthManager(context).isLoggedIn());
        // After a successful login, the saved account list must hold the entered name as its first
        // entry.
        assertEquals("alice", new AccountStore(context).listAccounts().get(0));
    }

    @Test
    public void wrongPasswordShowsServiceMessage() {
        LA la = signIn(null, "alice", "wrong");
        // The toast carries the server's own rejection text, so it can only appear after the
        // asynchronous request completes.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The password you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(la).getNextStartedActivity());
        assertFalse(new AuthManager(context).isLoggedIn());
    }

    @Test
    public void emptyFieldsAreRefused() {
        LA la = signIn(null, "alice", "");
        // There is no wait here. A blank password must be refused at the click itself, before any
        // request is made.
        assertEquals("Please fill in username and password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(la).getNextStartedActivity());
    }

    @Test
    public void helpLinkOpensFaqWhoseQuestionsExpand() {
        LA la = Robolectric.buildActivity(LA.class).setup().get();
        la.findViewById(R.id.tvHelp).performClick();
        Intent help = shadowOf(la).getNextStartedActivity();
        assertEquals(ExpandActivity.class.getName(), help.getComponent().getClassName());
        ExpandActivity faq = Robolectric.buildActivity(ExpandActivity.class, help).setup().get();
        RecyclerView list = (RecyclerView) faq.findViewById(R.id.recycler_view);
        // The list starts with five rows. Clicking the first row inserts one answer row, giving
        // six, and a second click removes it, giving five again.
        assertEquals(5, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Idling the main looper applies the adapter change posted by the click before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getAdapter().getItemCount());
        // Measuring and laying out on a 1080 by 1920 area makes the RecyclerView bind the inserted
        // row as child 1, right below the clicked question.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith("You can find your username"));
        list.getChildAt(0).performClick();
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void refusedSessionLeadsToSignInWithName() {
        // A stored session whose token the server refuses. FrA's startup request then fails and
        // shows a fragment under the tag "dialog".
        new AuthStorage(context).saveCredentials("expired", "1001", "alice", "Alice Rivers", null);
        new AccountStore(context).saveUser("alice", "{}");
        FrA main = Robolectric.buildActivity(FrA.class).setup().get();
        // The refusal comes from a network reply, so the test polls for the fragment instead of
        // checking once.
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment expired = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) expired.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so the logout and the next activity
        // start are in place before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new AuthManager(context).isLoggedIn());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LA.class.getName(), login.getComponent().getClassName());
        LA la = Robolectric.buildActivity(LA.class, login).setup().get();
        // The intent FrA started carries the username, so the new LA opens with that field already
        // filled in.
        assertEquals("alice", ((EditText) la.findViewById(R.id.etUsername)).getText().toString());
    }
}
