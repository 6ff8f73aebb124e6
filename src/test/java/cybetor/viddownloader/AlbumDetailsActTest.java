/*
 * Builds a three-slide album by hand, with slide 2 a video, hands it to AlbumDetailsAct through
 * the static RepostUtils.selectedItem, and downloads it. Each saved file, pictures under Pictures
 * and the video under Movies, is then compared with what the server serves at the URL it should
 * have come from.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.DownloadSource;
import app.data.MediaItem;
import app.data.RepostUtils;

@RunWith(RobolectricTestRunner.class)
public class AlbumDetailsActTest {

    @Test
    public void downloadsEverySlide() throws Exception {
        TestSupport.startServer();
        TestSupport.acceptMediaInserts();
        DetailsTestSupport.emptyImageCache(RuntimeEnvironment.getApplication());
        Context context = RuntimeEnvironment.getApplication();
        String base = DetailsTestSupport.base(context);
        // AlcAlbum1: slides 1 and 3 are pictures, slide 2 a video (stubs/server/DATA.md)
        MediaItem album = DetailsTestSupport.post(context, "2003", "AlcAlbum1", null, 8);
        album.isAlbum = true;
        album.carouselMedia = new ArrayList<>();
        // For i = 2 the slide is "2003-2": full image base + "img/2003-2/2003-2_1080.png",
        // thumbnail at _150, boolean argument true, and file name alice_AlcAlbum1_2.mp4; the other
        // slides get false and .jpg.
        for (int i = 1; i <= 3; i++) {
            String slide = "2003-" + i;
            DownloadSource source = new DownloadSource(base + "img/" + slide + "/" + slide + "_1080.png", base + "img/" + slide + "/" + slide + "_150.png", i == 2,
                    "alice_AlcAlbum1_" + i + (i == 2 ? ".mp4" : ".jpg"));
            // Only the video slide gets a videoUrl; its saved .mp4 must match vid/2003-2.mp4, not
            // the PNG frame.
            if (i == 2)
                source.videoUrl = base + "vid/" + slide + ".mp4";
            album.carouselMedia.add(source);
        }
        // Set before the activity is built; the page count of 3 then shows the activity took every
        // slide from it.
        RepostUtils.selectedItem = album;
        AlbumDetailsAct activity = Robolectric.buildActivity(AlbumDetailsAct.class).setup().get();
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        DetailsTestSupport.downloadAndWait(activity);

        DetailsTestSupport.assertServed(DetailsTestSupport.saved(context, Environment.DIRECTORY_PICTURES, "alice_AlcAlbum1_1.jpg"), base + "img/2003-1/2003-1_1080.png");
        DetailsTestSupport.assertServed(DetailsTestSupport.saved(context, Environment.DIRECTORY_MOVIES, "alice_AlcAlbum1_2.mp4"), base + "vid/2003-2.mp4");
        DetailsTestSupport.assertServed(DetailsTestSupport.saved(context, Environment.DIRECTORY_PICTURES, "alice_AlcAlbum1_3.jpg"), base + "img/2003-3/2003-3_1080.png");
    }
}
