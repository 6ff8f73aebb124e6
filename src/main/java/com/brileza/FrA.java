/*
 * Runs the signed-in main screen and acts as the hub that its fragments call back into through the
 * static instance. Drawer row positions go to selectItem, which either swaps the fragment in
 * content_frame or starts another activity. Fragments use the hub to set the title, show or hide
 * the select-all and download menu items, count opened posts for ad refreshes and hand off
 * selected media for download. The menu flags are kept in fields so fragments can set them before
 * the menu exists, and they are applied once onCreateOptionsMenu runs.
 */
package com.brileza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.IxbeNex.DrawerItemAdapter;
import com.IxbeNex.NavItem;
import com.belsatix.A.HelpActivity;

import java.util.ArrayList;

import app.data.DownloadItem;
import app.data.ForegroundService;
import app.data.MediaDownloader;
import app.data.MediaItem;

import cybetor.viddownloader.CollectionsProgram;
import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.LockActivity;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TagAct;

/**
 * The signed-in main screen: a toolbar, a drawer and one content frame showing Popular, Search,
 * Profile or Liked. The other drawer entries open their own screens.
 */
public class FrA extends AppCompatActivity {
    /**
     * Assigned in every onCreate, so it holds the most recently created FrA; fragments reach the
     * toolbar, the menu and the download entry points through it instead of holding their own
     * reference.
     */
    public static FrA instance;
    /**
     * Null until onCreateOptionsMenu runs; the two visibility setters check for this and only
     * store their value until then.
     */
    public Menu optionsMenu;
    DrawerLayout drawerLayout;
    ListView drawerList;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Written only by selectItem; the select-all and download menu actions use instanceof on it to
     * pick which fragment handles the action.
     */
    Fragment currentFragment;
    SharedPreferences prefs;
    /**
     * One editor, taken once in onCreate, is reused for every write in countAdShow.
     */
    SharedPreferences.Editor editor;
    /**
     * Read once here with a default of 1, so a later change to the preference takes effect only
     * when the activity is created again.
     */
    int showAdAfter;
    /**
     * The last requested visibility of the select-all item, kept so onCreateOptionsMenu can apply
     * it to a menu created later.
     */
    boolean selectAllVisible;
    /**
     * Stored as a View visibility constant; only VISIBLE shows the menu item.
     */
    int downloadVisibility = View.VISIBLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.fra_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        showAdAfter = prefs.getInt("showAdAfter", 1);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        ArrayList<NavItem> navItems = new ArrayList<>();
        navItems.add(new NavItem(R.drawable.nav_popular, "Popular"));
        navItems.add(new NavItem(R.drawable.nav_search, "Search"));
        navItems.add(new NavItem(R.drawable.nav_profile, "Profile"));
        navItems.add(new NavItem(R.drawable.nav_liked, "Liked"));
        navItems.add(new NavItem(R.drawable.nav_saved, "Saved"));
        navItems.add(new NavItem(R.drawable.nav_downloads, "Downloads"));
        navItems.add(new NavItem(R.drawable.nav_repost, "Repost"));
        navItems.add(new NavItem(R.drawable.nav_lock, "App Lock"));
        // The row order here is the position contract for selectItem, so adding or reordering rows
        // must be matched in its switch.
        drawerList.setAdapter(new DrawerItemAdapter(this, R.layout.drawer_list_item, navItems));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed first, so it slides away while the new fragment or activity
                // opens.
                drawerLayout.closeDrawers();
                selectItem(position);
            }
        });
        // The toggle draws the toolbar's drawer icon and, as a drawer listener, follows the
        // drawer's open and closed state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState sets the icon to match whether the drawer starts open or closed.
        drawerToggle.syncState();
        // On recreation the fragment manager restores the previous content fragment, so the
        // default Popular fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    /**
     * Positions follow the drawer rows: the first four swap the content frame, the rest open
     * their own screens.
     */
    void selectItem(int position) {
        // Stays null for positions 4 to 7 and for any position outside the switch, so those leave
        // the content frame and currentFragment unchanged.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new PopularFragment();
                break;
            case 1:
                fragment = new SearchFragment();
                break;
            case 2:
                fragment = new ProfileFragment();
                break;
            case 3:
                fragment = new LikedPostsFragment();
                break;
            case 4:
                startActivity(new Intent(this, CollectionsProgram.class));
                break;
            case 5:
                startActivity(new Intent(this, DownloadsAct.class));
                break;
            case 6:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case 7:
                openAppLock();
                break;
        }
        if (fragment != null) {
            currentFragment = fragment;
            // A newly shown fragment starts with nothing selected, so select-all is hidden here;
            // download visibility is left as it was.
            setSelectAllVisible(false);
            // replace removes whatever fragment was in content_frame. commit is asynchronous, so
            // the new fragment's views exist only after the transaction runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * Without a PIN the lock screen sets one; with a PIN it can change or remove it.
     */
    void openAppLock() {
        // A missing preference counts as no PIN, which opens the set-PIN flow.
        if (!prefs.getBoolean("isPin", false)) {
            Intent intent = new Intent(this, LockActivity.class);
            intent.putExtra("fromSet", true);
            startActivity(intent);
            return;
        }
        new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle("App Lock")
                .setItems(new String[]{"Change PIN", "Disable App Lock"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(FrA.this, LockActivity.class);
                        // which is the row index of the items array, so 0 ("Change PIN") sends
                        // fromReset and 1 ("Disable App Lock") sends fromDisable.
                        intent.putExtra(which == 0 ? "fromReset" : "fromDisable", true);
                        startActivity(intent);
                    }
                }).show();
    }

    public void setActionBarTitle(String title) {
        // The action bar is the toolbar installed by setSupportActionBar in onCreate.
        getSupportActionBar().setTitle(title);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setSelectAllVisible(boolean visible) {
        selectAllVisible = visible;
        if (optionsMenu != null) {
            // The menu_main resource must define action_selectall, or findItem returns null.
            optionsMenu.findItem(R.id.action_selectall).setVisible(visible);
        }
    }

    public void setDownloadVisibility(int visibility) {
        downloadVisibility = visibility;
        if (optionsMenu != null) {
            // INVISIBLE and GONE both hide the item; only VISIBLE shows it.
            optionsMenu.findItem(R.id.action_download).setVisible(visibility == View.VISIBLE);
        }
    }

    /**
     * Every showAdAfter opened posts, the ad is refreshed.
     */
    public void countAdShow() {
        // With showAdAfter 3, successive calls store 1, then 2, and the third reaches 3, refreshes
        // the ad and stores 0. With the default of 1, every call refreshes and stores 0.
        int number = prefs.getInt("adShowCount", 0) + 1;
        if (number >= showAdAfter) {
            number = 0;
            MyApplication.getInstance().refreshAd(getApplicationContext());
        }
        editor.putInt("adShowCount", number);
        // commit writes synchronously, so the stored count is up to date before the next post is
        // opened.
        editor.commit();
    }

    /**
     * With "hideDialog" set the items go to ForegroundService; otherwise MediaDownloader shows its
     * progress dialog, where background download is for premium ("hideAd") only.
     */
    public void startDownloads(ArrayList<MediaItem> items) {
        // A missing preference means the dialog path is used.
        if (prefs.getBoolean("hideDialog", false)) {
            startBackgroundDownloads(this, items);
            return;
        }
        // The dialog layout must contain llDownloading, llFinished, btnDone and btnView, since
        // each lookup is used without a null check.
        final Dialog dialog = DialogHelper.createDownloadingDialog(this);
        final View downloadingView = dialog.findViewById(R.id.llDownloading);
        final View finishedView = dialog.findViewById(R.id.llFinished);
        dialog.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(FrA.this, DownloadsAct.class));
            }
        });
        // The listener switches the dialog from its downloading panel to its finished panel on
        // success, and reports a cancel, an error or a background hand-off as a toast.
        MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                finishedView.setVisibility(View.VISIBLE);
                downloadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFinished(boolean isCanceled) {
                Toast.makeText(FrA.this, isCanceled ? "Download Cancelled" : "Connection Error, Try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBackground() {
                Toast.makeText(FrA.this, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
            }
        });
        // The dialog starts on its downloading panel and flips only when onSuccess runs.
        finishedView.setVisibility(View.GONE);
        downloadingView.setVisibility(View.VISIBLE);
        // The premium flag decides inside MediaDownloader whether the background option is
        // offered.
        downloader.startDownload(items, prefs.getBoolean("hideAd", false), dialog);
    }

    /**
     * The "hideDialog" way: the items go to ForegroundService, with no dialog.
     */
    public static void startBackgroundDownloads(Context context, ArrayList<MediaItem> items) {
        Intent startIntent = new Intent(context, ForegroundService.class);
        // The action string must match what ForegroundService checks before it starts downloading.
        startIntent.setAction("cybetor.viddownloader.foregroundservice.action.startforeground");
        ArrayList<DownloadItem> listSources = new ArrayList<>();
        for (MediaItem item : items) {
            // Type 1 is queued by its video URL with the flag true; every other type, including 8,
            // is queued by mediaUrl with the flag false.
            listSources.add(item.mediaType == 1 ? new DownloadItem(item.videoUrl, item.fileName, true) :
                    new DownloadItem(item.mediaUrl, item.fileName, false));
        }
        // An ArrayList goes through the Serializable overload of putExtra, so DownloadItem must be
        // Serializable for the extra to pass.
        startIntent.putExtra("listSources", listSources);
        context.startService(startIntent);
        // startService is asynchronous, so isRunning still shows whether the service was already
        // busy before this request, which picks the queue message.
        Toast.makeText(context, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
    }

    public void closeAndExit() {
        drawerLayout.closeDrawers();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before the two setters run, so they can apply the pending visibility
        // values to it.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        setSelectAllVisible(selectAllVisible);
        setDownloadVisibility(downloadVisibility);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the drawer icon and opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_archived) {
            Intent intent = new Intent(this, TagAct.class);
            intent.putExtra("isArchived", true);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_clear_history) {
            // Clear-history is sent to SearchFragment through its static activeInstance, not
            // through currentFragment.
            SearchFragment.activeInstance.confirmClearHistory();
        } else if (item.getItemId() == R.id.action_selectall) {
            // Select-all is a premium feature; others get the pro dialog.
            if (!prefs.getBoolean("hideAd", false)) {
                DialogHelper.showProDialog(this);
            } else if (currentFragment instanceof PopularFragment) {
                ((PopularFragment) currentFragment).adapter.toggleSelectAll();
            } else if (currentFragment instanceof LikedPostsFragment) {
                ((LikedPostsFragment) currentFragment).toggleSelectAll();
            } else if (currentFragment instanceof ProfileFragment) {
                ((ProfileFragment) currentFragment).toggleSelectAll();
            }
        } else if (item.getItemId() == R.id.action_download) {
            // Download is sent the same way as select-all but without the premium check; other
            // fragments ignore it.
            if (currentFragment instanceof PopularFragment) {
                ((PopularFragment) currentFragment).downloadSelected();
            } else if (currentFragment instanceof LikedPostsFragment) {
                ((LikedPostsFragment) currentFragment).downloadSelected();
            } else if (currentFragment instanceof ProfileFragment) {
                ((ProfileFragment) currentFragment).downloadSelected();
            }
        }
        // Every branch falls through to here, so super decides the return value even after an item
        // was handled.
        return super.onOptionsItemSelected(item);
    }
}
