package cybetor.viddownloader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.IxbeNex.NpaGridLayoutManager;
import com.IxbeNex.PicsAdapter;
import com.IxbeNex.StoriesAdapter;
import com.IxbeNex.StoryMediaAdapter;
import com.brileza.FrA;

import java.util.ArrayList;
import java.util.List;

import app.data.ForegroundService;
import app.data.Media;
import app.data.MediaDownloader;
import app.data.MediaItem;
import app.data.RepostUtils;
import app.data.Story;
import app.data.StoryItem;
import app.data.UrlWrapper;
import app.data.UserProfile;
import app.data.VideoVersion;

/**
 * Shows the story in ProfileDetailAct.pendingStories: a header row with the story's user, then the
 * story items as a selectable grid; selected items download like posts. The "ANIM.*" extras hold
 * the screen rectangle of the button that opened it, which the list grows from; "position" is the
 * story item to scroll to (-1: none).
 */
public class StoryViewAct extends AppCompatActivity implements PicsAdapter.ItemClickListener {

    RecyclerView recyclerView;
    StoryMediaAdapter adapter;
    StoriesAdapter storiesAdapter;
    ArrayList<MediaItem> items = new ArrayList<>();
    String extraPrefix = "ANIM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storyviewact);
        Story story = ProfileDetailAct.pendingStories;
        UserProfile user = story.getUser();
        getSupportActionBar().setTitle(user.getUsername());
        // Entry 0 stands for the header row; it has no mediaUrl, so it is never selected.
        items.add(new MediaItem());
        for (Media media : story.getItems()) {
            List<UrlWrapper> candidates = media.getImageVersions().getCandidates();
            String imageUrl = candidates.get(0).getUrl();
            String thumbnailUrl = candidates.get(candidates.size() - 1).getUrl();
            List<VideoVersion> videos = media.getVideoVersions();
            MediaItem item;
            if (videos.size() > 0) {
                item = new MediaItem(imageUrl, thumbnailUrl, videos.get(0).getUrl());
                item.mediaType = 1;
                item.fileName = user.getUsername() + "___" + media.getId() + "___.mp4";
            } else {
                item = new MediaItem(imageUrl, thumbnailUrl, null);
                item.fileName = user.getUsername() + "___" + media.getId() + "___.jpg";
            }
            item.mediaId = media.getId();
            item.username = user.getUsername();
            item.fullName = user.getFullName();
            item.profilePicUrl = user.getProfilePicUrl();
            items.add(item);
        }
        ArrayList<StoryItem> storyItems = new ArrayList<>();
        storyItems.add(new StoryItem(user.getUsername(), user.getProfilePicUrl(), false));
        storiesAdapter = new StoriesAdapter(this, storyItems);
        storiesAdapter.setListener(new PicsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The user's circle opens the first story item.
                StoryViewAct.this.onItemClick(view, 1);
            }
        });
        adapter = new StoryMediaAdapter(this, items);
        adapter.setOnItemClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The header's story row exists once the header holder is made; it gets its adapter then.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView storiesView = adapter.getRecyclerView();
                if (storiesView != null && storiesView.getAdapter() == null) {
                    storiesView.setLayoutManager(new LinearLayoutManager(StoryViewAct.this, LinearLayoutManager.HORIZONTAL, false));
                    storiesView.setAdapter(storiesAdapter);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        int position = getIntent().getIntExtra("position", -1);
        if (position >= 0) {
            recyclerView.scrollToPosition(position + 1);
        }
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadSelected();
            }
        });
        if (savedInstanceState == null) {
            runEnterAnimation();
        }
    }

    /**
     * Grows the list from the opening button's rectangle, unless the orientation has changed since
     * the button was measured.
     */
    private void runEnterAnimation() {
        final Bundle extras = getIntent().getExtras();
        if (extras.getInt(extraPrefix + ".orientation") != getResources().getConfiguration().orientation) {
            return;
        }
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] screenLocation = new int[2];
                recyclerView.getLocationOnScreen(screenLocation);
                recyclerView.setPivotX(0);
                recyclerView.setPivotY(0);
                recyclerView.setScaleX((float) extras.getInt(extraPrefix + ".width") / recyclerView.getWidth());
                recyclerView.setScaleY((float) extras.getInt(extraPrefix + ".height") / recyclerView.getHeight());
                recyclerView.setTranslationX(extras.getInt(extraPrefix + ".left") - screenLocation[0]);
                recyclerView.setTranslationY(extras.getInt(extraPrefix + ".top") - screenLocation[1]);
                recyclerView.animate().setDuration(300).scaleX(1).scaleY(1).translationX(0).translationY(0);
                return true;
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Like the post grids: the item goes to the detail screen through RepostUtils.selectedItem.
        RepostUtils.selectedItem = items.get(position);
        startActivity(new Intent(this, items.get(position).mediaType == 0 ? PhotoDetailsAct.class : MovieDetailsAct.class));
    }

    private void downloadSelected() {
        ArrayList<MediaItem> selected = adapter.getSelectedItems();
        if (selected.size() == 0) {
            Toast.makeText(this, "No stories are selected. Long Press & Select Multiple stories to Download.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Like the post grids: with "hideDialog" the items go to ForegroundService, otherwise
        // MediaDownloader shows its progress dialog.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideDialog", false)) {
            FrA.startBackgroundDownloads(this, selected);
            adapter.clearSelection();
            return;
        }
        MediaDownloader downloader = new MediaDownloader(this, new MediaDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                final Snackbar snackbar = Snackbar.make(recyclerView, "Stories have been saved to Gallery", Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                        startActivity(new Intent(StoryViewAct.this, DownloadsAct.class));
                    }
                });
                snackbar.show();
            }

            @Override
            public void onFinished(boolean isCanceled) {
                Snackbar.make(recyclerView, isCanceled ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onBackground() {
                Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
            }
        });
        downloader.setDismissOnComplete(true);
        downloader.startDownload(selected, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hideAd", false), DialogHelper.createDownloadingDialog(this));
        adapter.clearSelection();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, like the post grids.
        if (adapter != null && adapter.checkVisibility != View.GONE) {
            adapter.clearSelection();
            return;
        }
        super.onBackPressed();
    }
}
