package cybetor.viddownloader;

import android.app.Application;
import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import app.data.RepostUtils;

import okhttp3.OkHttpClient;

/**
 * Holds the one HTTP client of the app (with the persistent cookie jar of the signed-in session)
 * and the interstitial ad.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    public ArrayList<String> packageNames = new ArrayList<>();
    private OkHttpClient httpClient;
    private InterstitialAd interstitialAd;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The screen size that the grids and the wallpaper are sized by.
        RepostUtils.screenWidth = getResources().getDisplayMetrics().widthPixels;
        RepostUtils.screenHeight = getResources().getDisplayMetrics().heightPixels;
        httpClient = new OkHttpClient.Builder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this)))
                .addInterceptor(new CredentialExpiredInterceptor(this))
                .build();
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Shows the interstitial when one has loaded, then asks for the next one.
     */
    public void refreshAd(Context context) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
