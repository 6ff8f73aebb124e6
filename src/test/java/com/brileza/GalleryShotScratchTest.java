package com.brileza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryShotScratchTest {
    @Test
    public void shot() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getString(R.string.dirname);
        File pics = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
        pics.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            b.eraseColor(colors[i]);
            FileOutputStream out = new FileOutputStream(new File(pics, "p" + i + ".png"));
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        Activity act = Robolectric.buildActivity(DownloadsAct.class).setup().get();
        TestSupport.waitFor(() -> PicturesFragment.pictures.size() == 4);
        final android.support.v7.widget.RecyclerView rv = act.findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> rv.getChildCount() > 0 && ((android.widget.ImageView) rv.getChildAt(0).findViewById(R.id.ivAlbumThumb)).getDrawable() != null);
        View root = act.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/g-gallery.png"));
        System.out.println("SHOT " + root.getWidth() + "x" + root.getHeight() + " dialogs=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
