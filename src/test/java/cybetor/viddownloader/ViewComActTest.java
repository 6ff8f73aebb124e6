/*
 * Checks ViewComAct's comments on post 2001 against what the server stores. open starts the
 * activity with imgId 2001 and waits for the expected number of comments. likeCount fetches the
 * first page of comments directly with the app's client and headers, so a test sees the server's
 * state and not the screen's. Because setUp resets the server, a comment posted in one test is
 * gone by the next.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.Comment;
import app.data.CommentsResponse;
import app.data.InstagramApi;
import okhttp3.Request;

/** Comments of alice's post 2001 (stubs/server/DATA.md: 3001..3006, page 1 = 3003..3006), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
public class ViewComActTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
    }

    /** Opens 2001's comments and waits until both pages (the screen asks for the next one itself) are in. */
    private ViewComAct open(final int expected) {
        final ViewComAct act = Robolectric.buildActivity(ViewComAct.class,
                new Intent(context, ViewComAct.class).putExtra("imgId", "2001")).setup().get();
        // Checking the size is not enough on its own: the list can hold a null entry while its
        // size already matches.
        TestSupport.waitFor(() -> act.comments.size() == expected && !act.comments.contains(null));
        return act;
    }

    /** The stand-in's like count of a comment on the first page of 2001's comments. */
    private static int likeCount(String pk) throws Exception {
        String body = MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(
                new Request.Builder().url(InstagramApi.instance.getMediaCommentsUrl("2001")).get().build())).execute().body().string();
        for (Comment c : new Gson().fromJson(body, CommentsResponse.class).getComments())
            if (c.getPk().equals(pk)) return c.getCommentLikeCount();
        throw new AssertionError("no comment " + pk);
    }

    @Test
    public void postedCommentAppearsOnTopAndStaysOnReload() {
        final ViewComAct act = open(6);
        assertEquals("Nice", act.comments.get(0).getText());
        // The list is drawn from the UI thread, so the posted comment must be added there too.
        final List<Thread> adders = new ArrayList<>();
        // Replacing the list with a subclass that records which thread calls add(int, Comment)
        // lets the test prove where the new comment is inserted. setItems points the adapter at
        // this same object, so the screen and the field stay one list.
        act.comments = new ArrayList<Comment>(act.comments) {
            @Override
            public void add(int index, Comment comment) {
                adders.add(Thread.currentThread());
                super.add(index, comment);
            }
        };
        act.adapter.setItems(act.comments);
        ((EditText) act.findViewById(R.id.et_Comment)).setText("Lovely light");
        act.findViewById(R.id.bt_Comment).performClick();
        TestSupport.waitFor(() -> act.comments.size() == 7);
        // Exactly one add, made from the test thread, which is the main looper's thread under
        // Robolectric.
        assertEquals(Collections.singletonList(Thread.currentThread()), adders);
        assertEquals("Lovely light", act.comments.get(0).getText());
        assertEquals("alice", act.comments.get(0).getUser().getUsername());

        act.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // After finish, the activity's result must report RESULT_OK and one comment added during
        // the visit.
        assertEquals(1, shadowOf(act).getResultIntent().getIntExtra("noOfCommentsAdded", 0));

        // A fresh activity loads again from the server, so seven comments with the new one first
        // show that the server kept it.
        final ViewComAct again = open(7);
        assertEquals("Lovely light", again.comments.get(0).getText());
    }

    @Test
    public void commentLikeChangesStandInCount() throws Exception {
        ViewComAct act = open(6);
        assertEquals("3006", act.comments.get(0).getPk());
        // This baseline is read from the server before the tap, so the wait below shows that the
        // tap itself changed the stored count.
        assertEquals(0, likeCount("3006"));
        // Row 0 holds 3006, as checked above; its cbLike view is clicked the way a user would tap
        // it.
        act.recyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.cbLike).performClick();
        TestSupport.waitFor(() -> {
            try {
                return likeCount("3006") == 1;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so network errors are rethrown
                // unchecked and fail the test.
                throw new IllegalStateException(e);
            }
        });
    }
}
