package cybetor.viddownloader;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.IxbeNex.SavedPagerAdapter;
import com.brileza.FrA;
import com.brileza.SavedPostsFragment;

import java.util.ArrayList;

import app.data.ForegroundService;
import app.data.MediaDownloader;
import app.data.MediaItem;

/**
 * The viewer's bookmarks in two tabs: every saved post (SavedPostsFragment) and the saved collections
 * (SavedCollectionsFragment). Download and select-all act on the saved posts' selection.
 */
public class CollectionsProgram extends AppCompatActivity implements View.OnClickListener {

    public static CollectionsProgram instance;
    MenuItem selectAllItem;
    View downloadButton;
    ViewPager viewPager;
    Dialog dialog;
    private View downloadingView;
    private View finishedView;
    SharedPreferences prefs;
    private boolean adsHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the pager creates the fragments, which call back into it.
        instance = this;
        setContentView(R.layout.collections_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adsHidden = prefs.getBoolean("hideAd", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Bookmarks");
        downloadButton = findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new SavedPagerAdapter(getSupportFragmentManager(),
                new CharSequence[]{"Saved posts", "Collections"}, 2));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        dialog = DialogHelper.createDownloadingDialog(this);
        downloadingView = dialog.findViewById(R.id.llDownloading);
        finishedView = dialog.findViewById(R.id.llFinished);
        dialog.findViewById(R.id.btnDone).setOnClickListener(this);
        dialog.findViewById(R.id.btnView).setOnClickListener(this);
    }

    /**
     * Select-all and download are offered only while the saved posts are in selection mode.
     */
    public void setSelectAllVisible(boolean visible) {
        if (selectAllItem != null) {
            selectAllItem.setVisible(visible);
        }
        if (downloadButton != null) {
            downloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showInterstitial() {
        MyApplication.getInstance().refreshAd(getApplicationContext());
    }

    /**
     * With "hideDialog" set the posts go straight to the foreground service; otherwise they are
     * downloaded under the progress dialog.
     */
    public void downloadPosts(ArrayList<MediaItem> selectedItems) {
        if (prefs.getBoolean("hideDialog", false)) {
            FrA.startBackgroundDownloads(this, selectedItems);
        } else {
            MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
                @Override
                public void onSuccess() {
                    finishedView.setVisibility(View.VISIBLE);
                    downloadingView.setVisibility(View.GONE);
                }

                @Override
                public void onFinished(boolean cancelled) {
                    Snackbar.make(viewPager, cancelled ? "Download Cancelled" : "Connection Error, Try again",
                            Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onBackground() {
                    Snackbar.make(viewPager, ForegroundService.isRunning ? "Added to download queue" :
                            "Downloading in background", Snackbar.LENGTH_SHORT).show();
                }
            });
            finishedView.setVisibility(View.GONE);
            downloadingView.setVisibility(View.VISIBLE);
            downloader.startDownload(selectedItems, adsHidden, dialog);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
                SavedPostsFragment.instance.downloadSelected();
                break;
            case R.id.btnDone:
                dialog.dismiss();
                break;
            case R.id.btnView:
                dialog.dismiss();
                startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        selectAllItem = menu.findItem(R.id.action_selectall);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_selectall) {
            // Select-all is a premium feature, as on the other grids.
            if (adsHidden) {
                SavedPostsFragment.instance.toggleSelectAll();
            } else {
                DialogHelper.showProDialog(this);
            }
            return true;
        } else if (item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
