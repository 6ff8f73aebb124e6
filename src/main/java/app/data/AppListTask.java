/*
 * Fetches a JSON list of promoted apps from a remote endpoint on a background thread and turns it
 * into NativeAd objects for an AdListener. The constructor checks connectivity and builds the
 * request URL. doInBackground runs requestApps, and onPostExecute passes the body to
 * handleResponse on the UI thread. Entries that point to this app or to an installed package are
 * skipped. The listener gets onAdsLoaded only with a non-empty list; every other outcome,
 * including no network, a null body or malformed JSON, ends in onAdsFailed.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ads.AdListener;
import cybetor.viddownloader.DialogHelper;

public class AppListTask extends AsyncTask<Void, Void, String> {

    Activity activity;
    AdListener callback;
    PackageManager packageManager;
    /**
     * Held encoded until the constructor replaces it with its Base64-decoded UTF-8 text followed
     * by the table name, so it is a usable URL only after construction.
     */
    private String apiUrl = "aHR0cDovL3d3dy53b25kZXJzb2Z0d2FyZXMuY29tL2FwaS9iYXRjaF9zYXZlX2FwaS5waHA/dGFibGVOYW1lPQ==";
    /**
     * Filled from the "apps" array of the last parsed response and null until a response with
     * success 1 arrives.
     */
    JSONArray apps = null;
    public AppListTask(Activity act, AdListener listener, String tablename) {
        activity = act;
        packageManager = act.getPackageManager();
        callback = listener;
        // With no network the task cancels itself and reports failure at once, leaving apiUrl
        // encoded. A cancelled AsyncTask never reaches onPostExecute, so the listener hears of the
        // failure only once.
        if(!isNetworkAvailable()) {
            cancel(true);
            callback.onAdsFailed();
            return;
        }

        byte[] data = Base64.decode(apiUrl, Base64.DEFAULT);
        try {
            // If UTF-8 were unsupported the exception is swallowed and apiUrl keeps the encoded
            // text without the table name.
            apiUrl = new String(data, "UTF-8");
            apiUrl = apiUrl + tablename;
        } catch (UnsupportedEncodingException e) {}
    }

    private boolean isNetworkAvailable() {
        boolean result = true;
        ConnectivityManager connectivityManager=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that counts as offline, as
        // does a network that is present but not connected.
        NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
        if(networkInfo == null || !networkInfo.isConnected() )
            result = false;
        return result;
    }

    protected String requestApps(Void... voids) {
        if(isCancelled())
            return null;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(apiUrl).build();
        try{
            // execute blocks, which runs on the AsyncTask worker thread here. An IOException
            // yields null, which handleResponse reports as a failure. The HTTP status is not
            // checked, so an error body also goes on to JSON parsing.
            okhttp3.Response response = client.newCall(request).execute();
            return response.body().string();
        }catch(IOException e){
            return null;
        }
    }

    protected void handleResponse(String result) {
        if(result == null) {
            callback.onAdsFailed();
            return;
        }

        ArrayList<NativeAd> listNativeAd = new ArrayList<>();
        try {
            JSONObject jsObj = new JSONObject(result);
            int success = jsObj.getInt("success");
            // Expected shape is {"success":1,"apps":[{name, link, icon, imageurl, desc, btnText},
            // ...]}. Any other success value fails the whole list, and a missing key in any entry
            // throws JSONException and drops every entry.
            if (success == 1) {
                apps = jsObj.getJSONArray("apps");
                for (int i = 0; i < apps.length(); i++) {
                    JSONObject app = apps.getJSONObject(i);

                    String name = app.getString("name");
                    String link = app.getString("link");
                    String icon = app.getString("icon");
                    String imageUrl = app.getString("imageurl");
                    String text = app.getString("desc");

                    // An entry is skipped if its link mentions this app's own package name, or if
                    // the id taken from the link names an installed package.
                    String packageName = RepostUtils.extractId(link);
                    if (link.contains(activity.getPackageName()) || DialogHelper.isPackageInstalled(packageName, packageManager))
                        continue;

                    String btnText = app.getString("btnText");
                    NativeAd nativeAd = new NativeAd(name, icon, imageUrl, link, text, btnText);
                    listNativeAd.add(nativeAd);
                }

                // Even when the response was valid, an empty list after filtering is reported as a
                // failure.
                if(listNativeAd.size() > 0)
                    callback.onAdsLoaded(listNativeAd);
                else
                    callback.onAdsFailed();
            } else
                callback.onAdsFailed();
        } catch (JSONException e) {
            callback.onAdsFailed();
        } catch (Exception e) {
            callback.onAdsFailed();
        }
        // super.onPostExecute is called from here rather than from onPostExecute, so it runs after
        // the listener callback.
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return requestApps(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }
}
