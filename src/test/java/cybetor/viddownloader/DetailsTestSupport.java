/*
 * Shared helpers for the detail-screen tests. They build the MediaItem a feed would pass on and
 * replace Picasso's process-wide instance with one whose offline loads fail. They also click
 * views, drive the Download dialog until its finished view shows, and compare a saved file with
 * what the server returns for the same URL. emptyImageCache must run before an activity asks
 * Picasso for images. post() and saved() must agree on fileName, because tests find the saved file
 * by the name post() wrote.
 */
package cybetor.viddownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import app.data.MediaItem;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Posts of the stand-in's data (stubs/server/DATA.md) as the feeds hand them to the detail screens, and the
 * checks on what a download saved.
 */
final class DetailsTestSupport {
    private DetailsTestSupport() {
    }

    /**
     * The JVM's URL connection ignores "only-if-cached", so Picasso's OFFLINE loads would go to the
     * network; this Picasso answers them as a device with an empty image cache does.
     */
    static void emptyImageCache(Context context) throws Exception {
        // Only the Downloader is custom; everything else comes from the Builder's defaults for
        // this context.
        Picasso picasso = new Picasso.Builder(context).downloader(new Downloader() {
            @Override
            public Response load(Uri uri, int networkPolicy) throws IOException {
                // An OFFLINE-only request fails the way a cache miss would. Every other load is
                // read straight from the URL, with the response's cached flag false.
                if (NetworkPolicy.isOfflineOnly(networkPolicy))
                    throw new IOException("not cached");
                return new Response(new URL(uri.toString()).openStream(), false);
            }

            @Override
            public void shutdown() {
            }
        }).build();
        // Picasso keeps its default instance in a private static field. Writing it through
        // reflection makes later lookups return this instance until something writes the field
        // again, as the image-cache test does with null.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, picasso);
    }

    static String base(Context context) {
        return context.getString(R.string.api_base_url);
    }

    /** A feed's post: big picture first, thumbnail last, video (or null), named user___code___.ext. */
    static MediaItem post(Context context, String id, String code, String video, int mediaType) {
        // URLs follow base + img/<id>/<id>_<size>.png. For example, id 2011 gives
        // .../img/2011/2011_1080.png for the picture and .../img/2011/2011_150.png for the
        // thumbnail.
        MediaItem item = new MediaItem(base(context) + "img/" + id + "/" + id + "_1080.png", base(context) + "img/" + id + "/" + id + "_150.png", video);
        item.mediaType = mediaType;
        // The name keeps an empty part between the last separator and the extension. Code
        // BobPhoto1 with mediaType 0 gives bob___BobPhoto1___.jpg, which is the exact name the
        // tests later pass to saved().
        item.fileName = "bob___" + code + "___" + (mediaType == 1 ? ".mp4" : ".jpg");
        item.username = "bob";
        item.caption = "caption of " + code;
        item.likeCount = "1";
        item.commentCount = "1";
        item.mediaId = id;
        return item;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks Download and waits for the dialog's "finished" part. */
    static void downloadAndWait(Activity activity) {
        click(activity, R.id.btnDownload);
        // The dialog is read right after the click, so it is the one the Download button opened.
        // The wait ends only once its finished view is visible.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> dialog.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
    }

    static File saved(Context context, String directory, String fileName) {
        // The path is the public directory of the given type, then the app's dirname resource,
        // then the file name. For example, DIRECTORY_MOVIES gives
        // Movies/<dirname>/bob___BobVideo1___.mp4 under external storage.
        return new File(Environment.getExternalStoragePublicDirectory(directory) + "/" + context.getString(R.string.dirname) + "/" + fileName);
    }

    /** The file holds exactly the bytes the stand-in serves at url. */
    static void assertServed(File file, String url) throws Exception {
        // Existence is checked first, so a missing file fails with its path rather than with an
        // exception from readAllBytes.
        assertTrue(file + " missing", file.exists());
        // The reference bytes are fetched with a new OkHttpClient, apart from the app's client and
        // from Picasso. Any change the app made to the bytes therefore shows up as an array
        // mismatch.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }
}
