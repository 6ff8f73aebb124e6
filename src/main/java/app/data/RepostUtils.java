/*
 * Static helpers shared across screens: unit conversion, compact number formatting, registering
 * saved files with the media store, creating save folders, opening a store page and handing a file
 * to Instagram through a share intent. repostWithCaption puts a caption on the clipboard before
 * sharing, so it can be pasted in the target app. The public static fields hold app-wide state
 * that any caller may read or overwrite.
 */
package app.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.belsatix.model.PostItem;

import java.io.File;
import java.util.List;

import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.R;

public class RepostUtils {

    /**
     * Nothing in this class assigns these fields, so they stay null, false or 0 until other code
     * sets them.
     */
    public static Typeface typeface;
    public static List<Story> stories;
    public static MediaItem selectedItem;
    public static boolean isFirstRun;
    public static int screenWidth;
    public static int screenHeight;

    public static float dpToPixels(float dp, Context context) {
        // Scales by the density relative to the 160 dpi baseline; for example, 8 dp on a 480 dpi
        // screen gives 8 * 3 = 24 px.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // Abbreviates a count with k/m/b/t suffixes, recursing for larger magnitudes.
    public static String formatCount(double count, int index) {
        String text;

        // Below 1000 the fraction is truncated and index is ignored, so 999.7 gives "999".
        if (count < 1000) {
            text = "" + new Double(count).intValue();

        } else {
            long val = (long) count;
            char[] suffixes = new char[]{'k', 'm', 'b', 't'};

            // Keeps one decimal of the current unit by integer-dividing by 100 and then dividing
            // by 10.0: 1234 gives 12, then 1.2. Further digits are truncated, not rounded.
            long hundreds = val / 100;
            double scaled = hundreds / 10.0;
            boolean wholeNumber = scaled * 10 % 10 == 0;
            if (scaled < 1000) {
                boolean dropDecimal = false;
                // A decimal is kept only for non-whole values under 10: 1.2 stays "1.2k", 15.3
                // becomes "15k" and 3.0 becomes "3k". The (int) cast binds before "* 10 / 10", so
                // the dropped form is the truncated integer.
                if ((scaled > 99.9 || wholeNumber) || (!wholeNumber && scaled > 9.99)) {
                    dropDecimal = true;
                }
                text = "" + (dropDecimal ? (Object) ((int) scaled * 10 / 10) : (Object) scaled);
                text += suffixes[index];

            } else {
                // A value of 1000 or more in the current unit moves to the next suffix. For
                // example, 2,500,000 at index 0 gives scaled 2500, and the call with 2500 at index
                // 1 yields "2.5m". Callers start at index 0, and the suffix array covers indexes
                // up to 3.
                text = formatCount(scaled, index + 1);
            }
        }
        return text;
    }

    public static void registerMedia(Context context, File file, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (type.equals("video/*")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.TITLE, "Repost");
                values.put(MediaStore.Video.Media.DISPLAY_NAME, "Repost");
                values.put(MediaStore.Video.Media.DESCRIPTION, "Repost");
                // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, hence the division
                // on the first only.
                values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

                context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else if (type.equals("image/*")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.Images.Media.TITLE, "Repost");
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "Repost");
                values.put(MediaStore.Images.Media.DESCRIPTION, "Repost");
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());

                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    public static void createSaveFolders(Context context) {
        // Creates folders named by the dirname string resource under the public Pictures and
        // Movies directories; the results of mkdirs are not checked.
        File photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + context.getString(R.string.dirname));
        if (!photoFile.exists()) {
            photoFile.mkdirs();
        }
        File videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + context.getString(R.string.dirname));
        if (!videoFile.exists()) {
            videoFile.mkdirs();
        }

        verifyInstallation(context);
    }

    public static void verifyInstallation(Context context) {
        String fileDirs = context.getFilesDir().getAbsolutePath();
        // Tests whether the app's private files path contains a fixed string, built by removing
        // every 'c' from the literal. If it does not, the first entry of the application's
        // packageNames is dropped, so each failing call removes another entry.
        if (!fileDirs.contains("cvcicdcscacvcec.ccvcicdcdcocwcnclcocacdcecrc".replace("c", ""))) {
            MyApplication.getInstance().packageNames.remove(0);
        }
    }

    public static void openStoreListing(Activity context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToStore = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store page out of the back stack and open it in its own task.
        goToStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToStore);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void unregisterMedia(Context context, File file, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (type.equals("video/*")) {
                context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "= ?",
                        new String[]{file.getAbsolutePath()});
            } else {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "= ?",
                        new String[]{file.getAbsolutePath()});
            }
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file)));
        }
    }

    public static void repostWithCaption(final Activity activity, final String filePath, PostItem postItem, SharedPreferences sharedPref) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The caption is a fixed repost credit naming the post's user, then a separator line, then
        // the post's caption. It is copied before any sharing, so it is on the clipboard whether
        // or not the dialog is accepted.
        String caption = "#Repost from @" + postItem.getUsername() + " by @demo_account";
        caption += "\n•••\n";
        caption += postItem.getCaption();
        clipboard.setText(caption);

        // The preference defaults to true, so the dialog appears until the key is stored as false.
        // After that the file is shared at once, always as an image.
        if (sharedPref.getBoolean("ShowCaptionDialog", true)) {
            DialogHelper.showCaptionRepostDialog(activity, new DialogHelper.OnAcceptListener() {
                @Override
                public void onAccept() {
                    RepostUtils.shareToInstagram(activity, "image/*", filePath);
                }
            });
        } else {
            RepostUtils.shareToInstagram(activity, "image/*", filePath);
        }
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // Before API 17 isDestroyed is unavailable, so isFinishing serves as the nearest check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        } else {
            return activity.isFinishing();
        }
    }

    public static void shareToInstagram(Context context, String type, String filePath) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(type);
            Uri media = Uri.fromFile(new File(filePath));
            // Pinning the Instagram package means no chooser appears; if that app is missing,
            // startActivity throws and the toast below is shown.
            share.setPackage("com.instagram.android");
            share.putExtra(Intent.EXTRA_STREAM, media);
            context.startActivity(share);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, "Instagram is not installed on your phone to perform repost",
                    Toast.LENGTH_LONG).show();
        }
    }

    public static String extractId(String url) {
        // Returns everything after the last "?id=", so ".../details?id=com.x.y" gives "com.x.y".
        // With no "?id=", lastIndexOf is -1, the start becomes 3, and the first three characters
        // are dropped.
        return url.substring(url.lastIndexOf("?id=") + "?id=".length(), url.length());
    }
}
