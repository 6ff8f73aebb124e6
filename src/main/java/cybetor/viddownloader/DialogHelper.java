/*
 * Builds and shows the app's modal dialogs from static helpers. Each helper inflates its own
 * layout into a Dialog themed with CustomDialogTheme; the rating prompt uses an AlertDialog
 * instead. Click listeners dismiss the dialog and then open a store page, write a
 * SharedPreferences flag, log a Firebase Analytics event or call back through OnConfirmListener or
 * OnAcceptListener. Store links try the market: scheme first and fall back to the play.google.com
 * web URL when no activity handles it. VersionCheckCallback parses a JSON version response on
 * OkHttp's thread, copies remote settings into default preferences and posts showUpdateDialog to
 * the UI thread.
 */
package cybetor.viddownloader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brileza.CredentialExpiredDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.transform.CircleTransform;

import java.io.IOException;

import app.data.InstagramApi;
import app.data.MediaSourceType;
import app.data.RepostUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetApi only silences lint API-level warnings and does not stop this code from running on
 * older devices, so the SDK_INT checks in showRateDialog still decide the behaviour at run time.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
 public class DialogHelper {

    /**
     * Done dismisses the dialog and then opens the store listing for the plugin.watermarkeditor
     * package, while Cancel only dismisses it.
     */
    public static void showPluginInstallDialog(final Activity activity){

        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_installplugin, null);
        dialog.setContentView(dialogView);
        final View tvDone = dialogView.findViewById(R.id.tvDone);
       tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    // The market: URI needs an installed app that handles it; when none does,
                    // startActivity throws ActivityNotFoundException and the web listing for the
                    // same package id is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=plugin.watermarkeditor")));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=plugin.watermarkeditor")));
                }
            }
        });
        final View tvCancel = dialogView.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
       }

    /**
     * tvDone is the only control wired here, and it just dismisses; no preference or callback is
     * touched.
     */
    public static void showProDialog(final Activity activity){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialogpro, null);
        dialog.setContentView(dialogView);

        final View tvDone = dialogView.findViewById(R.id.tvDone);
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    /**
     * Yes/No counters live in prefs. The first press of Yes or No resets "rateCount" to 0 and sets
     * that button's own counter to 1, and a later press of the same button sets "neverRate" true.
     * Example: first No gives noCount=1 and rateCount=0; the next No finds noCount>0 and only
     * writes neverRate=true. The neutral button writes nothing.
     */
    public static void showRateDialog(final Activity activity, final SharedPreferences prefs){

        try {

            // One editor is shared by both button listeners, and each listener commits its own
            // changes before leaving the click.
            final SharedPreferences.Editor editor = prefs.edit();
            AlertDialog.Builder builder;
            // Lollipop and later get StackedAlertDialogStyle; lower API levels get
            // CustomAlertDialogTheme.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                 builder = new AlertDialog.Builder(activity,R.style.StackedAlertDialogStyle);
            }
            else{
                 builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogTheme);
            }
            String title = activity.getResources().getString(R.string.rate_dialog_title);
            String message = activity.getResources().getString(R.string.rate_dialog_message);

            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(activity.getString(R.string.rate_dialog_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    // Trace: yesCount 0 writes rateCount 0 and yesCount 1, while yesCount 1 only
                    // writes neverRate true and leaves rateCount as it was.
                    if(prefs.getInt("yesCount", 0) > 0)
                        editor.putBoolean("neverRate", true);
                    else{
                        editor.putInt("rateCount", 0);
                        editor.putInt("yesCount", 1);
                    }
                    // commit() writes synchronously on the UI thread, so the counters are stored
                    // before the store activity is launched.
                    editor.commit();
                    try {
                        // Both rate URLs come from InstagramApi.instance; the market form is tried
                        // first and the web form is used on ActivityNotFoundException.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(InstagramApi.instance.getRateMarketUrl())));

                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(InstagramApi.instance.getRateWebUrl())));
                    }

                }
            });

            builder.setNegativeButton(activity.getString(R.string.rate_dialog_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    if(prefs.getInt("noCount", 0) > 0)
                        editor.putBoolean("neverRate", true);
                    else{
                        editor.putInt("rateCount", 0);
                        editor.putInt("noCount", 1);
                    }
                    editor.commit();
                }
            });

            builder.setNeutralButton(activity.getString(R.string.rate_dialog_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });

            // AlertDialog creates its buttons only when it is shown, so getButton has to come
            // after show().
            AlertDialog alert = builder.create();
            alert.show();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                // Switching the button bar's parent to VERTICAL stacks the three buttons. Any
                // exception here, including a ClassCastException if the parent is not a
                // LinearLayout, lands in the outer catch and leaves the dialog as already shown.
                LinearLayout parent = (LinearLayout) positiveButton.getParent();
                parent.setOrientation(LinearLayout.VERTICAL);
            }

        }catch (Exception e){
        }



    }

    /**
     * Does nothing once "isRated" is true. Rate Now logs a CustomRate event, opens the store and
     * sets isRated, so later calls return at once. Cancel and a cancel by the back key log
     * different buttonClicked values but leave isRated false, so the dialog can appear again.
     */
    public static void showCustomRateDialog(final Activity activity,SharedPreferences prefs){
        if(!prefs.getBoolean("isRated",false)) {
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            // One Bundle is shared by all three listeners; each handler overwrites "buttonClicked"
            // before logging, so every event carries only the latest value.
            final Bundle bundle = new Bundle();
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialograte, null);
            dialog.setContentView(dialogView);
            dialogView.findViewById(R.id.rlRate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bundle.putString("buttonClicked","RateNow");
                    mFirebaseAnalytics.logEvent("CustomRate",bundle);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(InstagramApi.instance.getRateMarketUrl())));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(InstagramApi.instance.getRateWebUrl())));
                    }
                    // The flag is committed only on the Rate Now path, after the store intent has
                    // been started.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isRated",true);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bundle.putString("buttonClicked","Cancel");
                    mFirebaseAnalytics.logEvent("CustomRate",bundle);
                    dialog.dismiss();
                }
            });
            // OnCancelListener fires when the dialog is cancelled, e.g. by the back key; the
            // dismiss() calls in the button handlers do not trigger it, so each way of closing
            // logs exactly one event.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    bundle.putString("buttonClicked","Cancelled");
                    mFirebaseAnalytics.logEvent("CustomRate",bundle);
                }
            });
            dialog.show();
        }
    }

    /**
     * Install prompt for the calc.gallery.lock package that logs under "calcVaultDialog" with
     * buttonClicked set to Dismiss, Install or Cancelled.
     */
    public static void showCalcVaultDialog(final Activity activity){
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        final Bundle bundle = new Bundle();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialoginstall, null);
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        dialog.setContentView(dialogView);
        // setLayout runs after setContentView so the window spans the screen width and wraps its
        // height; without it the width comes from the theme.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogView.findViewById(R.id.btnDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bundle.putString("buttonClicked","Dismiss");
                mFirebaseAnalytics.logEvent("calcVaultDialog",bundle);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btnInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                bundle.putString("buttonClicked","Install");
                mFirebaseAnalytics.logEvent("calcVaultDialog",bundle);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=calc.gallery.lock")));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=calc.gallery.lock")));
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                bundle.putString("buttonClicked","Cancelled");
                mFirebaseAnalytics.logEvent("calcVaultDialog",bundle);
            }
        });
        dialog.show();
    }
    /**
     * Non-cancelable caption notice that shows the profile picture, passed through
     * CircleTransform, and the post image. Picasso loads both images asynchronously, so the dialog
     * is shown without waiting for them. OK is the only way out: it writes "ShowCaptionDialog"
     * false to default prefs when the checkbox is ticked, and then calls listener.onAccept whether
     * or not the box was ticked.
     */
    public static void showCaptionDialog(final Activity activity,String profilePic,String imgUrl,final OnAcceptListener listener) {
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialogcaption, null);
            dialog.setContentView(dialogView);
            // With setCancelable(false) the back key cannot close the dialog, so the OK handler,
            // and therefore onAccept, is the only exit.
            dialog.setCancelable(false);
            ImageView profile = (ImageView)dialogView.findViewById(R.id.ivprofile);
            ImageView post = (ImageView)dialogView.findViewById(R.id.Ivpost);
            TextView tvOk = (TextView)dialogView.findViewById(R.id.TVOk);
            final CheckBox checkBox =  (CheckBox)dialogView.findViewById(R.id.CBNagain);
            Picasso.with(activity).load(profilePic)
                    .transform(new CircleTransform()).into(profile);
            Picasso.with(activity).load(imgUrl).into(post);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is committed before onAccept so it is already stored when the
                    // listener runs.
                    dialog.dismiss();
                    if(checkBox.isChecked()){
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        editor.putBoolean("ShowCaptionDialog", false);
                        editor.commit();
                    }
                    listener.onAccept();
                }
            });
            dialog.show();
        }

    /**
     * Same flow as showCaptionDialog without images; it writes the same "ShowCaptionDialog" key,
     * so ticking the box in either dialog sets one shared flag.
     */
    public static void showCaptionRepostDialog(final Activity activity,final OnAcceptListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialogcaptionrepost, null);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        TextView tvOk = (TextView)dialogView.findViewById(R.id.TVOk);
        final CheckBox checkBox =  (CheckBox)dialogView.findViewById(R.id.CBNagain);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(checkBox.isChecked()){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putBoolean("ShowCaptionDialog", false);
                    editor.commit();
                }
                listener.onAccept();
            }
        });
        dialog.show();
    }
    /**
     * Reuses the dialoglogout layout, relabels its buttons "Yes" and "Oops, No!" and puts the
     * caller's title in tvTitle. Yes runs onConfirm before dismissing; the cancel button dismisses
     * without any callback.
     */
    public static void showConfirmDialog(Activity activity,String title,final OnConfirmListener listener){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialoglogout, null);
        final TextView confirm = (TextView)dialogView.findViewById(R.id.tvLogout);
        confirm.setText("Yes");
        final TextView cancel = (TextView)dialogView.findViewById(R.id.tvCancel);
        cancel.setText("Oops, No!");
        dialog.setContentView(dialogView);
        ((TextView)dialogView.findViewById(R.id.tvTitle)).setText(title);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Callback for the confirm and delete dialogs, run on the UI thread from a click handler only
     * when the user confirms.
     */
    public interface OnConfirmListener{
        public void onConfirm();
    }
    /**
     * Callback for the caption dialogs, run once from the OK handler after the dialog closes.
     */
    public interface OnAcceptListener{
        public void onAccept();
    }

    /**
     * OkHttp calls onResponse on a background thread, so the dialog work goes through
     * runOnUiThread. onFailure does nothing, leaving prefs unchanged and showing no dialog.
     */
    public static class VersionCheckCallback implements Callback{
        Activity activity;
        public VersionCheckCallback(Activity activity){
            this.activity = activity;
        }
        @Override public void onFailure(Call call, IOException e) {}

        /**
         * Expects JSON with "verCode", "doUpgrade" and "dialogMessage", plus "newPackName" when
         * doUpgrade is positive. These are read before any optional key, so if one is missing the
         * JSONException is caught before commit and nothing is written or shown.
         */
        @Override public void onResponse(Call call, Response response) throws IOException {
            if(!response.isSuccessful()) { response.close(); return; }
            if(response.body() == null) return;
            // string() reads the whole body into memory, which is then trimmed before parsing.
            String s = response.body().string().trim();
            if(s == null) return;
            try {
                JSONObject jObject = new JSONObject(s);
                int playStoreVerCode = jObject.getInt("verCode");
                // Any positive integer counts as an upgrade: 1 gives true, while 0 or a negative
                // gives false.
                boolean doUpgrade = jObject.getInt("doUpgrade") > 0;
                String packName = (doUpgrade) ? jObject.getString("newPackName") : "cybetor.viddownloader";
                final String message = jObject.getString("dialogMessage");

                // Optional keys are copied only when present, so a key absent from the response
                // keeps its previously stored value; "twoFactorLogin" is stored as a boolean from
                // int>0.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                if(jObject.has("instaUserId"))
                    editor.putString("userId", jObject.getString("instaUserId"));
                if(jObject.has("showAdAfter"))
                    editor.putInt("showAdAfter", jObject.getInt("showAdAfter"));
                if(jObject.has("showMyNativeAdAfter"))
                    editor.putInt("showMyNativeAdAfter", jObject.getInt("showMyNativeAdAfter"));
                if(jObject.has("twoFactorLogin"))
                    editor.putBoolean("twoFactorLogin", jObject.getInt("twoFactorLogin") > 0);
                if(jObject.has("latestPatcherPackName"))
                    editor.putString("latestPatcherPackName", jObject.getString("latestPatcherPackName"));
                editor.commit();

                // Only the last four digits of the installed versionCode are compared: 1230045 %
                // 10000 gives 45, so a remote verCode of 46 triggers the update dialog and 45 does
                // not.
                int myVerCode = (activity.getPackageManager().getPackageInfo(
                                            activity.getPackageName(), 0).versionCode) % 10000;
                // doUpgrade takes priority: the INSTALL dialog for newPackName appears whatever
                // the version comparison says, and the UPDATE dialog appears only when the remote
                // verCode is greater.
                if(doUpgrade){
                    // The dialog is posted only when RepostUtils.isActivityDestroyed reports false
                    // for the activity.
                    if( ! RepostUtils.isActivityDestroyed(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server message is used only when it is longer than 10
                                // characters, so a 5-character message falls back to
                                // InstagramApi's install message. "INSTALL" is not "UPDATE", so
                                // showUpdateDialog treats this as a forced upgrade.
                                showUpdateDialog(activity,"INSTALL", message.length() > 10 ? message : InstagramApi.instance.getInstallMessage()
                                        , packName);
                            }
                        });
                    }
                }else if(playStoreVerCode > myVerCode) {
                    if( ! RepostUtils.isActivityDestroyed(activity))
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The "UPDATE" button text makes this dialog optional, and it
                                // always targets the app's own package.
                                showUpdateDialog(activity,"UPDATE", message.length() > 10 ? message : InstagramApi.instance.getUpdateMessage(), "cybetor.viddownloader");
                            }
                        });
                }
            } catch (PackageManager.NameNotFoundException | NumberFormatException | JSONException ignored) {}
        }
    }

    /**
     * Returns true when the PackageManager knows the package and false on NameNotFoundException;
     * the GET_ACTIVITIES flag only adds activity details to the returned info, which is not used.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Reuses the dialogdelete layout, relabelled as an UPDATE prompt for calc.gallery.lock, and
     * sets RepostUtils.typeface on the message and both buttons. rlDelete opens the store and then
     * dismisses; rlCancel only dismisses.
     */
    public static void showLockerUpdateDialog(final Activity activity){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialogdelete, null);
        TextView heading = (TextView)dialogView.findViewById(R.id.textView1);
        heading.setText("UPDATE");
        TextView message = (TextView)dialogView.findViewById(R.id.tv_dialogText);
        message.setTypeface(RepostUtils.typeface);
        message.setText("locker app needs update to use this feature");
        TextView tvDelete = (TextView)dialogView.findViewById(R.id.tvDelete);
        tvDelete.setTypeface(RepostUtils.typeface);
        tvDelete.setText("UPDATE");
        TextView tvCancel =(TextView)dialogView.findViewById(R.id.tvCancel);
        tvCancel.setTypeface(RepostUtils.typeface);
        tvCancel.setText("CANCEL");
        tvCancel.setTextColor(Color.DKGRAY);
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=calc.gallery.lock")));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=calc.gallery.lock")));
                }
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Returns a non-cancelable dialog without showing it; the caller must show and dismiss it,
     * because the back key cannot close it.
     */
    public static Dialog createDownloadingDialog(Activity activity){
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialogdownloading, null);
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        return dialog;
    }
    /**
     * Shows the dialogdelete layout as it stands with the shared typeface on the message; rlDelete
     * runs onConfirm and then dismisses, and rlCancel only dismisses.
     */
    public static void showDeleteDialog(Activity activity,final OnConfirmListener listener){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialogdelete, null);
        TextView message = (TextView)dialogView.findViewById(R.id.tv_dialogText);
        message.setTypeface(RepostUtils.typeface);
        dialog.setContentView(dialogView);
        dialogView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               listener.onConfirm();
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Non-cancelable tip dialog whose tvNote text depends on type: TYPE_FEED gives tip_selection,
     * TYPE_DP gives tip_dp, TYPE_USERNAME gives tip_username, and any other value gives
     * tip_download. Done is the only way out.
     */
    public static void showHintDialog(Activity activity,MediaSourceType type){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialoghint, null);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        if(type != MediaSourceType.TYPE_FEED){
            ((TextView)dialogView.findViewById(R.id.tvNote)).setText( type == MediaSourceType.TYPE_DP ?
                    activity.getString(R.string.tip_dp) :
                    (type == MediaSourceType.TYPE_USERNAME) ?
                            activity.getString(R.string.tip_username) : activity.getString(R.string.tip_download));
        }else{
            ((TextView)dialogView.findViewById(R.id.tvNote)).setText(activity.getString(R.string.tip_selection));
        }
        dialogView.findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // args: button text, title, package name; any button text other than "UPDATE" forces the upgrade
    public static void showUpdateDialog(final Activity activity, String... args) {
        // Starts true and is cleared only when the button text equals "UPDATE" ignoring case;
        // "INSTALL" keeps it true, and with no args the text defaults to "UPDATE", so that dialog
        // is optional.
        boolean forceUpgrade = true;
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialoglogout, null);
        String title = InstagramApi.instance.getUpdateMessage();
        String packName = "cybetor.viddownloader";
        final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        final Bundle bundle = new Bundle();
        String buttonText;
        // All three args are needed; one or two args are ignored and the defaults are used.
        if(args != null && args.length > 2) {
            buttonText = args[0];
            title = args[1];
            packName = args[2];
        }else{
            buttonText = "UPDATE";
        }
        if(buttonText.equalsIgnoreCase("UPDATE"))
            forceUpgrade = false;
        // The flag is logged as the string "true" or "false", and the shared bundle later gains
        // "actionClicked" when a button is pressed.
        bundle.putString("isUpgrade", "" + forceUpgrade);
        TextView tvAction = (TextView)dialogView.findViewById(R.id.tvLogout);
        tvAction.setText(buttonText);
        ((TextView)dialogView.findViewById(R.id.tvTitle)).setText(title);
        dialog.setContentView(dialogView);
        // The final copy lets the anonymous listener capture the package chosen above.
        final String targetPackName = packName;
        tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bundle.putString("actionClicked", "true");
                mFirebaseAnalytics.logEvent("UpdateTheApp", bundle);
                Uri uri = Uri.parse("market://details?id=" + targetPackName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + targetPackName)));
                }
                dialog.dismiss();
                // The action button finishes the activity after opening the store, whether or not
                // the upgrade is forced.
                activity.finish();
            }
        });
        // A forced upgrade cannot be closed with the back key, and its cancel button is relabelled
        // Exit; exitOnCancel then makes that button finish the activity too.
        if(forceUpgrade) {
            dialog.setCancelable(false);
            ((TextView)dialogView.findViewById(R.id.tvCancel)).setText("Exit");
        }
        final boolean exitOnCancel = forceUpgrade;
        dialogView.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bundle.putString("actionClicked", "false");
                mFirebaseAnalytics.logEvent("UpdateTheApp", bundle);
                dialog.dismiss();
                if(exitOnCancel)
                    activity.finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows a CredentialExpiredDialog fragment with the given title and button text. The first
     * extra name goes to setUserName when buttonText equals "Login" exactly, case-sensitively, and
     * otherwise to setFallbackUrl; further extras are ignored, and with none neither setter is
     * called.
     */
    public static void showMessageDialog(AppCompatActivity activity,String title,String buttonText,String ... name) {
        try {
            CredentialExpiredDialog dialog = new CredentialExpiredDialog();
            dialog.setButtonText(buttonText);
            dialog.setMessage("Something wrong");
            dialog.setTitle(title);
            if(name.length > 0) {
                if (buttonText.equals("Login"))
                    dialog.setUserName(name[0]);
                else
                    dialog.setFallbackUrl(name[0]);
            }
            // Showing a DialogFragment commits a fragment transaction, which throws
            // IllegalStateException after the activity has saved its state; the catch below then
            // leaves the dialog unshown.
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
        catch (IllegalStateException e){
        }
    }
}
