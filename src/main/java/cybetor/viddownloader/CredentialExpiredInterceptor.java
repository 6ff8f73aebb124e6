package cybetor.viddownloader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;

import app.data.AuthManager;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Watches every answer of the shared client. When the service refuses a request because the
 * session is unknown ("login_required"), the screen in front shows DialogHelper.showMessageDialog
 * with a "Login" button (CredentialExpiredDialog): it signs out and opens LA with the account's name.
 */
public class CredentialExpiredInterceptor implements Interceptor, Application.ActivityLifecycleCallbacks {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity currentActivity;

    public CredentialExpiredInterceptor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 403 && response.peekBody(1024).string().contains("login_required")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(currentActivity instanceof AppCompatActivity)) return;
                    AppCompatActivity activity = (AppCompatActivity) currentActivity;
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // Several requests of one screen are refused together: one dialog is enough.
                    if (fragmentManager.findFragmentByTag("dialog") != null) return;
                    DialogHelper.showMessageDialog(activity, "Session expired", "Login", new AuthManager(activity).getUsername());
                    fragmentManager.executePendingTransactions();
                }
            });
        }
        return response;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
