package cybetor.viddownloader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.IxbeNex.DownloadsPagerAdapter;

/**
 * The downloads gallery: the saved pictures (tab 0) and videos (tab 1); the extra "position"
 * chooses the tab shown first.
 */
public class DownloadsAct extends AppCompatActivity {
    public static DownloadsAct instance;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        setContentView(R.layout.downloads_layout);
        getSupportActionBar().setTitle("Downloads");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new DownloadsPagerAdapter(getSupportFragmentManager(), new CharSequence[]{"Pictures", "Videos"}, 2));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    public void showInterstitial() {
        MyApplication.getInstance().refreshAd(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
