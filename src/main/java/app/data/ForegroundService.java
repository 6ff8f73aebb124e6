/*
 * Keeps a minimum-priority ongoing notification in the foreground while downloads run and routes
 * work by intent action. A "startforeground" action forwards the "listSources" list to
 * DownloadIntentService. A "stopforeground" action, sent by DownloadIntentService when its queue
 * empties or it is destroyed, removes the notification and stops this service. The static
 * isRunning flag follows those two actions for other code to read.
 */
package app.data;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import cybetor.viddownloader.FlashA;
import cybetor.viddownloader.R;

public class ForegroundService extends Service {

    public static boolean isRunning = false;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate, but the foreground notification is always posted with id 101.
     */
    int notificationId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showForegroundNotification(){
        Intent notificationIntent = new Intent(this, FlashA.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The cancel broadcast reaches DownloadIntentService, which stops this service when it ends.
        Intent cancelIntent = new Intent("cybetor.viddownloader.foregroundservice.action.stopforeground");
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent)
                .addAction(new NotificationCompat.Action(R.drawable.downloads_cancel, "Cancel", cancelPendingIntent));
        Notification notification = notificationBuilder.build();

        // Called from onCreate, so the service is in the foreground before its first command is
        // handled.
        startForeground(101, notification);
    }

    private void startDownload(Intent intent) {
        Intent serviceIntent = new Intent(getApplicationContext(), DownloadIntentService.class);
        ArrayList<DownloadItem> downloadList = intent.getParcelableArrayListExtra("listSources");
        serviceIntent.putExtra("listSources", downloadList);
        // The list is copied into a new explicit intent; DownloadIntentService queues it behind
        // any batch already running.
        startService(serviceIntent);
    }

    @Override
    public void onCreate() {
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.setContentTitle("Download")
                .setContentText("Download in progress")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        notificationId = (int) System.currentTimeMillis();

        showForegroundNotification();
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry one of the three actions, because getAction is compared
        // without a null check.
        if (intent.getAction().equals("cybetor.viddownloader.foregroundservice.action.startforeground")) {
            isRunning = true;
            startDownload(intent);
        } else if (intent.getAction().equals("cybetor.viddownloader.foregroundservice.action.stopforeground")) {
            isRunning = false;
            stopForeground(true);
            stopSelf();
        } else if (intent.getAction().equals("cybetor.viddownloader.foregroundservice.action.addlistaction")) {

        }
        // If the system kills the service, it restarts it with the pending start intents, which
        // for a start action forwards the same list again.
        return START_REDELIVER_INTENT;
    }
}
