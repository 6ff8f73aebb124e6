/*
 * Lists the downloaded videos of one folder and lets the user play, share, repost, delete, hide
 * and re-sort them. onCreate opens the preferences that onCreateView reads, and onCreateView scans
 * the folder on a worker thread into files and videos, building the adapter when the scan ends.
 * The adapter reports taps and long-presses through the two listener methods, while the toolbar
 * menu drives edit mode, the delete tasks, the hide flow and the sort dialog. All these paths
 * share the position-indexed videos list, selectedPosition and editMode, and the static instance
 * lets other screens reach reloadVideos and refreshSelectedItem.
 */
package com.brileza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.IxbeNex.SpacingDecoration;
import com.IxbeNex.VideosAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.data.MediaSourceType;
import app.data.Option;
import app.data.RepostUtils;

import cybetor.viddownloader.DialogHelper;
import cybetor.viddownloader.DownloadsAct;
import cybetor.viddownloader.MoviePlayerAct;
import cybetor.viddownloader.R;

/**
 * Shows the .mp4 and .mkv files of the app's Movies subfolder in a two-column grid. Tap plays an
 * item, long-press opens an action list, and edit mode allows multi-select. editMode must always
 * flip together with the two menu groups (defaultMenu visible when false, editedMenu visible when
 * true).
 */
public class DownloadedVideosFragment extends android.support.v4.app.Fragment implements VideosAdapter.VideoSelectListener, VideosAdapter.VideoLongClickListener {

    /**
     * False means date order and true means name order. The comparators in the background scan and
     * in reloadVideos read it. onCreateView and the sort dialog set it.
     */
    boolean sortByName;
    /**
     * The toolbar menu captured in onCreateOptionsMenu. Every switch into or out of edit mode
     * toggles the defaultMenu and editedMenu groups through this reference.
     */
    Menu menu;
    /**
     * Points to the most recently created fragment; onCreate reassigns it every time.
     */
    public static DownloadedVideosFragment instance;
    /**
     * The application context, taken in onCreate. It backs the toasts, the locker package checks,
     * the default preferences and the media unregister call in the multi-delete.
     */
    Context context;
    private AdView adView;
    TextView emptyText;
    SharedPreferences prefs;
    /**
     * One editor shared by this fragment's preference writes. Each write is followed by commit,
     * which stores the change synchronously before returning.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * The list the grid shows, in display order. Each Option's label holds an absolute file path,
     * and every position the adapter reports is an index into this list.
     */
    ArrayList<Option> videos = new ArrayList<Option>();
    private RecyclerView recyclerView;
    private VideosAdapter adapter;
    /**
     * Holds the listing made by the first load. reloadVideos re-sorts this array and does not list
     * the folder again.
     */
    File[] files;
    /**
     * True while multi-select is active. Cancel, back, a finished multi-delete and an OK hide
     * result all reset it to false.
     */
    private boolean editMode;
    /**
     * Records which hide choice was taken, so onActivityResult knows whether the hidden videos
     * leave this list.
     */
    private boolean moveMode;
    /**
     * Set by tap, long-press and "play"; read by the single delete, the move result and
     * refreshSelectedItem.
     */
    int selectedPosition;

    /**
     * setPackage limits the share to Instagram. When it is not installed, startActivity throws,
     * and the caller turns that into a toast.
     */
    private void shareToInstagram(String type, String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        Uri uri = Uri.fromFile(new File(path));
        share.setPackage("com.instagram.android");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(share);
    }

    /**
     * Reuses the delete dialog layout with relabelled buttons. MOVE sends doCut=true; KEEP A COPY
     * sends doCut=false. Both start the same action with request code 216, which onActivityResult
     * handles.
     */
    private void showHideOptions(final ArrayList<String> paths) {
        // Uses the custom dialog theme. In the reused layout, rlDelete and rlCancel carry the
        // clicks, while tvDelete and tvCancel only carry the new labels.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialogdelete, null);
        TextView tv_title = (TextView) view.findViewById(R.id.textView1);
        tv_title.setTypeface(RepostUtils.typeface);
        tv_title.setText("HIDE OPTIONS");
        TextView tv_dtext = (TextView) view.findViewById(R.id.tv_dialogText);
        tv_dtext.setTypeface(RepostUtils.typeface);
        tv_dtext.setText("choose option for your selected video(s)");
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.tvDelete)).setText("MOVE");
        ((TextView) view.findViewById(R.id.tvCancel)).setText("KEEP A COPY");
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                switch (view.getId()) {
                    case R.id.rlDelete:
                        // Must be set before the activity starts, because onActivityResult reads
                        // it when the result comes back.
                        moveMode = true;
                        // This is an implicit custom action, so the system looks for an app that
                        // declares it. If none does, startActivityForResult throws and the catch
                        // shows the locker update dialog instead.
                        intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                        intent.putExtra("doCut", true);
                        intent.putExtra("type", "insta_vids");
                        intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                        try {
                            startActivityForResult(intent, 216);
                        } catch (Exception e) {
                            DialogHelper.showLockerUpdateDialog(DownloadsAct.instance);
                        }
                        // The dialog closes whether or not the activity could be started.
                        dialog.dismiss();
                        break;
                    case R.id.rlCancel:
                        moveMode = false;
                        intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                        intent.putExtra("doCut", false);
                        intent.putExtra("type", "insta_vids");
                        intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
                        try {
                            startActivityForResult(intent, 216);
                        } catch (Exception e) {
                            DialogHelper.showLockerUpdateDialog(DownloadsAct.instance);
                        }
                        dialog.dismiss();
                        break;
                }
            }
        };
        View moveButton = view.findViewById(R.id.rlDelete);
        moveButton.setOnClickListener(onClickListener);
        View keepCopyButton = view.findViewById(R.id.rlCancel);
        keepCopyButton.setOnClickListener(onClickListener);
        dialog.show();
    }

    /**
     * Called after each change to videos. emptyText is the tvLoading view, so it keeps its
     * inflated content until the first load finishes and calls this.
     */
    private void updateEmptyView() {
        if (videos.size() > 0)
            emptyText.setVisibility(View.GONE);
        else {
            emptyText.setText("You don't have any saved videos");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void showItemActions(final int position) {
        // The order of these labels must match the case indices 0 to 4 below.
        final CharSequence[] items = {"Share", "Repost", "Delete", "Hide into locker", "Select Multiple"};
        // Each row passes its index i to the switch below. position is the long-pressed item,
        // captured as final so the listener can use it.
        AlertDialog builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialogTheme).setTitle("Take Action").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        Intent share = new Intent(Intent.ACTION_SEND);
                        Uri uri = Uri.fromFile(new File(videos.get(position).label));
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // every third share carries the promo text
                        int randomThree = prefs.getInt("randomThree", 2);
                        if (randomThree % 3 == 0) {
                            String sharingText = "Video shared from Instagram by CybeTor app." + "\n" + "link.example/app";
                            share.putExtra(Intent.EXTRA_TEXT, sharingText);
                        }
                        // This counter uses the same key and the same default preferences as the
                        // multi-select share, so both share paths advance one shared count. It
                        // starts at 2, so the first share adds no text and the second (value 3)
                        // does.
                        prefsEditor.putInt("randomThree", ++randomThree);
                        prefsEditor.commit();
                        startActivity(Intent.createChooser(share, "Share video using"));
                        break;
                    case 1:
                        try {
                            shareToInstagram("video/*", videos.get(position).label);
                        } catch (Exception e) {
                            Toast.makeText(DownloadedVideosFragment.this.getActivity(), "Instagram is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // The dialog is hosted on DownloadsAct.instance. The delete task starts
                        // only after the user confirms.
                        DialogHelper.showDeleteDialog(DownloadsAct.instance, new DialogHelper.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Deletes selectedPosition, which onItemLongClick set to this same
                                // position before opening the list.
                                new DeleteVideoTask(selectedPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        break;
                    case 3:
                        // The hide flow takes a list of paths, so the single item is wrapped in a
                        // one-element list. The same options dialog also serves the multi-select
                        // hide from the menu.
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(videos.get(position).label);

                        // Hiding requires the locker package. Without it, only its prompt dialog
                        // is shown.
                        if (!DialogHelper.isPackageInstalled("calc.gallery.lock", context.getPackageManager()))
                            DialogHelper.showCalcVaultDialog(DownloadsAct.instance);
                        else
                            showHideOptions(list);
                        break;
                    case 4:
                        // Entering multi-select from a long-press starts with the pressed item
                        // selected.
                        menu.setGroupVisible(R.id.defaultMenu, false);
                        menu.setGroupVisible(R.id.editedMenu, true);
                        editMode = true;
                        adapter.selectItem(position, View.VISIBLE);
                        break;
                }
            }
        }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        final View view = inflater.inflate(R.layout.myvideof, container, false);
        // With hideAd set, no ad is requested. rl_ad becomes visible only from the listener below,
        // so an ad that never arrives leaves it as inflated.
        boolean isVipAccount = prefs.getBoolean("hideAd", false);
        if (!isVipAccount) {
            // adView stays null when no ad is requested. That is why onResume, onPause and
            // onDestroy check it before calling resume, pause and destroy.
            adView = (AdView) view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    view.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }
        emptyText = (TextView) view.findViewById(R.id.tvLoading);
        emptyText.setTypeface(RepostUtils.typeface);
        // The resulting path is Movies/<dirname> on external storage.
        final String moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + getActivity().getResources().getString(R.string.dirname);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new SpacingDecoration(5));
        // 0 means date order and 1 means name order. Any non-zero stored value is treated as name
        // order.
        int sortPos = prefs.getInt("sortByPosition", 0);
        sortByName = sortPos != 0;
        // Cleared before the scan refills it, so a rebuilt view does not append to the last load.
        videos.clear();
        // Only doInBackground touches the file system. onPostExecute runs on the main thread and
        // is the only step that touches the views.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                 File root = new File(moviesDir);
                // Creates the folder on first run. listFiles still returns null if the path is not
                // a readable directory, hence the null checks below.
                if (!root.exists())
                    root.mkdirs();

                // files is written here on a worker thread. reloadVideos later re-sorts and
                // re-reads the same array on its caller's thread.
                files = root.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String fileName = pathname.getName();
                        // The match is case-sensitive, so "clip.MP4" is not listed.
                        if (fileName.endsWith(".mp4") || fileName.endsWith(".mkv"))
                            return true;
                        else
                            return false;
                    }
                });
                if (files != null)
                    Arrays.sort(files, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareFiles((File) o1, (File) o2);
                        }

                        public int compareFiles(File file1, File file2) {
                            if (sortByName)
                                return file1.getName().compareTo(file2.getName());
                            else {
                                // The long timestamps are boxed so that compareTo can be used.
                                // Files with equal times keep their listed order, because
                                // Arrays.sort on objects is stable.
                                Long modified1 = file1.lastModified();
                                Long modified2 = file2.lastModified();
                                return modified1.compareTo(modified2);
                            }
                        }
                    });
                // videos is filled on the worker thread, and the new adapter over it is only
                // created afterwards, in onPostExecute.
                if (files != null)
                    for (File file : files)
                        videos.add(new Option(file.getAbsolutePath()));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Skips all view setup if any of these is null when the task finishes.
                if (getActivity() != null && videos != null && recyclerView != null) {
                    if (!videos.isEmpty()) {
                        // Reversing the ascending date order puts the newest first. For example,
                        // files modified at 10, 20 and 30 show as 30, 20, 10. Name order is kept
                        // as sorted.
                        if (!sortByName)
                            Collections.reverse(videos);
                        // The hint is shown once, on the first load that finds at least one video.
                        // The flag is then cleared.
                        if (DownloadsAct.instance.preferences.getBoolean("hintDownload", true)) {
                            DialogHelper.showHintDialog(getActivity(), MediaSourceType.TYPE_DOWNLOADS);
                            DownloadsAct.instance.editor.putBoolean("hintDownload", false);
                            DownloadsAct.instance.editor.commit();
                        }
                    }
                    // A new adapter is built on every load of the view, over the same videos list
                    // object the fragment keeps.
                    adapter = new VideosAdapter(getActivity(), videos);
                    NpaGridLayoutManager npaGridLayoutManager = new NpaGridLayoutManager(getActivity().getApplicationContext(), 2);
                    recyclerView.setLayoutManager(npaGridLayoutManager);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);
                    adapter.setSelectListener(DownloadedVideosFragment.this);
                    adapter.setLongClickListener(DownloadedVideosFragment.this);
                    updateEmptyView();
                }
            }
        };
        // The thread-pool executor lets this scan run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onItemSelect(int pos) {
        selectedPosition = pos;
        String path = videos.get(pos).label;
        Intent intent = new Intent(getActivity(), MoviePlayerAct.class);
        intent.putExtra("videoPath", path);
        // index carries the item's position in the current display order.
        intent.putExtra("index", pos);
        getActivity().startActivityForResult(intent, 123);
        DownloadsAct.instance.showInterstitial();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the hide flow (216) is handled here. A move drops the selected entries in
        // multi-select, or else the long-pressed one. "Keep a copy" leaves the list as is, but
        // both choices leave edit mode.
        if (requestCode == 216 && resultCode == Activity.RESULT_OK) {
            if (moveMode) {
                ArrayList<Option> selectedVideos = adapter.getSelectedVideos();
                // An empty selection means the hide came from a single long-press. remove with an
                // int drops by index, so selectedPosition must still point at that item when the
                // result arrives.
                if (selectedVideos.size() > 0)
                    videos.removeAll(selectedVideos);
                else
                    videos.remove(selectedPosition);
            }
            editMode = false;
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
            // The selection is cleared only after the list has been trimmed, and updateEmptyView
            // then reflects the final count.
            adapter.clearSelection();
            updateEmptyView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // prefs is the default store of the application context, the same store the multi-share
        // path opens at its share step.
        instance = this;
        setHasOptionsMenu(true);
        // getActivity is attached by the time onCreate runs. prefs and prefsEditor must exist
        // before onCreateView, which reads hideAd and sortByPosition from them.
        context = getActivity().getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's inflater is used instead of the inflater argument. Both fill the menu
        // that was passed in.
        getActivity().getMenuInflater().inflate(R.menu.frag_toolbar, menu);
        this.menu = menu;
        // A recreated menu is matched to the current editMode, so selection mode survives menu
        // rebuilds.
        if (!editMode) {
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
        } else {
            menu.setGroupVisible(R.id.defaultMenu, false);
            menu.setGroupVisible(R.id.editedMenu, true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds the list from the cached files in the current sort order. When reloadPictures is
     * true, it copies the sort flag to PicturesFragment so both lists follow the same choice.
     */
    public void reloadVideos(boolean reloadPictures) {
        // The list is emptied and refilled in place, so videos stays the same object throughout.
        videos.clear();
        if (files != null)
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareFiles((File) o1, (File) o2);
                }

                public int compareFiles(File file1, File file2) {
                    if (sortByName)
                        return file1.getName().compareTo(file2.getName());
                    else {
                        Long modified1 = file1.lastModified();
                        Long modified2 = file2.lastModified();
                        return modified1.compareTo(modified2);
                    }
                }
            });
        if (files != null)
            for (File file : files)
                if (file.exists())
                    videos.add(new Option(file.getAbsolutePath()));
        // Applies the same reversal as the first load, so both paths yield the same order.
        if (!sortByName)
            Collections.reverse(videos);
        // The adapter receives the refilled list directly. No new adapter is created here.
        adapter.setVideos(videos);
        // PicturesFragment is reached through its static instance. If that is null, or
        // reloadPictures is false, only this list is rebuilt.
        if (PicturesFragment.instance != null) {
            if (reloadPictures) {
                PicturesFragment.instance.sortByName = sortByName;
                PicturesFragment.instance.reloadPictures(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Early returns for empty selections return true without calling super. All other cases
        // fall through to super.onOptionsItemSelected(item) and return its result.
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            // Cancel is one of the ways out of multi-select. Like back, it restores the default
            // menu and drops the selection.
            case R.id.item_cancel:
                editMode = false;
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
                adapter.clearSelection();
                break;
            case R.id.item_delete:
                // Held in a final local so the confirm callback can hand it to DeleteVideosTask.
                // An empty selection stops at the toast, with no dialog shown.
                final ArrayList<Option> selected = adapter.getSelectedVideos();
                if (selected.size() < 1) {
                    Toast.makeText(context, "No items selected to delete", Toast.LENGTH_SHORT).show();
                    return result;
                }
                DialogHelper.showDeleteDialog(DownloadsAct.instance, new DialogHelper.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        new DeleteVideosTask(selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                break;
            case R.id.item_edit:
                if (videos.size() < 1) {
                    Toast.makeText(getActivity(), "There is no items to edit", Toast.LENGTH_SHORT).show();
                    return result;
                }
                menu.setGroupVisible(R.id.defaultMenu, false);
                menu.setGroupVisible(R.id.editedMenu, true);
                editMode = true;
                // Unlike entering from the long-press list, position -1 is passed here.
                adapter.selectItem(-1, View.VISIBLE);
                break;
            case R.id.item_hide:
                // Paths are used instead of Option objects, because the hide intent carries them
                // as a string list extra.
                ArrayList<String> hidePaths = adapter.getSelectedPaths();
                if (hidePaths.isEmpty()) {
                    Toast.makeText(context, "Please select some items to lock", Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (!DialogHelper.isPackageInstalled("calc.gallery.lock", context.getPackageManager()))
                    DialogHelper.showCalcVaultDialog(DownloadsAct.instance);
                else
                    showHideOptions(hidePaths);
                break;
            case R.id.item_play:
                if (videos.size() < 1) {
                    Toast.makeText(context, "There is no items to play", Toast.LENGTH_SHORT).show();
                    return result;
                }
                // Plays from the first item of the current order, meaning the newest file or the
                // first by name. It uses startActivity, so no result comes back.
                selectedPosition = 0;
                String path = videos.get(selectedPosition).label;
                Intent intent = new Intent(getActivity(), MoviePlayerAct.class);
                intent.putExtra("videoPath", path);
                intent.putExtra("index", 0);
                startActivity(intent);
                break;
            case R.id.item_selectall:
                adapter.toggleSelectAll();
                break;
            case R.id.item_share:
                // Shares every selected file in one ACTION_SEND_MULTIPLE intent. The chooser title
                // counts the files; for example, three files give "Share 3 videos using..".
                final ArrayList<String> paths = adapter.getSelectedPaths();
                if (paths.size() < 1) {
                    Toast.makeText(context, "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
                    return result;
                }
                Intent newIntent = new Intent();
                newIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                newIntent.putExtra(Intent.EXTRA_SUBJECT, "Share video with..");
                newIntent.setType("video/*");
                ArrayList<Uri> fileUris = new ArrayList<Uri>();
                for (String selectedPath : paths)
                    fileUris.add(Uri.fromFile(new File(selectedPath)));
                // Same default preferences and key as the single share, so the one-in-three text
                // counts both kinds of share together.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                // The text is added whenever the stored count is a multiple of three. So counts 3,
                // 6 and 9 add it, while 4, 5, 7 and 8 do not. The count is stored one higher after
                // each share.
                int randomThree = preferences.getInt("randomThree", 2);
                if (randomThree % 3 == 0) {
                    String sharingText = "Videos shared from Instagram by CybeTor app." + "\n" + "link.example/app";
                    newIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                }
                editor.putInt("randomThree", ++randomThree);
                editor.commit();
                // The Uri list is parcelable, as ACTION_SEND_MULTIPLE expects for EXTRA_STREAM.
                // The text decision above does not change which files are attached.
                newIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                String title = "Share " + fileUris.size() + " videos using..";
                startActivity(Intent.createChooser(newIntent, title));
                break;
            case R.id.item_sort:
                final int sortPosition = prefs.getInt("sortByPosition", 0);
                // SortDialogFragment is shown through the activity's platform FragmentManager, not
                // through the support manager that holds this fragment.
                FragmentManager fm = getActivity().getFragmentManager();
                SortDialogFragment sortDialogFragment = new SortDialogFragment();
                Bundle args = new Bundle();
                args.putInt("position", sortPosition);
                sortDialogFragment.setArguments(args);
                sortDialogFragment.setSortListener(new SortDialogFragment.SortListener() {
                    public void onSortSelected(int position) {
                        // Compares with the value captured when the dialog opened. Picking the
                        // current choice writes and reloads nothing.
                        if (sortPosition != position) {
                            prefsEditor.putInt("sortByPosition", position);
                            prefsEditor.commit();
                            // A position other than 0 or 1 is still saved but leaves sortByName as
                            // it was. On the next creation, any non-zero value means name order.
                            switch (position) {
                                case 0:
                                    sortByName = false;
                                    break;
                                case 1:
                                    sortByName = true;
                                    break;
                            }
                            reloadVideos(true);
                        }
                    }
                });
                sortDialogFragment.show(fm, "alert_dialog_radio");
                break;
            default:
                break;
        }
        // Reached after every break, including cancel, delete and sort, so super decides the
        // return value for every item handled without an early return.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Removes the entry at selectedPosition from the adapter. It does nothing before the adapter
     * exists.
     */
    public void refreshSelectedItem() {
        // Only the adapter is called here. updateEmptyView is not run afterwards.
        if (adapter != null)
            adapter.removeItem(selectedPosition);
    }

    @Override
    public void onItemLongClick(int position) {
        selectedPosition = position;
        showItemActions(position);
    }

    /**
     * Deletes one file. The media entry is unregistered only if File.delete succeeds, but the
     * adapter item is removed either way.
     */
    class DeleteVideoTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * Fixed at construction. The background step reads videos at this index when it runs, not
         * when the task was created.
         */
        int position;

        public DeleteVideoTask(int position) {
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the fragment's own videos list, not a copy, on the worker thread.
            Option video = videos.get(position);
            File file = new File(video.label);
            // File.delete returns false instead of throwing when the file cannot be removed.
            if (file.delete())
                RepostUtils.unregisterMedia(getActivity(), file, "video/*");
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is not cancelable, so it stays on screen until onPostExecute dismisses
            // it.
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
        protected void onPostExecute(Void result) {
            try {
                // isShowing keeps dismiss from being called on a dialog that is no longer shown.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (adapter != null)
                    adapter.removeItem(position);
                updateEmptyView();
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The field videos shadows the fragment's list. It holds only the selection, and
     * progressDialog max equals its size.
     */
    class DeleteVideosTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        ArrayList<Option> videos;

        public DeleteVideosTask(ArrayList<Option> videos) {
            this.videos = videos;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each selected file is tried in order, and one failed delete does not stop the loop.
            File file;
            int counter = 0;
            for (Option v : videos) {
                file = new File(v.label);
                if (file.delete()) {
                    // Explicit outer reference because of the shadowing field. Only files that
                    // were actually deleted leave the fragment's list.
                    DownloadedVideosFragment.this.videos.remove(v);
                    // Uses the application context here, while the single-file delete passes
                    // getActivity.
                    RepostUtils.unregisterMedia(context, file, "video/*");
                }
                ++counter;
                // Counts every attempt, including failed deletes, so 5 selected files always step
                // the bar from 1 to 5.
                publishProgress(counter);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Hosted on DownloadsAct.instance, the same activity the delete confirmation dialog
            // uses.
            progressDialog = new ProgressDialog(DownloadsAct.instance, R.style.CustomAlertDialogTheme);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Deleting videos...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(videos.size());
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the running attempt count published by doInBackground.
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // editMode is reset first, so the fragment has left edit mode even if a later line
                // in this block throws.
                editMode = false;
                // Runs after the background removals, so the empty view reflects only the deleted
                // files.
                updateEmptyView();
                // The shadowing field is passed here, so the adapter receives the whole selection,
                // including any item whose file could not be deleted.
                adapter.removeItems(videos);
                adapter.clearSelection();
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
            } catch (Exception ex) {
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onResume() {
        // adView is null when hideAd is set, and then each ad lifecycle call is skipped.
        if (adView != null)
            adView.resume();
        // The view must be focusable in touch mode and hold focus, or the key listener below
        // receives no key events.
        getView().setFocusableInTouchMode(true);
        // getView is non-null here, because onCreateView always returns the inflated view.
        getView().requestFocus();
        // back key leaves the selection mode first
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acting only on key-up handles one press once. Returning true consumes back only
                // when it leaves edit mode; otherwise back proceeds normally.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (editMode == true) {
                        editMode = false;
                        menu.setGroupVisible(R.id.defaultMenu, true);
                        menu.setGroupVisible(R.id.editedMenu, false);
                        adapter.clearSelection();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pauses the ad while the fragment is not in the foreground. This matches the resume call
        // in onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroys the ad view before super, so it is released together with the fragment.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }
}
