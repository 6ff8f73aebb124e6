/*
 * Gives every Robolectric test the same starting point and a way to wait on background work.
 * startServer brings up StubServer and reloads its data. signIn posts the login form through the
 * app's own OkHttp client and stores the returned session in AuthStorage and AccountStore, so it
 * needs the server to be running first. waitFor alternates between running the main looper and
 * short real sleeps until a condition holds, which is how tests see results that background calls
 * post back to the UI thread. acceptMediaInserts swaps in a media provider for tests that save
 * files.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.AccountStore;
import app.data.AuthStorage;
import app.data.InstagramApi;
import app.data.LoginResponse;
import app.data.LoggedInUser;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * Shared test helpers: the stand-in server (started once per JVM), a signed-in start, and waiting
 * on the main looper for answers that arrive on OkHttp threads. Accounts and data: stubs/server/data.json.
 */
public final class TestSupport {
    public static final String USERNAME = "alice";
    public static final String PASSWORD = "alice123";

    private TestSupport() {
    }

    /** Starts the server (once per JVM) and reloads its data, so each test starts from data.json. */
    public static void startServer() {
        try {
            StubServer.start();
            // reset runs on every call, so changes left by an earlier test, such as a posted
            // comment or a like, are undone before the next test starts.
            StubServer.reset();
        } catch (IOException e) {
            // Wrapped as unchecked so that callers need not declare IOException.
            throw new IllegalStateException(e);
        }
        // Only the house-ad feed (AppListTask) asks whether a network is up: with none it stays off
        // its outside host, while the app still reaches the stand-in on 127.0.0.1.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With null set, getActiveNetworkInfo returns null everywhere in the app for the rest of
        // the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Signs in as the main user through the sign-in service and stores the session as LA does. */
    public static void signIn(Context context) throws Exception {
        StubServer.start();
        // execute runs synchronously on the test thread, so the session is stored before signIn
        // returns and before any activity is built.
        Response response = MyApplication.getInstance().getHttpClient().newCall(new Request.Builder()
                .url(InstagramApi.instance.getLoginUrl())
                .post(new FormBody.Builder().add("username", USERNAME).add("password", PASSWORD).build())
                .build()).execute();
        // The body is read into a string once, because an OkHttp response body can be consumed
        // only once. It is then parsed twice: JSONObject reads session_token and the raw
        // logged_in_user object, and Gson reads the typed user.
        String body = response.body().string();
        JSONObject json = new JSONObject(body);
        LoggedInUser user = new Gson().fromJson(body, LoginResponse.class).getLoggedInUser();
        new AuthStorage(context).saveCredentials(json.getString("session_token"), user.getUserId(),
                user.getUsername(), user.getFullName(), user.getProfilePicUrl());
        // The raw logged_in_user JSON, not the Gson object, is saved under the username.
        new AccountStore(context).saveUser(user.getUsername(), json.getJSONObject("logged_in_user").toString());
    }

    /**
     * Runs the main looper, moving its clock 50 ms a round (Picasso's batches, postDelayed retries),
     * until the condition holds (at most about 30 s); fails otherwise.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the looper's clock, so the simulated time that
        // idleFor adds does not use up the 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idleFor runs every task that falls due within the next 50 ms of looper time, so
            // postDelayed work fires without any real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition met in the last
            // round still passes.
            assertTrue("condition not met within 30 s", System.currentTimeMillis() < end);
            try {
                // This real sleep gives OkHttp threads time to finish and post their results
                // before the next looper round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Robolectric's media provider refuses the `_data` column that the app writes when it registers
     * a saved file: this one accepts every insert and returns its uri.
     */
    public static void acceptMediaInserts() {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // query returns null, so code that reads media back gets no cursor. Only insert does
            // anything: it echoes back the uri it was given.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }
}
