/*
 * Shows the image files in a public pictures subfolder as a three-column grid and lets the user
 * view, share, repost, delete, set as wallpaper, or hand them to an external locker app. onCreate
 * must run before onCreateView, because it sets up the preferences and application context that
 * onCreateView reads. onCreateView lists and sorts the folder on a background thread into the
 * static pictures list, then builds the adapter on the main thread. Long-press and toolbar actions
 * change the selectionMode and moveMode flags, and those flags decide which menu group is visible.
 * Delete and locker results remove entries from that shared list, and updateEmptyState refreshes
 * the "no pictures" label.
 */
package com.brileza;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.NpaGridLayoutManager;
import com.IxbeNex.PicsAdapter;
import com.IxbeNex.SpacingDecoration;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.data.MediaSourceType;
import app.data.Option;
import app.data.RepostUtils;

import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.R;
import cybetor.viddownloader.ViewImageAct;

/**
 * Acts as the adapter's tap and long-press listener, so every grid gesture ends up in onItemClick
 * or onItemLongClick below.
 */
public class PicturesFragment extends Fragment implements PicsAdapter.ItemClickListener, PicsAdapter.PicLongClickListener {

    /**
     * Set in onCreateView, so it stays null until the view has been created once; other screens
     * reach this fragment through it.
     */
    public static PicturesFragment instance;
    /**
     * Static, so the one list outlives any single fragment and is shared with whatever else reads
     * it; onCreateView and reloadPictures clear it before refilling.
     */
    public static ArrayList<Option> pictures = new ArrayList();

    private String picturesDirPath;
    private RecyclerView recyclerView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context appContext;
    TextView emptyView;
    private AdView adView;
    Menu optionsMenu;


    private PicsAdapter pictureAdapter;
    /**
     * True sorts by file name in ascending order; false sorts by modification time, which the
     * reverse step then turns into newest first.
     */
    boolean sortByName;
    /**
     * selectionMode shows the edit menu group and makes back leave selection; moveMode records
     * whether the last locker request was a move, so onActivityResult knows whether to drop the
     * items.
     */
    private boolean selectionMode, moveMode;
    /**
     * The folder listing from the last scan; reloadPictures re-sorts this array and does not list
     * the folder again, so files added later only appear after a new onCreateView.
     */
    File[] pictureFiles;
    /**
     * Remembers the long-pressed row so that a single-item move to the locker can remove it in
     * onActivityResult.
     */
    private int selectedPosition;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle bundle) {

        final View view = inflater.inflate(R.layout.mypicsf, container, false);
        instance = this;

        // The ad is only requested when the "hideAd" preference is false, and its container is
        // made visible only once an ad has loaded.
        if (!prefs.getBoolean("hideAd", false)) {
            adView = (AdView) view.findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    view.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

            });
        }

        // Cleared before the background scan so that re-creating the view does not append the same
        // files a second time.
        pictures.clear();
        // The stored sort choice is an index: 0 means by date, and any other value means by name.
        sortByName = prefs.getInt("sortByPosition", 0) != 0;
        emptyView = (TextView) view.findViewById(R.id.tvLoading);
        picturesDirPath = Environment.getExternalStoragePublicDirectory((Environment.DIRECTORY_PICTURES)) + "/"
                + getActivity().getResources().getString(R.string.dirname);
        emptyView.setTypeface(RepostUtils.typeface);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new SpacingDecoration(5));

        // Listing and sorting the folder runs on the thread pool so file I/O stays off the main
        // thread; onPostExecute then builds the adapter on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                File picsDir = new File(picturesDirPath);
                // Only names ending in .jpg, .png or .gif are kept, and the match is
                // case-sensitive, so "A.JPG" is skipped; listFiles returns null when the folder is
                // missing, which both null checks below cover.
                pictureFiles = picsDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String n = file.getName();
                        return n.endsWith(".jpg") || n.endsWith(".png") || n.endsWith(".gif");
                    }
                });

                if (pictureFiles != null) {
                    // Sorts ascending by name or by lastModified; for example, files modified at
                    // 10, 30 and 20 come out as 10, 20, 30.
                    Arrays.sort(pictureFiles, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return sortByName ? o1.getName().compareTo(o2.getName()) : Long.valueOf(o1.lastModified()).compareTo(Long.valueOf(o2.lastModified()));
                        }
                    });
                }

                if (pictureFiles != null) {
                    for (File f : pictureFiles) {
                        pictures.add(new Option(f.getAbsolutePath()));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may have been detached while the scan ran, in which case there is
                // no activity to build the grid in.
                if (getActivity() == null || pictures == null || recyclerView == null) {
                    return;
                }

                if (!pictures.isEmpty()) {
                    // Reverses the ascending date order to newest first, so 10, 20, 30 becomes 30,
                    // 20, 10; name order is left ascending.
                    if (!sortByName) Collections.reverse(pictures);
                    // The downloads hint is shown once, only when there is at least one picture,
                    // and the flag is then written false through the activity's editor.
                    if (DownloadsAct.instance.preferences.getBoolean("hintDownload", true)) {
                        DialogHelper.showHintDialog(getActivity(), MediaSourceType.TYPE_DOWNLOADS);
                        DownloadsAct.instance.editor.putBoolean("hintDownload", false);
                        DownloadsAct.instance.editor.commit();
                    }
                }

                // The adapter and listeners are attached even when the list is empty, so the
                // toolbar actions always find a non-null pictureAdapter after this point.
                pictureAdapter = new PicsAdapter(getActivity(), pictures);
                NpaGridLayoutManager mLayoutManager = new NpaGridLayoutManager(appContext, 3);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(pictureAdapter);
                pictureAdapter.setOnItemClickListener(PicturesFragment.this);
                pictureAdapter.setOnItemLongClickListener(PicturesFragment.this);
                updateEmptyState();
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only the row index is passed, so the opened screen must read the same list in the same
        // order for the index to point at the right picture.
        Intent intent = new Intent(appContext, ViewImageAct.class);
        intent.putExtra("position", position);
        getActivity().startActivityForResult(intent, 123);
        DownloadsAct.instance.showInterstitial();
    }

    @Override
    public void onItemLongClick(final int position) {
        // Stored in the field as well as captured in the closures, so onActivityResult can still
        // reach it after the dialog has closed.
        selectedPosition = position;
        CharSequence options[] = new CharSequence[]{"Share", "Repost", "Delete", "Set as wallpaper", "Hide into locker", "Select Multiple"};
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogTheme);
        mBuilder.setTitle("Take Action");
        mBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The which values follow the order of the options array: 0 Share, 1 Repost, 2
                // Delete, 3 wallpaper, 4 locker, 5 Select Multiple.
                switch (which) {
                    case 1:
                        try {
                            // Starting the share fails with an exception when no app handles the
                            // package-targeted intent, and that failure is shown as a toast.
                            shareToInstagram("image/*", pictures.get(position).label);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "Instagram is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pictures.get(position).label)));
                        // Every third share carries the promo text
                        int tag = prefs.getInt("randomThree", 2);
                        if (tag % 3 == 0) {
                            intent.putExtra(Intent.EXTRA_TEXT, "Picture shared from Instagram by CybeTor app." + "\napp-link.example/download");
                        }
                        // The counter goes up on every share; for example, a stored 2 gives no
                        // text and saves 3, then the next share has 3 % 3 == 0, carries the text
                        // and saves 4.
                        prefsEditor.putInt("randomThree", ++tag);
                        prefsEditor.commit();

                        startActivity(Intent.createChooser(intent, "Share Picture Via.."));
                        break;
                    case 2:
                        // Deletion only starts after the user confirms, and it runs on the thread
                        // pool through DeleteSingleTask using the captured position.
                        DialogHelper.showDeleteDialog(DownloadsAct.instance, new DialogHelper.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                new DeleteSingleTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        break;
                    case 3:
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                Toast.makeText(getActivity(), "Applying...", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Decoding the full-size file and setting the wallpaper both run
                                // in the background; the returned Boolean picks which toast is
                                // shown.
                                Bitmap bitmap = BitmapFactory.decodeFile(pictures.get(position).label);
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());
                                // A file that does not decode gives no bitmap to set.
                                if (bitmap == null) {
                                    return false;
                                }
                                try {
                                    wallpaperManager.setBitmap(bitmap);
                                    // Asks for the screen size stored in RepostUtils as the
                                    // wallpaper's desired dimensions after the bitmap has been
                                    // set.
                                    wallpaperManager.suggestDesiredDimensions(RepostUtils.screenWidth, RepostUtils.screenHeight);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean set) {
                                Toast.makeText(getActivity(), set ? "Wallpaper Set" : "Unable to set wallpaper", Toast.LENGTH_SHORT).show();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case 4:
                        // The locker takes a list of paths, so the single picture is wrapped in a
                        // one-element list.
                        final ArrayList<String> selectedPaths = new ArrayList<>();
                        selectedPaths.add(pictures.get(position).label);
                        // When the locker package is present the move/copy choice is offered;
                        // otherwise a dialog about the locker app is shown.
                        if (DialogHelper.isPackageInstalled("calc.gallery.lock", appContext.getPackageManager())) {
                            showLockOptions(selectedPaths);
                        } else {
                            DialogHelper.showCalcVaultDialog(DownloadsAct.instance);
                        }
                        break;

                    case 5:
                        // Switches the toolbar to the edit group and pre-selects the long-pressed
                        // row, the same state that the edit menu item enters.
                        optionsMenu.setGroupVisible(R.id.defaultMenu, false);
                        optionsMenu.setGroupVisible(R.id.editedMenu, true);
                        selectionMode = true;
                        pictureAdapter.selectItem(position, View.VISIBLE);
                        break;
                }
            }
        });
        mBuilder.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the fragment's toolbar items would not be inflated, and optionsMenu
        // would stay null for the code that toggles its groups.
        setHasOptionsMenu(true);
        appContext = getActivity().getApplicationContext();
        // prefs and prefsEditor must exist before onCreateView, which reads "hideAd" and
        // "sortByPosition" from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.frag_toolbar, menu);
        optionsMenu = menu;
        // The menu can be re-created at any time, so the visible group is rebuilt from
        // selectionMode rather than assumed to be the default.
        if (!selectionMode) {
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
        } else {
            menu.setGroupVisible(R.id.defaultMenu, false);
            menu.setGroupVisible(R.id.editedMenu, true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Early exits return true; every other branch falls through to the superclass result at
        // the end.
        boolean handled = true;
        switch (menuItem.getItemId()) {

            case R.id.item_share:
                // Takes the paths picked in the adapter; with none picked, a toast is shown and no
                // intent is sent.
                final ArrayList<String> selectedItems = pictureAdapter.getSelectedPaths();
                if (selectedItems.size() < 1) {
                    Toast.makeText(appContext, "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
                    return handled;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share Picture with..");
                intent.setType("image/jpeg");
                ArrayList<Uri> files = new ArrayList<>();

                for (String path : selectedItems) {
                    files.add(Uri.fromFile(new File(path)));
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = preferences.edit();
                // Every third share carries the promo text
                int fileType = preferences.getInt("randomThree", 2);
                if (fileType % 3 == 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, "Pictured shared from Instagram by CybeTor app." + "\napp-link.example/download");
                }
                // Uses the same "randomThree" counter as the single share, so single and multiple
                // shares advance one shared sequence.
                editor.putInt("randomThree", ++fileType);
                editor.commit();
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                startActivity(Intent.createChooser(intent, "Share " + files.size() + " pictures using.."));
                break;

            case R.id.item_edit:
                // Selection mode is refused on an empty list; pictureAdapter.selectItem(-1, ...)
                // then enters selection without choosing a row.
                if (pictures.size() < 1) {
                    Toast.makeText(getActivity(), "There is no items to edit", Toast.LENGTH_SHORT).show();
                    return handled;
                }
                optionsMenu.setGroupVisible(R.id.defaultMenu, false);
                optionsMenu.setGroupVisible(R.id.editedMenu, true);
                selectionMode = true;
                pictureAdapter.selectItem(-1, View.VISIBLE);
                break;

            case R.id.item_play:
                if (pictures.size() < 1) {
                    Toast.makeText(appContext, "There is no items to play", Toast.LENGTH_SHORT).show();
                    return handled;
                }
                // Opens the viewer in "play" mode with no position, unlike a tap, which passes the
                // tapped index.
                Intent playIntent = new Intent(appContext, ViewImageAct.class);
                playIntent.putExtra("play", true);
                startActivityForResult(playIntent, 123);
                break;
            case R.id.item_cancel:
                // Cancel leaves selection mode: the flag, the menu groups and the adapter's
                // selection are all reset together.
                selectionMode = false;
                optionsMenu.setGroupVisible(R.id.defaultMenu, true);
                optionsMenu.setGroupVisible(R.id.editedMenu, false);
                pictureAdapter.clearSelection();
                break;
            case R.id.item_sort:
                // The current index is captured here so the listener can skip a reload when the
                // user picks the same option again.
                int sortPosition = prefs.getInt("sortByPosition", 0);
                final FragmentManager fragmentManager = getActivity().getFragmentManager();
                SortDialogFragment sortDialog = new SortDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("position", sortPosition);
                sortDialog.setArguments(bundle);
                sortDialog.setSortListener(new SortDialogFragment.SortListener() {
                    @Override
                    public void onSortSelected(int position) {
                        if (sortPosition == position) {
                            return;
                        }
                        prefsEditor.putInt("sortByPosition", position);
                        prefsEditor.commit();
                        // Only 0 and 1 change the flag; any other index is saved but leaves
                        // sortByName as it was.
                        switch (position) {
                            case 0:
                                sortByName = false;
                                break;
                            case 1:
                                sortByName = true;
                                break;
                        }
                        // Passing true also re-sorts the videos list with the same order.
                        reloadPictures(true);
                    }
                });
                sortDialog.show(fragmentManager, "alert_dialog_radio");
                break;
            case R.id.item_hide:
                // Paths come from the adapter's selection; with none selected, a toast is shown
                // and the locker is not contacted.
                final ArrayList<String> hiddenFiles = pictureAdapter.getSelectedPaths();
                if (hiddenFiles.isEmpty()) {
                    Toast.makeText(appContext, "Please select some items to lock", Toast.LENGTH_SHORT).show();
                    return handled;
                }
                if (DialogHelper.isPackageInstalled("calc.gallery.lock", appContext.getPackageManager())) {
                    showLockOptions(hiddenFiles);
                } else {
                    DialogHelper.showCalcVaultDialog(DownloadsAct.instance);
                }
                break;

            case R.id.item_delete:
                // The selected Option objects are captured before the confirm dialog, so the task
                // deletes what was selected at this moment.
                final ArrayList<Option> selected = pictureAdapter.getSelectedItems();
                if (selected.size() < 1) {
                    Toast.makeText(appContext, "No items selected to delete", Toast.LENGTH_SHORT).show();
                    return handled;
                }
                DialogHelper.showDeleteDialog(DownloadsAct.instance, new DialogHelper.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        new DeleteMultipleTask(selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                break;

            case R.id.item_selectall:
                // Toggling is left to the adapter, which decides between selecting all rows and
                // clearing them.
                pictureAdapter.toggleSelectAll();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 215: result of the locker's hide activity
        if (requestCode == 215) {
            // Any result other than OK leaves the list and the selection untouched.
            if (resultCode == Activity.RESULT_OK) {
                // Only a move removes pictures here; "keep a copy" leaves the files, so the grid
                // keeps them too.
                if (moveMode) {
                    ArrayList<Option> selectedItems = pictureAdapter.getSelectedItems();
                    // A multi-select move removes every selected item; when nothing is selected,
                    // the move came from a long-press, so the stored selectedPosition is removed
                    // instead.
                    if (selectedItems.size() > 0) {
                        pictures.removeAll(selectedItems);
                    } else {
                        pictures.remove(selectedPosition);
                    }
                }
                // After an OK result the screen always returns to the default menu and clears the
                // selection, whatever moveMode was.
                selectionMode = false;
                optionsMenu.setGroupVisible(R.id.defaultMenu, true);
                optionsMenu.setGroupVisible(R.id.editedMenu, false);
                pictureAdapter.clearSelection();
                updateEmptyState();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes through the adapter so the grid updates, then refreshes the empty label from the
     * shared list.
     */
    public void removeItemAt(int position) {
        pictureAdapter.removeItem(position);
        updateEmptyState();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        // The root view must be focusable and focused to receive key events, which is what the
        // back handling below relies on.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts on key release; a back press in selection mode is consumed to exit
                // selection, and any other key returns false so the activity handles it.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (selectionMode) {
                            selectionMode = false;
                            optionsMenu.setGroupVisible(R.id.defaultMenu, true);
                            optionsMenu.setGroupVisible(R.id.editedMenu, false);
                            pictureAdapter.clearSelection();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        super.onResume();
    }


    public void reloadPictures(boolean resortOtherList) {
        // Rebuilds the shared list from the cached array, skipping files that no longer exist on
        // disk, such as ones deleted elsewhere.
        pictures.clear();
        if (pictureFiles != null) {
            Arrays.sort(pictureFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return sortByName ? o1.getName().compareTo(o2.getName()) : Long.valueOf(o1.lastModified()).compareTo(Long.valueOf(o2.lastModified()));
                }
            });
        }
        if (pictureFiles != null) {
            for (File f : pictureFiles) {
                if (f.exists()) pictures.add(new Option(f.getAbsolutePath()));
            }
        }

        // Same newest-first rule as the first load, so both paths produce the same order.
        if (!sortByName) Collections.reverse(pictures);
        this.pictureAdapter.setItems(pictures);

        // The other fragment is reloaded with false, so it does not call back here and the two
        // reloads cannot loop.
        if (DownloadedVideosFragment.instance != null && resortOtherList) {
            DownloadedVideosFragment.instance.sortByName = sortByName;
            DownloadedVideosFragment.instance.reloadVideos(false);
        }

    }

    /**
     * Reuses the delete dialog layout, relabelling its two buttons "MOVE" and "KEEP A COPY"; both
     * send the paths to the locker through the same custom action.
     */
    private void showLockOptions(final ArrayList<String> selectedPaths) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialogdelete, null);
        TextView message = (TextView) dialogView.findViewById(R.id.textView1);
        message.setText("HIDE OPTIONS");

        TextView text = (TextView) dialogView.findViewById(R.id.tv_dialogText);
        text.setTypeface(RepostUtils.typeface);
        text.setText("choose option for your selected picture(s)");
        dialog.setContentView(dialogView);

        TextView tvDelete = (TextView) dialogView.findViewById(R.id.tvDelete);
        tvDelete.setText("MOVE");
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        tvCancel.setText("KEEP A COPY");
        dialogView.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveMode is set before the activity starts, so that onActivityResult knows to
                // remove the moved pictures from the list.
                moveMode = true;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", true);
                intent.putExtra("type", "insta_pics");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, selectedPaths);
                try {
                    // When no activity handles the action, the exception leads to the locker
                    // update dialog instead.
                    startActivityForResult(intent, 215);
                } catch (Exception e) {
                    DialogHelper.showLockerUpdateDialog(DownloadsAct.instance);
                }
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy mode leaves the files in place, so onActivityResult will not remove
                // anything from the list.
                moveMode = false;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", false);
                intent.putExtra("type", "insta_pics");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, selectedPaths);
                try {
                    startActivityForResult(intent, 215);
                } catch (Exception e) {
                    DialogHelper.showLockerUpdateDialog(DownloadsAct.instance);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Targets the single package set on the intent, so startActivity throws when it is not
     * installed; the Repost caller catches that.
     */
    private void shareToInstagram(final String mimeType, final String path) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType(mimeType);
        Uri uri = Uri.fromFile(new File(path));
        share.setPackage("com.instagram.android");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(share);
    }

    @Override
    public void onPause() {
        // Pauses the ad when it was created; adView stays null when ads are hidden, hence the null
        // checks here and in onDestroy.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Deletes several files in the background with a horizontal progress bar counting one step per
     * file, then removes the successful ones from the grid on the main thread.
     */
    class DeleteMultipleTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;
        /**
         * Inside this task, pictures means the selection passed in, which hides the fragment's
         * static list of the same name.
         */
        ArrayList<Option> pictures;
        /**
         * The selected items whose files were deleted; they leave the shared list on the main
         * thread, in onPostExecute.
         */
        ArrayList<Option> deleted = new ArrayList<>();

        public DeleteMultipleTask(ArrayList<Option> pictures) {
            this.pictures = pictures;
        }

        @Override
        protected void onPreExecute() {
            // The dialog's maximum is the selection size, and each file processed advances the bar
            // by one, whether its deletion succeeded or not.
            progressDialog = new ProgressDialog(DownloadsAct.instance, R.style.CustomAlertDialogTheme);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Deleting files...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(pictures.size());
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int counter = 0;
            // Only files whose delete returns true are recorded and unregistered from the media
            // store; failed ones remain on screen.
            for (Option op : pictures) {
                File file = new File(op.label);
                if (file.delete()) {
                    deleted.add(op);
                    RepostUtils.unregisterMedia(appContext, file, "image/*");
                }
                publishProgress(++counter);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The dialog is dismissed first, then the adapter drops only the deleted items and
                // the screen leaves selection mode.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                selectionMode = false;
                pictureAdapter.removeItems(deleted);
                updateEmptyState();
                pictureAdapter.clearSelection();
                optionsMenu.setGroupVisible(R.id.defaultMenu, true);
                optionsMenu.setGroupVisible(R.id.editedMenu, false);
            } catch (Exception e) {
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the running count from doInBackground, for example 2 after the second
            // of 5 files.
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }

    /**
     * Deletes one file by its list position; the position is read again in the background, so it
     * must still point at the same row when the task runs.
     */
    class DeleteSingleTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        int position;
        boolean deleted;

        public DeleteSingleTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity(), R.style.CustomAlertDialogTheme);
            progressDialog.setMessage("Please wait..");
            progressDialog.setTitle("deleting..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Option option = pictures.get(position);
            File file = new File(option.label);
            // The result is kept in a field so that onPostExecute only removes the row when the
            // file was actually deleted.
            deleted = file.delete();
            if (deleted) {
                RepostUtils.unregisterMedia(getActivity(), new File(option.label), "image/*");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A file that could not be deleted stays in the grid.
                if (pictureAdapter != null && deleted) {
                    pictureAdapter.removeItem(position);
                }
                updateEmptyState();
            } catch (Exception e) {
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Reads the shared static list, so it must be called after any change to that list for the
     * label to match.
     */
    private void updateEmptyState() {
        if (pictures.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText("You don't have any saved pictures");
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
