/*
 * Downloads batches of images and videos into a named folder under the public Pictures and Movies
 * directories and reports progress in a notification. Each start intent carries a "listSources"
 * list. onStartCommand counts it as queued, and IntentService then hands the intents one at a time
 * to onHandleIntent on a worker thread, which runs downloadAll. A Timer sets progressTick every
 * 500 ms so updateProgress redraws at most that often, and a broadcast receiver sets the shared
 * cancelled flag that the copy loop checks. When no batch remains queued it asks ForegroundService
 * to stop, and it does so again on destroy.
 */
package app.data;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.R;

public class DownloadIntentService extends IntentService {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    PendingIntent cancelIntent;
    Timer timer;

    /**
     * Replaced with a time-based id at the start of each batch, so each batch gets its own
     * notification; the receiver cancels whichever id is current.
     */
    int notificationId = 1;
    /**
     * Set by the Timer thread and read and cleared by the download worker thread, throttling
     * notification redraws.
     */
    boolean progressTick;
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            progressTick = true;
        }
    };
    /**
     * Set by stopReceiver and read by the copy loop on the worker thread. It is reset at the start
     * of each batch, so a cancel affects only the batch in progress.
     */
    boolean cancelled;
    /**
     * Incremented on each start command and decremented when a batch begins, so during a batch it
     * counts the batches still waiting. For example, three quick starts give 3, and the first
     * batch then sees 2.
     */
    private int queuedCount = 0;

    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action string is sent by the Cancel button of both this service's
            // notification and ForegroundService's.
            if (intent.getAction().equals("cybetor.viddownloader.foregroundservice.action.stopforeground")) {
                cancelled = true;
                notificationManager.cancel(notificationId);
            }
        }
    };

    private enum DownloadResult {
        FAILED, SUCCEEDED, CANCELLED
    }

    public DownloadIntentService() {
        super("");
    }

    /**
     * Takes a single array of {current item number, total items, percent}. Nothing is drawn unless
     * a tick has passed since the last redraw, so calls from the byte loop are cheap. Example: {2,
     * 5, 40} shows "Downloading 2/5" and "40% completed".
     */
    private void updateProgress(Integer[]... values) {
        int currentCount = values[0][0];
        int totalCount = values[0][1];
        int percentage = values[0][2];

        if(progressTick) {
            progressTick = false;
            notificationBuilder.setContentTitle("Downloading " + currentCount + "/" + totalCount);
            notificationBuilder.setContentText(percentage + "% completed");
            if(queuedCount > 0)
                notificationBuilder.setSubText(queuedCount + " tasks in queue");
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator keeps a sibling path such
     * as "/a/bc/file" from matching the base "/a/b".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public DownloadResult downloadAll(ArrayList<DownloadItem> downloadList){
        int totalCount = downloadList.size();
        // The first notification is posted without waiting for a tick, so "Connecting.." shows
        // before any progress.
        notificationBuilder.setContentTitle("Downloading " + 1 + "/" + totalCount);
        notificationBuilder.setContentText("Connecting..");
        if(queuedCount > 0)
            notificationBuilder.setSubText(queuedCount + " tasks in queue");
        // The builder is reused across batches, so old actions are cleared before Cancel is added
        // again; the completion state removes them.
        notificationBuilder.mActions.clear();
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.downloads_cancel, "Cancel", cancelIntent));
        notificationBuilder.setSmallIcon(R.drawable.notification_downloading);
        notificationManager.notify(notificationId, notificationBuilder.build());

        // If a folder cannot be created, opening the output file later throws, and the item ends
        // as a failed download.
        File imageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getString(R.string.dirname));
        if (!imageDirectory.exists())
            imageDirectory.mkdirs();
        File videoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + getString(R.string.dirname));
        if (!videoDirectory.exists())
            videoDirectory.mkdirs();

        int progress = 0;
        boolean failed = false;
        for(int position = 0; position < totalCount; position++) {
            DownloadItem item = downloadList.get(position);
            File outFile = null;

            try {
                String downloadUrl = item.url;
                // The query from "?ig_cache_key" onward is cut only from the URL used by the
                // stream download; the Picasso path still loads item.url. Example:
                // ".../a.jpg?ig_cache_key=x" becomes ".../a.jpg".
                if(downloadUrl.contains("?ig_cache_key")) {
                    int index = downloadUrl.indexOf("?ig_cache_key");
                    if(index != -1)
                        downloadUrl = downloadUrl.substring(0,index);
                }
                File dir = !item.isVideo ? imageDirectory : videoDirectory;
                File candidate = new File(dir + "/" + item.name);
                // A name that resolves outside its folder, such as "../x.jpg", is skipped without
                // marking the batch failed.
                if (!isInsideDirectory(dir, candidate))
                    continue;
                outFile = candidate;
                // A file that already exists counts as done, so running the same batch again does
                // not fetch it a second time.
                if (outFile.exists()) {
                    updateProgress(new Integer[]{position+1, totalCount, 100});
                    continue;
                }

                if(!item.isVideo) {
                    try {
                        updateProgress(new Integer[]{position+1, totalCount, 0});
                        // The OFFLINE policy makes Picasso load the bitmap only from its cache,
                        // and the image is re-encoded as JPEG at quality 100. A cache miss throws
                        // IOException and falls through to the network download below.
                        Bitmap bitmap = com.squareup.picasso.Picasso.with(getApplicationContext()).load(item.url)
                                .networkPolicy(com.squareup.picasso.NetworkPolicy.OFFLINE, new com.squareup.picasso.NetworkPolicy[0])
                                .get();
                        FileOutputStream imageOutput = new FileOutputStream(outFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutput);
                        imageOutput.close();
                        updateProgress(new Integer[]{position+1, totalCount, 100});
                        RepostUtils.registerMedia(getApplicationContext(), outFile, "image/*");
                        continue;
                    } catch (IOException e) {
                        // fall back to downloading from the URL
                    }
                }

                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(downloadUrl);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();

                    int fileLength = connection.getContentLength();
                    input = new BufferedInputStream(url.openStream(), 8192);
                    output = new FileOutputStream(outFile);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    updateProgress(new Integer[]{position+1, totalCount, progress});

                    while ((count = input.read(data)) != -1) {
                        if(cancelled)
                            break;
                        total += count;
                        // total is a long, so total * 100 cannot overflow for large files. For
                        // example, 524288 of 1048576 bytes gives 50. An unknown length of -1 keeps
                        // progress at 0.
                        progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                        updateProgress(new Integer[]{position+1, totalCount, progress});
                        output.write(data, 0, count);
                    }

                    // A cancel deletes the partial file and ends the whole batch at once;
                    // onHandleIntent then removes the notification.
                    if(cancelled) {
                        if(outFile != null && outFile.exists())
                            outFile.delete();
                        return DownloadResult.CANCELLED;
                    }

                    if(!item.isVideo)
                        RepostUtils.registerMedia(getApplicationContext(), outFile, "image/*");
                    else
                        RepostUtils.registerMedia(getApplicationContext(), outFile, "video/*");

                    output.flush();
                    output.close();
                    input.close();
                } catch (SocketTimeoutException ste) {
                    if(outFile != null && outFile.exists())
                        outFile.delete();
                    failed = true;
                } catch (IOException e) {
                    if(outFile != null && outFile.exists())
                        outFile.delete();
                    failed = true;
                } finally {
                    try {
                        if(output != null)
                            output.close();
                        if(input != null)
                            input.close();
                    } catch (IOException e) {}
                }
            } catch (Exception e) {
                // Any other exception, such as a null URL or a runtime error, deletes the partial
                // file, reports it to Firebase Crash and abandons the rest of the batch.
                if(outFile != null && outFile.exists())
                    outFile.delete();
                FirebaseCrash.report(e);
                return DownloadResult.FAILED;
            }
        }
        // One failed item is enough to skip the completion state, and onHandleIntent then removes
        // the progress notification.
        if(failed)
            return DownloadResult.FAILED;

        notificationBuilder.setContentTitle("Download Completed");
        // Completion reuses the batch's notification id and clears its actions. Auto-cancel with
        // the DownloadsAct content intent dismisses it when tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSubText("");
        notificationBuilder.setSmallIcon(R.drawable.notification_download_complete);
        notificationBuilder.setContentText("Click to view Downloads!");
        notificationBuilder.mActions.clear();
        notificationManager.notify(notificationId, notificationBuilder.build());
        return DownloadResult.SUCCEEDED;
    }

    @Override
    public void onCreate() {
        Intent notificationIntent = new Intent(this, DownloadsAct.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Intent intent = new Intent("cybetor.viddownloader.foregroundservice.action.stopforeground");
        cancelIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder
                .setContentTitle("Download")
                .setContentIntent(pendingIntent)
                .setContentText("Download starting")
                .setSmallIcon(R.drawable.notification_downloading)
                .addAction(new NotificationCompat.Action(R.drawable.downloads_cancel, "Cancel", cancelIntent));

        // The timer lives as long as the service instance and fires every 500 ms after an initial
        // 500 ms delay.
        if(timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(progressTask, 500,500);
        }
        IntentFilter intentFilter = new IntentFilter("cybetor.viddownloader.foregroundservice.action.stopforeground");
        // Registered here and unregistered in onDestroy, so the receiver spans the service's
        // lifetime rather than one batch.
        registerReceiver(stopReceiver, intentFilter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // ForegroundService is told to stop whenever this service is destroyed, regardless of the
        // queuedCount check in onHandleIntent.
        Intent intent = new Intent(getApplicationContext(), ForegroundService.class);
        intent.setAction("cybetor.viddownloader.foregroundservice.action.stopforeground");
        startService(intent);
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {}
        try {
            // Errors are ignored so that teardown still reaches super.onDestroy.
            progressTask.cancel();
            timer.cancel();
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        cancelled = false;
        // Decrementing first leaves queuedCount counting only the batches still waiting after this
        // one.
        queuedCount--;
        // Casting the millisecond clock to int keeps its low 32 bits; the value only needs to
        // differ between batches.
        notificationId = (int) System.currentTimeMillis(); //new notification id for each batch
        ArrayList<DownloadItem> downloadList = intent.getParcelableArrayListExtra("listSources");
        DownloadResult result =  downloadAll(downloadList);

        // ForegroundService is stopped once the last known batch finishes; a later start command
        // raises the count again.
        if(queuedCount < 1) {
            //stop the foreground service when no batches are queued
            Intent serviceIntent = new Intent(getApplicationContext(), ForegroundService.class);
            serviceIntent.setAction("cybetor.viddownloader.foregroundservice.action.stopforeground");
            startService(serviceIntent);
        }

        // Only a successful batch leaves its notification showing.
        if(result == DownloadResult.CANCELLED || result == DownloadResult.FAILED) {
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the count includes batches that
        // have not started.
        queuedCount++;
        return super.onStartCommand(intent, flags, startId);
    }
}
