/*
 * Runs the app the way the launcher would: it builds the manifest's launch activity and then each
 * activity it starts, until one starts nothing. It gives background work about three seconds,
 * renders the last activity's decor view into target/screen.png with native graphics, and prints
 * every visible non-empty text. Setting the launch.signIn system property to true stores a session
 * first.
 */
package cybetor.viddownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would (README): the stand-in server, then the manifest's launcher
 * activity and each screen it opens; saves a picture of the last screen to target/screen.png and
 * prints the texts on it. With -Dlaunch.signIn=true a stored session is made first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a system property and gives false when it is absent.
        if (Boolean.getBoolean("launch.signIn")) {
            TestSupport.signIn(context);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // Each activity is built with the intent that started it, so its extras arrive; the loop
        // stops at the first activity that starts no other, and that one is rendered.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Calls waitFor with a condition that is already true every 100 ms for three seconds,
        // giving queued work repeated chances to run before the screen is drawn.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            TestSupport.waitFor(() -> true);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The quality argument 100 has no effect
        // on PNG, and the path is relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " (picture: target/screen.png)");
        printTexts(root);
    }

    /**
     * Walks the view tree depth first. An invisible or gone view is skipped along with all its
     * children, and any TextView subclass, buttons included, prints its text indented.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
