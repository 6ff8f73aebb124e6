/*
 * Robolectric tests of ProfileDetailAct, signed in through TestSupport, checking the follow button
 * against what the local server reports. friendship() asks the server directly with the app's own
 * client and headers, so each visible change can be matched with server state. waitFor polls
 * because the app's requests finish on other threads. Two tests replace MyApplication's private
 * httpClient with a copy plus an interceptor, either failing every request or answering chosen
 * paths with HTML, to reach the failure and retry paths.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import app.data.InstagramApi;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import stubserver.StubServer;

/** Another user's profile: follow state against the stand-in's data (stubs/server/DATA.md), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
    }

    private ProfileDetailAct open(String userId) {
        // The screen is opened with a userId extra. The last test instead passes a username extra,
        // which makes the screen look the user up first.
        Intent intent = new Intent(context, ProfileDetailAct.class).putExtra("userId", userId);
        return Robolectric.buildActivity(ProfileDetailAct.class, intent).setup().get();
    }

    /** The stand-in's friendship of alice with the user. */
    private static JSONObject friendship(String userId) {
        try {
            // This uses the same client field the failure tests replace. Once an offline
            // interceptor is installed, this helper fails too, which is why that test checks the
            // server before swapping the client.
            return new JSONObject(MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(
                    new Request.Builder().url(InstagramApi.instance.getFriendshipStatusUrl(userId)).get().build())).execute().body().string());
        } catch (Exception e) {
            // Checked failures are wrapped so the helper can be called inside waitFor's lambda.
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the friendship answer has been shown on a private profile that alice doesn't follow. */
    private static void waitPrivateNotice(ProfileDetailAct act) {
        final TextView loading = (TextView) act.findViewById(R.id.tvLoading);
        // Loading text that starts with Private Profile shows the friendship reply has arrived and
        // been rendered.
        TestSupport.waitFor(() -> loading.getText().toString().startsWith("Private Profile"));
    }

    private static void confirmDialog() {
        // Clicks the confirming button of the latest dialog, whose view id is tvLogout.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLogout).performClick();
    }

    @Test
    public void unfollowThenFollowPublicAccount() {
        final ProfileDetailAct act = open("1002");
        final Button follow = (Button) act.findViewById(R.id.btnFollow);
        // The test first waits for the initial friendship reply; this account must start out
        // followed.
        TestSupport.waitFor(() -> follow.getText().toString().equals("Following"));

        follow.performClick();
        confirmDialog();
        // The label changes right after confirming, before the server answers. The next line waits
        // for the server to agree.
        assertEquals("Follow", follow.getText().toString());
        TestSupport.waitFor(() -> !friendship("1002").optBoolean("following"));

        follow.performClick();
        assertEquals("Following", follow.getText().toString());
        TestSupport.waitFor(() -> friendship("1002").optBoolean("following"));
    }

    @Test
    public void privateAccountPostsShowOnlyOnceFollowed() {
        final ProfileDetailAct act = open("1003");
        Button follow = (Button) act.findViewById(R.id.btnFollow);
        waitPrivateNotice(act);
        assertEquals("Follow", follow.getText().toString());
        // Nothing is loaded for a private account that is not followed.
        assertEquals(0, act.posts.size());

        follow.performClick();
        // Following a private account creates a pending request, shown as Requested, and the
        // server must record an outgoing request.
        assertEquals("Requested", follow.getText().toString());
        TestSupport.waitFor(() -> friendship("1003").optBoolean("outgoing_request"));

        // The pending request is accepted on the server side. A new screen is opened because the
        // first one has already rendered the old state; the new one must load three posts.
        StubServer.acceptRequest("1001", "1003");
        final ProfileDetailAct again = open("1003");
        TestSupport.waitFor(() -> again.posts.size() == 3);
        assertEquals("Following", ((Button) again.findViewById(R.id.btnFollow)).getText().toString());
    }

    @Test
    public void failedCancelOfRequestKeepsRequested() throws Exception {
        final ProfileDetailAct act = open("1003");
        final Button follow = (Button) act.findViewById(R.id.btnFollow);
        waitPrivateNotice(act);
        follow.performClick();
        TestSupport.waitFor(() -> friendship("1003").optBoolean("outgoing_request"));
        // The app goes offline: every request of its client fails.
        Field field = MyApplication.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(MyApplication.getInstance());
        // newBuilder keeps the client's existing settings and adds an interceptor that throws
        // before any request is sent.
        field.set(MyApplication.getInstance(), client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());

        follow.performClick();
        confirmDialog();
        final TextView loading = (TextView) act.findViewById(R.id.tvLoading);
        TestSupport.waitFor(() -> loading.getText().toString().equals("Failed to cancel request!"));
        // The failed cancel shows its message in tvLoading and leaves the button at Requested.
        assertEquals("Requested", follow.getText().toString());
    }

    @Test
    public void unreadableRepliesAreTriedFourTimesThenGivenUp() throws Exception {
        // The user search and the feed answer with a body that is not JSON.
        final AtomicInteger lookupCalls = new AtomicInteger(), feedCalls = new AtomicInteger();
        Field field = MyApplication.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(MyApplication.getInstance());
        // Only search and feed paths get the 200 HTML reply. Every other request goes on to the
        // server unchanged.
        field.set(MyApplication.getInstance(), client.newBuilder().addInterceptor(chain -> {
            String path = chain.request().url().encodedPath();
            if (path.startsWith("/api/users/search/")) lookupCalls.incrementAndGet();
            else if (path.startsWith("/api/feed/user/")) feedCalls.incrementAndGet();
            else return chain.proceed(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("text/html"), "<html>busy</html>")).build();
        }).build());

        final ProfileDetailAct byName = Robolectric.buildActivity(ProfileDetailAct.class,
                new Intent(context, ProfileDetailAct.class).putExtra("username", "bob")).setup().get();
        // The lookup never yields a user, so the activity finishes. Four search calls means one
        // first try plus three repeats before giving up.
        TestSupport.waitFor(byName::isFinishing);
        assertEquals(4, lookupCalls.get());

        open("1002");
        // String.valueOf turns a missing toast into "null", so the check cannot throw while no
        // toast has been shown yet.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No feed data retrieved"));
        // The feed is likewise requested four times before the screen shows the toast.
        assertEquals(4, feedCalls.get());
    }
}
