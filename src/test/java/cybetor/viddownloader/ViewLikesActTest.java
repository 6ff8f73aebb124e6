/*
 * Opens ViewLikesAct in its two modes, a user's followers (fromFollowers together with userId) or
 * a post's likers (imgId), and checks the user names the rows show, in order. shownNames makes the
 * activity visible so the RecyclerView lays out its rows, waits until that many child views exist,
 * and reads each row's user TextView. It counts laid-out children, not adapter items, so rows that
 * do not fit on screen would never be counted; this is why the screen height is raised.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** People lists (followers, likers) as shown, against the stand-in's data (stubs/server/DATA.md), signed in as alice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // room for every row
public class ViewLikesActTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
    }

    /** Opens the list and returns the user names of the rows on screen once there are that many. */
    private List<String> shownNames(Intent intent, final int expected) {
        // visible() attaches the window; without it the list is not laid out and has no children
        // to count.
        ViewLikesAct act = Robolectric.buildActivity(ViewLikesAct.class, intent).setup().visible().get();
        final RecyclerView list = (RecyclerView) act.findViewById(R.id.recycleView);
        TestSupport.waitFor(() -> list.getChildCount() == expected);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.user)).getText().toString());
        return names;
    }

    @Test
    public void followersListMatchesStandIn() {
        Intent intent = new Intent(context, ViewLikesAct.class).putExtra("fromFollowers", true).putExtra("userId", "1001");
        assertEquals(Arrays.asList("bob", "dave", "erin", "frank", "gina"), shownNames(intent, 5));
    }

    @Test
    public void likersListMatchesStandIn() {
        Intent intent = new Intent(context, ViewLikesAct.class).putExtra("imgId", "2001");
        assertEquals(Arrays.asList("bob", "dave", "erin"), shownNames(intent, 3));
    }
}
