/*
 * Shows an alert whose title, message and button label the caller sets before display, then acts
 * on the button press according to the label's exact text. One label launches an installed app by
 * package name, falling back to a stored URL; "Login" in any case removes the stored account, logs
 * out, clears persisted cookies, finishes FrA.instance and starts LA. The setters must run before
 * onCreateDialog, since the builder reads the fields only then.
 */
package com.brileza;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import app.data.AccountStore;
import app.data.AuthManager;

import cybetor.viddownloader.LA;
import cybetor.viddownloader.R;

public class CredentialExpiredDialog extends DialogFragment {

    /**
     * Set through the setters; onCreateDialog and the click listener read these fields directly.
     */
    String title, fallbackUrl, userName, message, buttonText;

    private void logoutAndRelogin() {
        AuthManager authManager = new AuthManager(getActivity());
        AccountStore accountStore = new AccountStore(getActivity());
        // Prefers the name given through setUserName and otherwise uses the one AuthManager
        // reports.
        String user = this.userName != null ? userName : authManager.getUsername();
        accountStore.removeAccount(user);
        authManager.logout();
        // Built over the shared-preferences persistor, so clear() empties the stored cookies as
        // well as this jar's cache.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
        cookieJar.clear();
        FrA.instance.finish();
        Intent loginActivityIntent = new Intent(getActivity(), LA.class);
        loginActivityIntent.putExtra("fromCredentialExpired", true);
        // The extra is added only for an explicitly set name, not for the AuthManager fallback.
        if (this.userName != null)
            loginActivityIntent.putExtra("userName", userName);
        startActivity(loginActivityIntent);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogTheme);
        // The label both shows on the button and picks the action in the listener, so it must be
        // non-null.
        builder.setTitle(getTitle()).setMessage(getMessage()).setPositiveButton(getButtonText(), new ExpiredDialogClickListener());
        return builder.create();
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    class ExpiredDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismissed first, so the dialog closes even when no label branch matches.
            dismiss();
            // Exact, case-sensitive match, unlike the Login branch below.
            if (buttonText.equals("Open Instagram")) {
                try {
                    String packageName = "com.instagram.android";
                    // getLaunchIntentForPackage returns null when the package is not installed;
                    // the catch covers that null as well as a missing activity.
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException | NullPointerException ex) {
                    // app missing: open the fallback link instead
                    if (fallbackUrl != null && fallbackUrl.length() > 1) {
                        // Reached only when fallbackUrl has more than one character; otherwise the
                        // press does nothing beyond dismissing.
                        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                        launchIntent.setData(Uri.parse(fallbackUrl));
                        startActivity(launchIntent);
                    }
                }
            } else if (buttonText.equalsIgnoreCase("Login")) {
                logoutAndRelogin();
            }
        }
    }
}
