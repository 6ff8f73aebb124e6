/*
 * A single Robolectric test checks that a video post opened in MovieDetailsAct downloads through
 * the Download dialog into the public Movies directory. The saved file must match, byte for byte,
 * what the local server returns for the video URL. The post reaches the activity through the
 * static RepostUtils.selectedItem, so it is set before the activity is built.
 */
package cybetor.viddownloader;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.RepostUtils;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailsActTest {

    @Test
    public void downloadsVideo() throws Exception {
        TestSupport.startServer();
        TestSupport.acceptMediaInserts();
        Context context = RuntimeEnvironment.getApplication();
        String video = DetailsTestSupport.base(context) + "vid/2012.mp4";
        RepostUtils.selectedItem = DetailsTestSupport.post(context, "2012", "BobVideo1", video, 1);
        DetailsTestSupport.downloadAndWait(Robolectric.buildActivity(MovieDetailsAct.class).setup().get());
        DetailsTestSupport.assertServed(DetailsTestSupport.saved(context, Environment.DIRECTORY_MOVIES, "bob___BobVideo1___.mp4"), video);
    }
}
