/*
 * Shows the signed-in user's liked posts as a three-column grid, filled from the liked feed with
 * OkHttp and parsed by Gson into FeedResponse. A pull to refresh fetches the first page and
 * replaceFeed swaps in a new list, while scrolling to the last item fetches the page named by
 * nextMaxId and appendPage adds it to that list. Network callbacks run off the UI thread and post
 * their work back to it; each kind of failure retries up to three times, one second apart.
 * Selection, download and select-all actions are driven from FrA's menu, and a tapped item opens a
 * details screen through RepostUtils.selectedItem.
 */
package com.brileza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.MediaGridAdapter;
import com.IxbeNex.NpaGridLayoutManager;
import com.IxbeNex.PicsAdapter;
import com.IxbeNex.SpacingDecoration;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.listeners.SelectionListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.data.DownloadSource;
import app.data.FeedResponse;
import app.data.InstagramApi;
import app.data.Media;
import app.data.MediaCandidates;
import app.data.MediaItem;
import app.data.MediaVersions;
import app.data.RepostUtils;
import app.data.TextWrapper;
import app.data.UrlWrapper;
import app.data.VideoVersion;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import cybetor.viddownloader.AlbumDetailsAct;
import cybetor.viddownloader.MovieDetailsAct;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.PhotoDetailsAct;
import cybetor.viddownloader.R;

/**
 * The adapter calls onItemClick with a position that indexes items, which works because the
 * adapter and this fragment hold the same list.
 */
public class LikedPostsFragment extends android.support.v4.app.Fragment implements PicsAdapter.ItemClickListener {
    /**
     * Set in onCreate; other code can reach the latest liked fragment through it.
     */
    public static LikedPostsFragment instance = null;
    MediaGridAdapter adapter;
    /**
     * Null until the first page arrives and after a page that returns no cursor; while null,
     * scrolling requests nothing.
     */
    String nextMaxId;
    boolean noMoreData;
    /**
     * True from the scroll trigger until appendPage, a refresh or a final give-up clears it; while
     * true, no further page is requested.
     */
    boolean loadingMore;
    CircularProgressBar loadMoreProgress;
    /**
     * Starts empty and is handed to the adapter, then replaced by replaceFeed and grown by
     * appendPage.
     */
    ArrayList<MediaItem> items = new ArrayList<>();
    View rootView;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    SmoothProgressBar refreshProgress;
    private Context context;
    private TextView emptyView;
    /**
     * Four separate counters: refresh and load-more each count parse failures and network failures
     * apart, so one kind of failure does not use up the retries of another.
     */
    private int refreshParseRetries;
    private int loadMoreParseRetries;
    private int refreshFailRetries;
    private int loadMoreFailRetries;

    /**
     * Kept so onResume can restore FrA's select-all item, which every content fragment shares.
     */
    private boolean selectionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept. Later calls return the same rootView, so the first
        // fetch happens only on first creation.
        if (rootView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            rootView = inflater.inflate(R.layout.likesf, container, false);
            swipeRefresh = rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchLatest();
                }
            });
            refreshProgress = rootView.findViewById(R.id.google_now);
            loadMoreProgress = rootView.findViewById(R.id.pbLoading);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            // context is the application context set in onCreate, which runs before onCreateView.
            adapter = new MediaGridAdapter(context, items);
            adapter.setOnItemClickListener(this);
            adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(boolean showSelectAll) {
                    selectionMode = showSelectAll;
                    // The select-all menu item is shown while the adapter reports an active
                    // selection and hidden when it ends.
                    FrA.instance.setSelectAllVisible(selectionMode);
                }
            });
            recyclerView.addItemDecoration(new SpacingDecoration(5));
            // A grid of three columns.
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
            // Fixed size lets RecyclerView skip a full layout pass when only the contents change.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Counts laid-out children, not adapter items, so it is 0 before the first
                    // layout and the check below guards getChildAt.
                    int visibleItemCount = layoutManager.getChildCount();
                    if (visibleItemCount > 0) {
                        if (!loadingMore) {
                            // A null nextMaxId means the last page gave no cursor, so scrolling
                            // stops requesting pages.
                            if (nextMaxId != null) {
                                // load the next page once the last item of the adapter is laid out
                                int lastIndex = layoutManager.getChildCount() - 1;
                                // The last laid-out child is the lowest one on screen, so its
                                // adapter position shows how far down the grid is drawn.
                                View lastChild = layoutManager.getChildAt(lastIndex);
                                // This fires only when the compared position equals the adapter's
                                // last index, e.g. 29 with 30 items. loadingMore is set first, so
                                // further scroll events cannot enqueue the same page again.
                                boolean tailVisible = layoutManager.getPosition(lastChild) == adapter.getItemCount() - 1;
                                if (tailVisible) {
                                    loadingMore = true;
                                    loadMoreProgress.setVisibility(View.VISIBLE);
                                    // The encoded cursor is added as a query string, which only
                                    // works if getLikedFeedUrl() carries no query of its own.
                                    MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getLikedFeedUrl() + "?max_id=" + InstagramApi.instance.encodeUrl(nextMaxId)).get().build())).enqueue(new LoadMoreCallback());
                                }
                            }
                        }
                    }
                }
            });
            emptyView = rootView.findViewById(R.id.tvLoading);
            emptyView.setTypeface(RepostUtils.typeface);
            // Runs only on first creation, which fetches the first page.
            fetchLatest();
        }
        return rootView;
    }

    /**
     * This does nothing, and shows no spinner, if called before the views exist or while no HTTP
     * client is available.
     */
    private void fetchLatest() {
        if (refreshProgress == null) {
            return;
        }
        if (MyApplication.getInstance() == null) {
            return;
        }
        if (MyApplication.getInstance().getHttpClient() == null) {
            return;
        }
        refreshProgress.setVisibility(View.VISIBLE);
        // No max_id is sent, so the server returns the newest page; each call enqueues a new
        // request with its own RefreshCallback.
        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getLikedFeedUrl()).get().build())).enqueue(new RefreshCallback());
    }

    private void updateEmptyView() {
        if (items == null) return;
        if (emptyView == null) return;
        // Shows "No Items" only for an empty list; a non-empty list hides the view.
        if (items.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText("No Items");
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // instance always points at the most recently created LikedPostsFragment.
        instance = this;
        // The application context outlives the activity, so the adapter and later toasts do not
        // keep the activity alive. getActivity() is non-null here because onCreate runs after
        // attach.
        this.context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View v, int position) {
        // position comes from the adapter and must be within items, which the adapter shares.
        MediaItem item = items.get(position);
        // The chosen item reaches the details screen through the static RepostUtils.selectedItem, so
        // it must be set before the intent is started.
        RepostUtils.selectedItem = item;
        Intent intent = new Intent();
        // 8 marks a carousel album and 0 a photo. Any other value, including 1 for video, opens
        // the movie screen.
        if (item.mediaType == 8) {
            intent.setClass(this.context, AlbumDetailsAct.class);
        } else if (item.mediaType == 0) {
            intent.setClass(this.context, PhotoDetailsAct.class);
        } else {
            intent.setClass(this.context, MovieDetailsAct.class);
        }
        startActivity(intent);
        // Each opened post counts toward FrA's ad refresh interval.
        FrA.instance.countAdShow();
    }

    public void downloadSelected() {
        // adapter is null before onCreateView, and then the toast branch runs.
        ArrayList<MediaItem> selectedItems = adapter == null ? null : adapter.getSelectedItems();
        if (adapter != null && !selectedItems.isEmpty()) {
            FrA.instance.startDownloads(selectedItems);
            // The selection is cleared after the hand-off so the same posts are not queued twice
            // by a second tap.
            adapter.clearSelection();
        } else {
            Toast.makeText(context, "No posts are selected. Long Press & Select Multiple posts to Download.", Toast.LENGTH_LONG).show();
        }
    }

    public void toggleSelectAll() {
        // Needs onCreateView to have run, since adapter is created there.
        adapter.toggleSelectAll();
    }

    @Override
    public void onStop() {
        // Any exception from stopping the refresh spinner is ignored, so super.onStop() always runs.
        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        } catch (Exception ignore) {
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        // The toolbar is shared with the other content fragments, so title, elevation and
        // select-all are set again on every resume.
        FrA.instance.setActionBarTitle("Liked");
        FrA.instance.getToolbar().setElevation(0f);
        FrA.instance.setSelectAllVisible(selectionMode);
        // A View.OnKeyListener only receives keys while its view holds focus, hence focusable in
        // touch mode and requestFocus.
        getView().setFocusableInTouchMode(true);
        // getView() is non-null in onResume because onCreateView has returned a view by then.
        getView().requestFocus();
        // A new listener replaces the previous one on every resume.
        getView().setOnKeyListener(new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP keeps one back press from being handled twice, once on
                // down and once on up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (adapter != null) {
                            // While checkboxes are shown, back leaves selection mode and the key
                            // is consumed. Otherwise false lets normal back handling run.
                            if (adapter.checkVisibility != View.GONE) {
                                adapter.setCheckVisibility(View.GONE);
                                // The selection is cleared together with hiding the checkboxes, so
                                // no hidden selection remains for the next download.
                                adapter.clearSelection();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        super.onResume();
    }

    /**
     * This replaces the grid with one freshly fetched page. If the views are not created yet, the
     * page is dropped and nextMaxId is left as it was.
     */
    private void replaceFeed(FeedResponse page) {
        if (adapter == null) {
            return;
        }
        if (emptyView == null) {
            return;
        }
        if (refreshProgress == null) {
            return;
        }
        // The new cursor replaces the old one, so a refresh restarts paging from the first page.
        nextMaxId = page.getNextMaxId();
        ArrayList<MediaItem> newItems = new ArrayList<>();
        List<Media> medias = new ArrayList<>();
        // Regular items come before ranked items, and the grid keeps that order.
        medias.addAll(page.getItems());
        medias.addAll(page.getRankedItems());
        for (Media media : medias) {
            // A post's own image versions are used unless it is a carousel.
            MediaCandidates bestImage = media.getImageVersions();
            boolean isCarousel = false;
            List<MediaVersions> carouselMedia = media.getCarouselMedia();
            if (carouselMedia != null) {
                // A carousel takes its grid image from its first child, so the list must not be
                // empty or get(0) throws.
                bestImage = carouselMedia.get(0).getImageVersions();
                isCarousel = true;
            }
            // Posts without image versions are left out of the grid.
            if (bestImage != null) {
                // The candidate list must not be empty. The first entry is the full image and the
                // last is the thumbnail, so with one candidate both are the same URL.
                UrlWrapper imageVersion = bestImage.getCandidates().get(0);
                UrlWrapper thumbVersion = bestImage.getCandidates().get(bestImage.getCandidates().size() - 1);
                MediaItem mediaItem;
                List<VideoVersion> videoVersions = media.getVideoVersions();
                // getVideoVersions() must not return null here. A non-empty list makes the item a
                // video, and its first version is used.
                if (videoVersions.size() > 0) {
                    // MediaItem takes the full image URL, the thumbnail URL and the video URL, in
                    // that order; a photo passes null for the video.
                    mediaItem = new MediaItem(imageVersion.getUrl(), thumbVersion.getUrl(), videoVersions.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    // For user "u1" and code "C9" this gives "u1___C9___.mp4".
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___.mp4";
                    // Width and height pass through their text form, so a value whose text is not
                    // an integer, e.g. "720.0", throws NumberFormatException and drops the whole
                    // page.
                    mediaItem.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(imageVersion.getUrl(), thumbVersion.getUrl(), null);
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___.jpg";
                }
                TextWrapper caption = media.getCaption();
                // A post without a caption gets an empty string, never null.
                mediaItem.caption = caption != null ? caption.getText() : "";
                // Counts become strings by concatenation, e.g. 12 becomes "12".
                mediaItem.commentCount = media.getCommentCount() + "";
                mediaItem.mediaId = media.getId();
                mediaItem.likeCount = media.getLikeCount() + "";
                // The user's pk is read as a field, not through a getter.
                mediaItem.userId = media.getUser().pk;
                mediaItem.username = media.getUser().getUsername();
                mediaItem.fullName = media.getUser().getFullName();
                mediaItem.liked = media.hasLiked();
                mediaItem.hasViewerSaved = media.hasViewerSaved();
                mediaItem.canViewerSave = media.canViewerSave();
                mediaItem.profilePicUrl = media.getUser().getProfilePicUrl();
                mediaItem.isAlbum = isCarousel;
                mediaItem.friendshipStatus = media.getUser().getFriendshipStatus();
                if (isCarousel) {
                    // This runs after the video branch, so a carousel post that also carried video
                    // versions ends as type 8, not 1.
                    mediaItem.mediaType = 8;
                    mediaItem.carouselMedia = new ArrayList<>();
                    // i is incremented before use, so the first child gets number 1.
                    int i = 0;
                    for (MediaVersions carouselItem : carouselMedia) {
                        i++;
                        // In a carousel child, a non-null video list alone marks it as video,
                        // unlike the size check used for the post itself.
                        boolean isVideo = carouselItem.getVideoVersions() != null;
                        // As for the post itself, the first candidate is the full image and the
                        // last is the thumbnail.
                        List<UrlWrapper> urls = carouselItem.getImageVersions().getCandidates();
                        // Child files are numbered from 1 in carousel order, e.g. "u1_C9_1.jpg",
                        // then "u1_C9_2.mp4".
                        DownloadSource carouselSource = new DownloadSource(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), isVideo, media.getUser().getUsername() + "_" + media.getCode() + "_" + i + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            // For a video child the video URL goes into videoUrl, while the image
                            // URLs serve as its preview.
                            carouselSource.videoUrl = carouselItem.getVideoVersions().get(0).getUrl();
                        }
                        mediaItem.carouselMedia.add(carouselSource);
                    }
                }
                // Posts skipped above leave no gap, so grid positions count only the kept posts.
                newItems.add(mediaItem);
            }
        }
        // From here on, items is the same list object that was passed to setItems, and appendPage
        // grows that list in place.
        this.items = newItems;
        emptyView.setVisibility(View.GONE);
        // The adapter receives the new list before the spinners are hidden, so the grid is already
        // filled when the progress indicators go away.
        adapter.setItems(newItems);
        // Clearing loadingMore here also frees the scroll trigger if a load-more was in flight
        // when the refresh arrived; appendPage then drops that page.
        loadingMore = false;
        // The load-more footer is hidden too, because any load in flight is now dropped.
        loadMoreProgress.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.GONE);
        // An empty page ends with "No Items" shown, even though the view was hidden just above.
        updateEmptyView();
        // Ends the pull-to-refresh animation when the refresh came from a swipe.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * This adds one page to the end of items. The adapter learns of the new rows only through
     * notifyDataSetChanged.
     */
    private void appendPage(FeedResponse page) {
        if (adapter == null) {
            return;
        }
        if (items == null) {
            return;
        }
        if (loadMoreProgress == null) {
            return;
        }
        // A page that arrives after a refresh has cleared loadingMore belongs to the old list.
        if (!loadingMore) {
            return;
        }
        // The cursor moves to the next page before the items are built.
        nextMaxId = page.getNextMaxId();
        // Each post is turned into a MediaItem exactly as in replaceFeed, including type, file
        // names and carousel children.
        ArrayList<MediaItem> newItems = new ArrayList<>();
        List<Media> medias = new ArrayList<>();
        medias.addAll(page.getItems());
        medias.addAll(page.getRankedItems());
        for (Media media : medias) {
            MediaCandidates bestImage = media.getImageVersions();
            boolean isCarousel = false;
            List<MediaVersions> carouselMedia = media.getCarouselMedia();
            if (carouselMedia != null) {
                bestImage = carouselMedia.get(0).getImageVersions();
                isCarousel = true;
            }
            if (bestImage != null) {
                UrlWrapper imageVersion = bestImage.getCandidates().get(0);
                UrlWrapper thumbVersion = bestImage.getCandidates().get(bestImage.getCandidates().size() - 1);
                MediaItem mediaItem;
                List<VideoVersion> videoVersions = media.getVideoVersions();
                if (videoVersions.size() > 0) {
                    mediaItem = new MediaItem(imageVersion.getUrl(), thumbVersion.getUrl(), videoVersions.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___.mp4";
                    mediaItem.videoWidth = Integer.parseInt(videoVersions.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videoVersions.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(imageVersion.getUrl(), thumbVersion.getUrl(), null);
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___.jpg";
                }
                TextWrapper caption = media.getCaption();
                mediaItem.caption = caption != null ? caption.getText() : "";
                mediaItem.commentCount = media.getCommentCount() + "";
                mediaItem.mediaId = media.getId();
                mediaItem.likeCount = media.getLikeCount() + "";
                mediaItem.userId = media.getUser().pk;
                mediaItem.username = media.getUser().getUsername();
                mediaItem.fullName = media.getUser().getFullName();
                mediaItem.profilePicUrl = media.getUser().getProfilePicUrl();
                mediaItem.liked = media.hasLiked();
                mediaItem.hasViewerSaved = media.hasViewerSaved();
                mediaItem.canViewerSave = media.canViewerSave();
                mediaItem.isAlbum = isCarousel;
                mediaItem.friendshipStatus = media.getUser().getFriendshipStatus();
                if (isCarousel) {
                    mediaItem.mediaType = 8;
                    mediaItem.carouselMedia = new ArrayList<>();
                    int i = 0;
                    for (MediaVersions carouselItem : carouselMedia) {
                        i++;
                        boolean isVideo = carouselItem.getVideoVersions() != null;
                        List<UrlWrapper> urls = carouselItem.getImageVersions().getCandidates();
                        DownloadSource carouselSource = new DownloadSource(urls.get(0).getUrl(), urls.get(urls.size() - 1).getUrl(), isVideo, media.getUser().getUsername() + "_" + media.getCode() + "_" + i + (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            carouselSource.videoUrl = carouselItem.getVideoVersions().get(0).getUrl();
                        }
                        mediaItem.carouselMedia.add(carouselSource);
                    }
                }
                newItems.add(mediaItem);
            }
        }
        // Adding to items also adds to the adapter's list, since both are the same object.
        items.addAll(newItems);
        // Clearing the flag lets the next scroll to the end request the page after this one.
        loadingMore = false;
        // Select-all state is reset before the redraw because the item count has grown.
        adapter.resetSelectAllState();
        // The whole grid is rebound because the adapter is told only that the data changed.
        adapter.notifyDataSetChanged();
        loadMoreProgress.setVisibility(View.GONE);
    }

    /**
     * This callback runs on OkHttp's worker thread, so every view change is posted to the UI
     * thread.
     */
    class RefreshCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            // Once the fragment is detached the failure is dropped: no retry is scheduled and the
            // counter is unchanged.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside the UI-thread runnable because new Handler()
                    // binds to the Looper of the calling thread, and the OkHttp callback thread
                    // has none. The retry therefore runs on the main thread one second later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The count stops on its fourth failure, so there is one request plus
                            // three retries: values 1, 2 and 3 retry, and 4 gives up. onResponse
                            // and giving up reset it, so the next refresh retries again.
                            refreshFailRetries++;
                            if (refreshFailRetries < 4) {
                                fetchLatest();
                            } else {
                                refreshFailRetries = 0;
                                // The views may be gone by the time the delayed give-up runs, and
                                // then nothing is shown.
                                if (refreshProgress == null || emptyView == null) {
                                    return;
                                }
                                refreshProgress.setVisibility(View.GONE);
                                // Clearing loadingMore here also frees the scroll trigger if a
                                // load-more was waiting.
                                noMoreData = false;
                                loadingMore = false;
                                // The empty view shows the failure message in place of the loading
                                // text.
                                emptyView.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                if (context != null) {
                                    Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                                try {
                                    if (swipeRefresh != null) {
                                        swipeRefresh.setRefreshing(false);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        /**
         * Carries the parsed page onto the UI thread, where replaceFeed touches the views.
         */
        class ReplaceRunnable implements Runnable {
            /**
             * The page is final and read only on the UI thread once run starts.
             */
            final FeedResponse page;

            ReplaceRunnable(FeedResponse page) {
                this.page = page;
            }

            public void run() {
                replaceFeed(page);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any response resets the failure count, even one with an error status, and its body
            // still goes to the parser.
            refreshFailRetries = 0;
            FeedResponse page = null;
            try {
                // parse the json data
                page = new Gson().fromJson(response.body().string(), FeedResponse.class);
                // Only a successful parse resets the parse count, so failures on one refresh add
                // up across its retries.
                refreshParseRetries = 0;
            } catch (JsonSyntaxException | IOException e) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshParseRetries++;
                                if (refreshParseRetries < 4) {
                                    // The retry starts a fresh first-page request; on success
                                    // replaceFeed handles it as usual.
                                    fetchLatest();
                                } else {
                                    refreshParseRetries = 0;
                                    if (refreshProgress == null || emptyView == null) {
                                        return;
                                    }
                                    // Give-up after parse failures resets the same state and shows
                                    // the same message as the network give-up.
                                    refreshProgress.setVisibility(View.GONE);
                                    noMoreData = false;
                                    loadingMore = false;
                                    emptyView.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (context != null) {
                                        Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (swipeRefresh != null) {
                                            swipeRefresh.setRefreshing(false);
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // page is null when parsing failed, and the delayed retry scheduled above takes over.
            if (getActivity() != null && page != null) {
                // Parsing happens on the worker thread, and only the view update is posted to the
                // UI thread.
                getActivity().runOnUiThread(new ReplaceRunnable(page));
            }
        }
    }

    /**
     * Handles one load-more page. On success it appends, and on repeated failure it hides the
     * footer spinner.
     */
    class LoadMoreCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            // A detached fragment schedules no retry, so loadingMore stays as it was.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries use whatever nextMaxId holds now, so a refresh that lands in
                            // between changes which page is asked for. loadingMore stays true
                            // through the retries, which blocks scroll-triggered loads until a
                            // success or the final give-up.
                            loadMoreFailRetries++;
                            if (loadMoreFailRetries < 4) {
                                if (MyApplication.getInstance() == null) {
                                    return;
                                }
                                if (MyApplication.getInstance().getHttpClient() == null) {
                                    return;
                                }
                                // Each retry uses a new LoadMoreCallback, and all of them share
                                // the fragment's counters.
                                MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getLikedFeedUrl() + "?max_id=" + InstagramApi.instance.encodeUrl(nextMaxId)).get().build())).enqueue(new LoadMoreCallback());
                            } else {
                                loadMoreFailRetries = 0;
                                if (loadMoreProgress == null) {
                                    return;
                                }
                                // Hiding the footer and clearing loadingMore lets a later scroll
                                // to the end try the same cursor again.
                                loadMoreProgress.setVisibility(View.GONE);
                                noMoreData = false;
                                loadingMore = false;
                                if (context != null) {
                                    Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A response of any status clears the network failure count. A parse failure counts
            // separately, in loadMoreParseRetries.
            loadMoreFailRetries = 0;
            FeedResponse page = null;
            try {
                // parse the json data
                page = new Gson().fromJson(response.body().string(), FeedResponse.class);
                // Only a successful parse resets the load-more parse count.
                loadMoreParseRetries = 0;
            } catch (JsonSyntaxException | IOException e) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same limit as for network failures: three retries, then the
                                // load-more spinner is hidden and loadingMore is released.
                                loadMoreParseRetries++;
                                if (loadMoreParseRetries < 4) {
                                    if (MyApplication.getInstance() == null) {
                                        return;
                                    }
                                    if (MyApplication.getInstance().getHttpClient() == null) {
                                        return;
                                    }
                                    // Like the network retry, this asks again for whatever page
                                    // nextMaxId names now.
                                    MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getLikedFeedUrl() + "?max_id=" + InstagramApi.instance.encodeUrl(nextMaxId)).get().build())).enqueue(new LoadMoreCallback());
                                } else {
                                    loadMoreParseRetries = 0;
                                    if (loadMoreProgress == null) {
                                        return;
                                    }
                                    loadMoreProgress.setVisibility(View.GONE);
                                    noMoreData = false;
                                    loadingMore = false;
                                    if (context != null) {
                                        Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            if (getActivity() != null && page != null) {
                // appendPage still drops the page if a refresh has cleared loadingMore in the
                // meantime.
                getActivity().runOnUiThread(new AppendRunnable(page));
            }
        }

        /**
         * Carries the parsed page onto the UI thread for appendPage.
         */
        class AppendRunnable implements Runnable {

            /**
             * The parsed page is kept until the UI thread runs appendPage.
             */
            final FeedResponse page;

            AppendRunnable(FeedResponse page) {
                this.page = page;
            }

            public void run() {
                appendPage(page);
            }
        }
    }
}
