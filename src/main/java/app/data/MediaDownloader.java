/*
 * Downloads a list of media items to public Pictures and Movies folders on an AsyncTask worker,
 * showing per-item progress in a caller-supplied dialog and reporting the outcome through a
 * DownloadListener. startDownload builds the task: onPreExecute wires the dialog's Cancel and
 * Background buttons and shows it, downloadAll loops over the items while publishing {item, count,
 * percent} triples, and onDownloadFinished maps the result to a listener call. The click handlers
 * run on the UI thread and reach the worker only through the backgrounded and cancelled flags and
 * the shared outputFile field. Call setFromRepost, setDismissOnComplete and hideButtons before
 * startDownload, since onPreExecute and the progress text read them.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.R;

public class MediaDownloader {

    /**
     * Callbacks run on the UI thread: onSuccess for a fully successful batch, onFinished with true
     * for a cancel or false for a failure, and onBackground when the batch is handed to
     * ForegroundService.
     */
    public  interface DownloadListener{
        void onSuccess();
        void onFinished(boolean isCanceled);
        void onBackground();
    }

    /**
     * Per-item I/O errors skip the item; the batch then ends FAILED.
     */
    private enum DownloadResult{
        FAILED, SUCCEEDED, CANCELLED;
    }

    Activity activity;
    DownloadListener callback;
    /**
     * Holds the file being written for the current item and is reset to null once an item
     * completes, so the Background handler deletes only a partly written file.
     */
    File outputFile= null;
    /**
     * When true, a finished batch closes the dialog before the listener is told.
     */
    private boolean dismissOnComplete;
    private boolean fromRepost;
    private boolean buttonsHidden;
    /**
     * Last percent published for the current stream; reset to -1 per item so the first chunk of
     * each item always publishes.
     */
    private int lastProgress=-1;


    public MediaDownloader(Activity activity, DownloadListener listener){
        this.activity = activity;
        this.callback = listener;
    }

    public void hideButtons(){
        buttonsHidden=true;
    }

    /**
     * items is read on the worker and its downloaded flags are written there, so the caller should
     * not change the list while the task runs; dialog must contain every view looked up in
     * onPreExecute.
     */
    public void startDownload(final ArrayList<MediaItem> items, final boolean isPremium,final Dialog dialog){
        AsyncTask<Void, Object, DownloadResult> downloadTask = new AsyncTask<Void, Object, DownloadResult>() {
            // Both are set on the UI thread by the Cancel and Background buttons; backgrounded
            // suppresses the end-of-task listener call and cancelled stops the worker's read loop.
            boolean backgrounded;
            boolean cancelled;
            TextView totalItemsText;
            TextView downloadingText;
            View cancelButton;
            int totalCount;


            // Runs on the UI thread via onPostExecute. The listener is skipped when a button
            // already closed the dialog or backgrounded the batch, so a cancel is reported once;
            // any exception from the dialog or listener is swallowed.
            protected void onDownloadFinished(DownloadResult result){
                try{
                    if (!backgrounded && dialog.isShowing()) {
                        if(dismissOnComplete)
                            dialog.dismiss();
                        if(result == DownloadResult.SUCCEEDED)
                            callback.onSuccess();
                        else
                            callback.onFinished(result == DownloadResult.CANCELLED);

                    }
                }catch (Exception e){}
                    super.onPostExecute(result);
            }

            // each value is {item number, item count, percent}
            protected void onProgressValues(Integer[]... values) {
                // Only the first triple is used; for example {2, 5, 40} shows "2/5 Downloading..."
                // and "40%".
                int index = values[0][0];
                int itemsCount = values[0][1];
                int progress = values[0][2];
                totalItemsText.setText(fromRepost?"Preparing":index + "/" + itemsCount + " Downloading...");
                downloadingText.setText(progress + "%");

                super.onProgressUpdate(values);
            }

            @Override
            protected DownloadResult doInBackground(Void... params) {
                return downloadAll(params);
            }

            @Override
            protected void onPostExecute(DownloadResult result) {
                onDownloadFinished(result);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                // Each publishProgress call passes an Integer[][] as the whole varargs array, so
                // values arrives with that runtime type and the cast holds.
                onProgressValues((Integer[][]) values);
            }

            @Override
            protected void onPreExecute() {
                // Collapses the ad area to zero height before the dialog is shown.
                dialog.findViewById(R.id.llAd).getLayoutParams().height = 0;
                cancelButton = dialog.findViewById(R.id.btnCancel);
                // The frame holding the background option is hidden for repost batches or after
                // hideButtons.
                dialog.findViewById(R.id.flDownload).setVisibility(fromRepost || MediaDownloader.this.buttonsHidden?View.GONE:View.VISIBLE);
                if(isPremium)
                    dialog.findViewById(R.id.ivDiamond).setVisibility(View.GONE);
                dialog.findViewById(R.id.btnBackground).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Backgrounding is premium only; other users get the upgrade dialog while
                        // the in-dialog download keeps running.
                        if(!isPremium)
                            DialogHelper.showProDialog(activity);
                        else {
                            dialog.dismiss();
                            callback.onBackground();
                            // cancelled makes the worker stop at its next chunk, and backgrounded
                            // keeps it from calling the listener afterwards.
                            backgrounded = true;
                            cancelled =true;
                            // Only items not yet marked downloaded are passed on, with the video
                            // URL for mediaType 1 and the media URL otherwise.
                            ArrayList<DownloadItem> downloadItems = new ArrayList<>();
                            for(MediaItem item : items)
                            if(!item.downloaded){
                                downloadItems.add(new DownloadItem(item.mediaType ==1?item.videoUrl:item.mediaUrl, item.fileName, item.mediaType ==1));
                            }
                            // outputFile is non-null only while an item is in progress, so this
                            // removes the partial file the worker was writing.
                            if(outputFile!=null && outputFile.exists())
                                outputFile.delete();
                            // Hands the remaining items to ForegroundService through its start
                            // action and the fromRepost and listSources extras.
                            Intent startIntent = new Intent(activity, ForegroundService.class);
                            startIntent.setAction("cybetor.viddownloader.foregroundservice.action.startforeground");
                            startIntent.putExtra("fromRepost", fromRepost);
                            startIntent.putExtra("listSources", downloadItems);
                            activity.startService(startIntent);
                        }
                    }
                });


                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel is reported here on the UI thread; backgrounded then stops
                        // onDownloadFinished from reporting again, and cancelled makes the worker
                        // delete its partial file.
                        dialog.dismiss();
                        callback.onFinished(true);
                        backgrounded = true;
                        cancelled =true;
                    }
                });

                totalItemsText = ((TextView) dialog.findViewById(R.id.tvTotalItems));
                totalItemsText.setText("Connecting...");
                downloadingText = ((TextView) dialog.findViewById(R.id.tvDownloading));
                downloadingText.setText("0%");
                dialog.show();
                // Not cancelable, so only the two buttons or a dismissOnComplete finish close the
                // dialog.
                dialog.setCancelable(false);

                // The item count is fixed before the worker starts; items added to the list later
                // are not downloaded.
                totalCount =items.size();

                super.onPreExecute();
            }

            protected DownloadResult downloadAll(Void[] params) {


                // Images go to the Pictures subfolder and videos to the Movies subfolder named by
                // R.string.dirname; both are created before the loop.
                final File externalpictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + activity.getString ( R.string.dirname) );

                if (!externalpictures.exists()){
                    externalpictures.mkdirs();
                }

                final File externalvideos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + activity.getString ( R.string.dirname) );

                if (!externalvideos.exists()){
                    externalvideos.mkdirs();
                }
                final int itemscount = totalCount;
                int progress =0;
                // Records an I/O error on any item while the loop carries on with the rest.
                boolean failed = false;

                for (int i = 0; i < itemscount; i++) {
                    MediaItem element= items.get(i);
                    InputStream input = null;
                    OutputStream output = null;
                    try {

                        // strip the cache key query from the url
                        final String rawUrl=  element.mediaType==0?element.mediaUrl:element.videoUrl;
                        final String cleanurl;
                        final int end = rawUrl.indexOf("?ig_cache_key");

                        if (end != -1) {
                            cleanurl = rawUrl.substring(0, end);
                        }else cleanurl=rawUrl;

                        final boolean frompics=element.mediaType==0;
                        File folder = frompics ? externalpictures : externalvideos;
                        // An existing file with this name counts as already downloaded and is only
                        // reported at 100%.
                        outputFile = new File(folder + "/" + element.fileName);
                        if (!outputFile.exists()) {
                            // images are taken from the offline image cache first
                            if(frompics) try {
                                // If the offline load throws an IOException, the empty catch lets
                                // the image fall through to the network download below; otherwise
                                // the cached bitmap is re-encoded as JPEG at quality 100.
                                publishProgress(new Integer[][]{{i + 1, itemscount,0}});
                               Bitmap bitmap = com.squareup.picasso.Picasso.with(activity.getApplicationContext())
                                       .load(element.mediaUrl).networkPolicy(com.squareup.picasso.NetworkPolicy.OFFLINE).get();
                               FileOutputStream imageOutput = new FileOutputStream(outputFile);
                               bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutput);
                               imageOutput.close();
                                publishProgress(new Integer[][]{{i + 1, itemscount,100}});
                                RepostUtils.registerMedia(activity, outputFile, "image/*");
                                element.downloaded = true;
                                // Cleared before continue because the reset at the bottom of the
                                // loop is skipped on this path.
                                outputFile=null;
                                continue;
                            }catch (IOException ex){}

                            // This connection is opened only to read Content-Length; the bytes
                            // come from a second stream opened by url.openStream().
                            URL url = new URL(cleanurl);
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            int fileLength = connection.getContentLength();
                            input = new BufferedInputStream(url.openStream(), 8192);
                            output = new FileOutputStream(outputFile);

                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;
                            lastProgress=-1;
                            publishProgress(new Integer[][]{{i + 1, itemscount,progress}});
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                // For example 512 of 2048 bytes gives 25; when the length is
                                // unknown (-1) progress stays 0. total is a long, so total * 100
                                // does not overflow on large files.
                                progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                                // Publishes only when the whole percent rises, so a 2048-byte file
                                // read in 1024-byte chunks sends 50 then 100 rather than one
                                // update per read.
                                if(progress - lastProgress>0) {
                                    lastProgress=progress;
                                    publishProgress(new Integer[][]{{i + 1, itemscount,progress}});
                                }
                                output.write(data, 0, count);
                                // The chunk is written before this check, then the partial file is
                                // deleted on cancel.
                                if(cancelled){
                                    outputFile.delete();
                                    break;
                                }
                            }
                            // Returns at once, leaving later items untouched; the finally block
                            // still closes both streams.
                            if(cancelled)
                                return DownloadResult.CANCELLED;
                            if(frompics)
                                RepostUtils.registerMedia(activity, outputFile, "image/*");
                            else
                                RepostUtils.registerMedia(activity, outputFile, "video/*");
                            output.flush();
                            output.close();
                            input.close();
                        }else publishProgress(new Integer[][]{{i + 1, itemscount,100}});
                    } catch (IOException e) {
                        // An I/O error removes this item's partial file, reports it to
                        // FirebaseCrash and moves on; the item stays not downloaded, so a later
                        // background handoff would include it.
                        if(outputFile!=null&& outputFile.exists())
                            outputFile.delete();
                        FirebaseCrash.report(e);
                        failed = true;
                        continue;
                    }catch (Exception e) {
                        if(outputFile!=null&& outputFile.exists())
                            outputFile.delete();
                        FirebaseCrash.report(e);
                        return DownloadResult.FAILED;
                    }finally {
                        try {
                            if(output!=null)
                                output.close();
                            if(input!=null)
                                input.close();
                        }catch (IOException e){}
                    }
                    // Reached for a fresh download and for an already existing file; the Picasso
                    // path sets these itself before its continue.
                    element.downloaded = true;
                    outputFile=null;
                }
                if(failed)
                    return DownloadResult.FAILED;

           return DownloadResult.SUCCEEDED;
            }};
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // on the default serial executor.
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setDismissOnComplete(boolean dismissOnComplete) {
        this.dismissOnComplete = dismissOnComplete;
    }

    /**
     * Also sets dismissOnComplete to the same value, so call setDismissOnComplete afterwards to
     * override it.
     */
    public void setFromRepost(boolean fromRepost) {
        this.fromRepost = fromRepost;
        dismissOnComplete = fromRepost;
    }

    public boolean isFromRepost() {
        return fromRepost;
    }
}
