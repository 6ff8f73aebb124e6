package cybetor.viddownloader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.brileza.FrA;

import app.data.AppListTask;
import app.data.AuthManager;
import app.data.NativeAdDatabase;

/**
 * The launcher: loads the house-ad feed, then a stored session opens the main screen (behind the
 * PIN lock when one is set), otherwise the welcome screen.
 */
public class FlashA extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The house-ad feed is loaded once per launch.
        new AppListTask(this, NativeAdDatabase.getInstance(this), getPackageName()).execute();
        if (new AuthManager(this).isLoggedIn()) {
            boolean isPin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isPin", false);
            startActivity(new Intent(this, isPin ? LockActivity.class : FrA.class));
        } else {
            startActivity(new Intent(this, Start_Activity.class));
        }
        finish();
    }
}
