/*
 * Shows the signed-in user's feed as a three-column grid and loads it in pages over OkHttp.
 * refresh() asks for the first page and RefreshCallback parses it with Gson, then hands it to
 * replacePosts on the UI thread. Scrolling to the last cell calls loadMore() with the maxId
 * cursor, and LoadMoreCallback passes the result to appendPage. Both callbacks retry a failed
 * request or a failed parse after 1000 ms, up to three times, and count the attempts in fields
 * shared with those methods. Tapping a cell opens a detail screen, and long-press selection is
 * handled by the adapter and FrA.instance.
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
import com.google.gson.JsonSyntaxException;
import com.listeners.SelectionListener;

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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cybetor.viddownloader.AlbumDetailsAct;
import cybetor.viddownloader.MovieDetailsAct;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.PhotoDetailsAct;
import cybetor.viddownloader.R;

/**
 * onItemClick reads the tapped position straight out of posts, so posts must stay in the same
 * order as the rows the adapter shows.
 */
public class FeedFragment extends android.support.v4.app.Fragment implements PicsAdapter.ItemClickListener {

    /**
     * Points at the most recently created fragment; onCreate(Bundle) overwrites it each time.
     */
    public static FeedFragment instance;
    /**
     * onCreateView builds the views only while this is null. A fragment whose view is created
     * again reuses the same views, list and cursor and does not fetch again.
     */
    View rootView;
    /**
     * maxId is the cursor from the newest page's getNextMaxId, and a null value stops the scroll
     * listener from paging. selfId comes from the "selfId" argument and goes into every feed URL.
     */
    String maxId, selfId;
    /**
     * Application context set in onCreate. It is used for the adapter, the layout manager, intents
     * and toasts, so it does not hold a reference to the activity.
     */
    Context context;

    SmoothProgressBar topProgressBar;
    CircularProgressBar loadingSpinner;
    SwipeRefreshLayout swipeRefresh;
    ArrayList<MediaItem> posts = new ArrayList<>();
    MediaGridAdapter adapter;
    TextView emptyLabel;
    RecyclerView recyclerView;

    /**
     * isLoading is set by loadMore and cleared by appendPage, by replacePosts, or when a retry
     * streak gives up. While it is true the scroll listener starts no new page. multiSelectMode
     * mirrors the adapter's selection mode.
     */
    boolean isLoading, refreshing,multiSelectMode;
    /**
     * Consecutive network failures for each kind of request. The fourth failure in a row gives up
     * and resets the count to 0.
     */
    private int refreshFailures, loadMoreFailures;
    /**
     * Consecutive body read or JSON parse failures, counted apart from network failures with the
     * same limit of four.
     */
    private int refreshParseErrors, loadMoreParseErrors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated with no parent, so the returned view is not attached here and Android
            // attaches it later through onCreateView.
            rootView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fpfeedsf, null, false);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            // Pulling down reloads the first page, and replacePosts then swaps the whole list.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    refresh();
                }
            });
            topProgressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            loadingSpinner = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            emptyLabel = (TextView) rootView.findViewById(R.id.tvLoading);
            emptyLabel.setTypeface(RepostUtils.typeface);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // appendPage only adds to posts and then calls adapter.notifyDataSetChanged(). It never hands the list to
            // the adapter again, while replacePosts swaps in a new list through setItems.
            adapter = new MediaGridAdapter(context, posts);
            adapter.setOnItemClickListener(this);
            // The adapter reports when long-press selection mode starts or ends. The flag is kept
            // so that onResume can show the select-all control in the same state again.
            adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(boolean multiselectMode) {
                    multiSelectMode=multiselectMode;
                    FrA.instance.setSelectAllVisible(multiSelectMode);

                }
            });
            recyclerView.addItemDecoration(new SpacingDecoration(5));
            // Three columns. SpacingDecoration(5) adds the gaps between cells.
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
            // Tells RecyclerView that adapter changes do not alter its own size, which saves a
            // layout pass on notifyDataSetChanged.
            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);

            // setOnScrollListener replaces any listener set before it. Only onScrolled does
            // anything here.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // A page is requested only when cells are attached, no request is running and
                    // the server has given a next cursor.
                    if (layoutManager.getChildCount() > 0 && !isLoading && maxId != null) {
                        // This is an index among the attached children, not an adapter position,
                        // and getPosition turns it into one. Example: 12 children are attached, so
                        // the last child is index 11. Its position is 47, and with 48 items 47 ==
                        // 48 - 1, so loadMore runs.
                        int lastVisibleItemPosition = layoutManager.getChildCount() - 1;
                        View lastChild = layoutManager.getChildAt(lastVisibleItemPosition);
                        int currentVisiblePosition = layoutManager.getPosition(lastChild);

                        if (currentVisiblePosition == adapter.getItemCount() - 1) {
                            // the last item is visible, fetch the next page
                           loadMore();
                        }
                    }
                }
            });

            // The first fetch happens only on the first creation of the view, because this sits
            // inside the rootView == null branch.
            refresh();
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs an attached activity. getArguments() must also be non-null, or the next line
        // throws.
        context = getActivity().getApplicationContext();
        selfId = getArguments().getString("selfId", null);
        // Set before super.onCreate, so FeedFragment.instance points at this fragment from here
        // on.
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position) {
        MediaItem item = posts.get(position);
        // The detail screen gets the item through the static RepostUtils.selectedItem. The intent
        // itself carries no extras.
        RepostUtils.selectedItem = item;


        Intent intent = new Intent();
        // replacePosts and appendPage set 8 for albums and 1 for videos. 8 opens AlbumDetailsAct,
        // 0 opens PhotoDetailsAct, and any other value, including 1, opens MovieDetailsAct.
        if (item.mediaType == 8)
        {
            intent.setClass(context, AlbumDetailsAct.class);

        } else if(item.mediaType==0)
        {
            intent.setClass(context, PhotoDetailsAct.class);

        }
        else {
            intent.setClass(context, MovieDetailsAct.class);
        }


        // Request code 123 goes to getActivity(), so whatever getActivity() does with the result handles it.
        getActivity().startActivityForResult(intent, 123);
    }

    public void toggleSelectAll() {
        // adapter is created in onCreateView, so this must not be called before the view exists.
        adapter.toggleSelectAll();


    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void downloadSelected() {
        if (adapter != null) {
            ArrayList<MediaItem> selectedItems = adapter.getSelectedItems();
            if (selectedItems.size() > 0) {
                // The selected items are handed to FrA.instance.startDownloads, and then the
                // adapter's selection is cleared.
                FrA.instance.startDownloads(selectedItems);
                adapter.clearSelection();

            } else {
                // With no selection, only a short toast tells the user to long-press and select
                // posts.
                Toast.makeText(context, "No posts are selected. Long Press & Select Multiple posts to Download.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the UI thread through ReplaceFeedTask. It returns without changing anything if the
     * views have not been built, and then the cursor and list also stay as they were.
     */
    private void replacePosts(FeedResponse feed) {
        if (adapter == null || emptyLabel == null || topProgressBar == null || loadingSpinner == null) {
            return;
        }

        // Taken from this first page. A null value means there is no second page and turns paging
        // off.
        maxId = feed.getNextMaxId();
        ArrayList<MediaItem> pagePosts = new ArrayList<>();
        List<Media> allItems = new ArrayList<Media>();
        // Plain items come first and ranked items after them, and that order is the grid order.
        // Both lists must be non-null for addAll.
        allItems.addAll(feed.getItems());
        allItems.addAll(feed.getRankedItems());
        for (Media post : allItems) {
            MediaItem newItem;
            MediaCandidates imageVersions = post.getImageVersions();

            boolean isCarousel = false;
            List<MediaVersions> carouselMedia = post.getCarouselMedia();
            // For an album, the grid thumbnail comes from the first carousel entry's images. This
            // throws if the carousel list is empty.
            if (carouselMedia != null) {
                imageVersions = carouselMedia.get(0).getImageVersions();
                isCarousel = true;
            }


            // Posts with no image versions are skipped, so the grid can hold fewer cells than the
            // feed returned.
            if (imageVersions != null) {
                // The first candidate is the largest image and the last the smallest. With one
                // candidate, both are the same URL.
                UrlWrapper largest = imageVersions.getCandidates().get(0);
                UrlWrapper smallest = imageVersions.getCandidates().get(imageVersions.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = post.getVideoVersions();

                // A non-empty video list marks a video, and only its first version is used. The
                // list itself must be non-null.
                if (videoVersions.size() > 0) {
                    VideoVersion video = videoVersions.get(0);
                    newItem = new MediaItem(largest.getUrl(), smallest.getUrl(), video.getUrl());// video url
                    newItem.mediaType = 1;
                    // Example: full name X and code Y give "X___Y___.mp4". Images get the same
                    // pattern ending in ".jpg".
                    newItem.fileName = post.getUser().getFullName() + "___" + post.getCode() + "___.mp4";
                    // Parses the text form of the width and height, so this works only when that
                    // text is a whole number such as 640.
                    newItem.videoWidth = Integer.parseInt(video.getWidth() + "");
                    newItem.videoHeight = Integer.parseInt(video.getHeight() + "");
                } else {
                    // this is an image
                    newItem = new MediaItem(largest.getUrl(), smallest.getUrl(), null);
                    newItem.fileName = post.getUser().getFullName() + "___" + post.getCode() + "___.jpg";
                }

                TextWrapper caption = post.getCaption();
                // A post with no caption gets an empty string, so caption is never null.
                newItem.caption = caption != null ? caption.getText() : "";
                // Comment and like counts are stored as text.
                newItem.commentCount = post.getCommentCount() + "";
                newItem.mediaId = post.getId() ;
                newItem.likeCount= post.getLikeCount()+"";
                newItem.userId = post.getUser().pk;
                newItem.username = post.getUser().getUsername();
                newItem.fullName = post.getUser().getFullName();
                newItem.profilePicUrl = post.getUser().getProfilePicUrl();
                newItem.liked = post.hasLiked();
                newItem.hasViewerSaved = post.hasViewerSaved();
                newItem.canViewerSave = post.canViewerSave();
                newItem.isAlbum = isCarousel;

                // Runs after the video branch, so an album that also has top-level video versions
                // still ends up with mediaType 8.
                if (isCarousel) {
                    // this is an album
                    newItem.mediaType = 8;
                    newItem.carouselMedia = new ArrayList<>();
                    // The file number starts at 1. Example: the third entry of post Y by X is
                    // "X_Y_3.jpg", with single underscores, unlike the single-item names.
                    int index = 0;
                    for (MediaVersions carouselItem : carouselMedia) {
                        index++;
                        boolean isVideo= false;
                        // Here a non-null video list counts as video, unlike the size check used
                        // for the post itself.
                        if (carouselItem.getVideoVersions() != null) {
                            isVideo = true;
                        }
                        List<UrlWrapper> candidates = carouselItem.getImageVersions().getCandidates();
                        // Video entries still take their preview URLs from the image candidates.
                        // The video URL itself goes into videoUrl below.
                        DownloadSource source = new DownloadSource(
                                candidates.get(0).getUrl(),
                                candidates.get(candidates.size() - 1).getUrl(),
                                isVideo,
                                post.getUser().getFullName() + "_" + post.getCode() + "_" +index+ (isVideo?".mp4":".jpg")
                        );

                        if(isVideo) {
                            // Takes the first video version's URL. An empty non-null list would
                            // throw here.
                            source.videoUrl=carouselItem.getVideoVersions().get(0).getUrl();
                        }
                        newItem.carouselMedia.add(source);
                    }
                }
                pagePosts.add(newItem);
            }
        }

        // The old list is dropped, and later pages from appendPage are added to this new one.
        posts = pagePosts;
        adapter.setItems(posts);


        // Clearing isLoading lets the scroll listener page again from the new cursor.
        isLoading = false;
        topProgressBar.setVisibility(View.GONE);
        refreshing = false;
        loadingSpinner.setVisibility(View.GONE);

        // Called only from here, so the "No Items" label is updated only when a refresh finishes.
        updateEmptyState();
        // swipeRefresh is not in the null guard above, but onCreateView sets it together with the
        // guarded views.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Maps each post to a MediaItem the same way replacePosts does, so any change to that mapping
     * must be made in both methods. This runs on the UI thread through AppendFeedTask.
     */
    private void appendPage(FeedResponse feed) {

        // Unlike replacePosts, this does not check topProgressBar, because it never touches it. A page
        // that arrives after a refresh has cleared isLoading belongs to the old list and is dropped.
        if (adapter == null || posts == null || loadingSpinner == null || !isLoading) {
            return;
        }

        // Moves the cursor forward. A null value from the last page ends paging.
        maxId = feed.getNextMaxId();
        ArrayList<MediaItem> pagePosts = new ArrayList<>();
        List<Media> allItems = new ArrayList<Media>();
        allItems.addAll(feed.getItems());
        allItems.addAll(feed.getRankedItems());
        for (Media post : allItems) {
            MediaItem newItem;
            MediaCandidates imageVersions = post.getImageVersions();

            boolean isCarousel = false;
            List<MediaVersions> carouselMedia = post.getCarouselMedia();
            if (carouselMedia != null) {
                imageVersions = carouselMedia.get(0).getImageVersions();
                isCarousel = true;
            }


            if (imageVersions != null) {
                UrlWrapper largest = imageVersions.getCandidates().get(0);
                UrlWrapper smallest = imageVersions.getCandidates().get(imageVersions.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = post.getVideoVersions();

                if (videoVersions.size() > 0) {
                    VideoVersion video = videoVersions.get(0);
                    newItem = new MediaItem(largest.getUrl(), smallest.getUrl(), video.getUrl());// video url
                    newItem.mediaType = 1;
                    newItem.fileName = post.getUser().getFullName() + "___" + post.getCode() + "___.mp4";
                    newItem.videoWidth = Integer.parseInt(video.getWidth() + "");
                    newItem.videoHeight = Integer.parseInt(video.getHeight() + "");
                } else {
                    // this is an image
                    newItem = new MediaItem(largest.getUrl(), smallest.getUrl(), null);
                    newItem.fileName = post.getUser().getFullName() + "___" + post.getCode() + "___.jpg";
                }

                TextWrapper caption = post.getCaption();
                newItem.caption = caption != null ? caption.getText() : "";
                newItem.commentCount = post.getCommentCount() + "";
                newItem.mediaId = post.getId() ;
                newItem.likeCount= post.getLikeCount()+"";
                newItem.userId = post.getUser().pk;
                newItem.username = post.getUser().getUsername();
                newItem.fullName = post.getUser().getFullName();
                newItem.profilePicUrl = post.getUser().getProfilePicUrl();
                newItem.liked = post.hasLiked();
                newItem.hasViewerSaved = post.hasViewerSaved();
                newItem.canViewerSave = post.canViewerSave();
                newItem.isAlbum = isCarousel;

                if (isCarousel) {
                    // this is an album
                    newItem.mediaType = 8;
                    newItem.carouselMedia = new ArrayList<>();
                    int index = 0;
                    for (MediaVersions carouselItem : carouselMedia) {
                        index++;
                        boolean isVideo= false;
                        if (carouselItem.getVideoVersions() != null) {
                            isVideo = true;
                        }
                        List<UrlWrapper> candidates = carouselItem.getImageVersions().getCandidates();
                        DownloadSource source = new DownloadSource(
                                candidates.get(0).getUrl(),
                                candidates.get(candidates.size() - 1).getUrl(),
                                isVideo,
                                post.getUser().getFullName() + "_" + post.getCode() + "_" +index+ (isVideo?".mp4":".jpg")
                        );

                        if(isVideo) {
                            source.videoUrl=carouselItem.getVideoVersions().get(0).getUrl();
                        }
                        newItem.carouselMedia.add(source);
                    }
                }
                pagePosts.add(newItem);
            }
        }

        // The new cells go after the existing ones, in the order the server sent them.
        posts.addAll(pagePosts);

        isLoading = false;
        // The adapter's select-all state is reset each time rows are added.
        adapter.resetSelectAllState();
        // Redraws every row rather than only the inserted range.
        adapter.notifyDataSetChanged();
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Called by the scroll listener only when maxId is non-null. It returns quietly if the views
     * or the application are missing.
     */
    private void loadMore() {
        if (loadingSpinner == null || MyApplication.getInstance() == null) {
            return;
        }
        // Set before the request is queued, so scroll events that arrive while it runs start no
        // second request.
        isLoading = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        OkHttpClient client = MyApplication.getInstance().getHttpClient();
        // The URL is the feed URL for selfId plus "?max_id=" and the encoded cursor.
        client.newCall(
                InstagramApi.instance.addHeaders(new Request.Builder()
                        .url(InstagramApi.instance.getUserFeedUrl(selfId) + "?max_id=" + InstagramApi.instance.encodeUrl(maxId))
                        .get()
                        .build()
                )).enqueue(new LoadMoreCallback());
    }

    /**
     * Loads the first page without max_id. The failure counters are reset when a response arrives
     * or when a streak gives up, not here.
     */
    private void refresh() {
        // Returns without a request if the views are not built yet or no HTTP client is available.
        if (topProgressBar == null || MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
            return;
        }
        topProgressBar.setVisibility(View.VISIBLE);
        refreshing = true;
        // loadingSpinner is not null-checked, because onCreateView sets it together with
        // topProgressBar.
        loadingSpinner.setVisibility(View.VISIBLE);
        OkHttpClient client = MyApplication.getInstance().getHttpClient();
        client.newCall(
                InstagramApi.instance.addHeaders(new Request.Builder()
                        .url(InstagramApi.instance.getUserFeedUrl(selfId))
                        .get()
                        .build()
                )).enqueue(new RefreshCallback());
    }

    @Override
    public void onDestroyView() {
        // Stops the pull-to-refresh animation when the view is torn down. Any exception from this
        // is ignored so teardown goes on.
        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        } catch (Exception ignored) {

        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the select-all control for whatever selection mode was active when the fragment
        // was left.
        FrA.instance.setSelectAllVisible(multiSelectMode);
        // The view needs focus in touch mode, or the key listener below would never receive the
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Reacts only to the release of the back key, so one press is handled once.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // While the selection checkboxes are showing, back hides them, clears the
                    // selection and is consumed. Otherwise false lets the activity handle back as
                    // usual.
                    if(null !=adapter && adapter.checkVisibility!=View.GONE) {
                        adapter.setCheckVisibility(View.GONE);
                        adapter.clearSelection();
                        return true;
                    }

                }
                return false;
            }
        } );

    }

    private void updateEmptyState() {
        // "No Items" is shown only when the list is empty after a refresh.
        if (posts.size() > 0) {
            emptyLabel.setVisibility(View.GONE);
        } else {
            emptyLabel.setText("No Items");
            emptyLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OkHttp calls these methods off the main thread, so all view work is posted through
     * getActivity().runOnUiThread.
     */
    class RefreshCallback implements Callback {

        /**
         * The retry is posted on the main thread, so the Handler runs on the main looper and the
         * delayed code may touch views. Each failure waits 1000 ms before trying again.
         */
        @Override
        public void onFailure(Call call, IOException e) {

            // With no getActivity(), the failure is dropped: nothing retries and the indicators stay as they
            // are.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Counts consecutive failed refreshes.
                                refreshFailures++;

                                // Failures 1, 2 and 3 each call refresh() again. The fourth gives
                                // up, so there are at most four attempts in all.
                                if (refreshFailures < 4) {
                                    refresh();
                                } else {
                                    // Reset before giving up, so a later pull-to-refresh starts a
                                    // fresh streak of four.
                                    refreshFailures = 0;
                                    // If the views are gone, the give-up stops here and the
                                    // indicators are left alone.
                                    if (topProgressBar == null || emptyLabel == null) {
                                        return;
                                    }
                                    topProgressBar.setVisibility(View.GONE);
                                    loadingSpinner.setVisibility(View.GONE);
                                    refreshing = false;
                                    isLoading = false;
                                    // The same message appears in the empty label and in a long
                                    // toast.
                                    emptyLabel.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (context != null) {
                                        Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (swipeRefresh != null) {
                                            swipeRefresh.setRefreshing(false);
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // OkHttp calls onResponse for any HTTP reply, including error statuses. Any reply ends
            // the network-failure streak even if the body does not parse.
            refreshFailures = 0;
            FeedResponse feed = null;
            try {
                // The body string is read once here. When JsonSyntaxException, or an IOException while
                // reading, is thrown, the request is retried after 1000 ms up to three times, counted in
                // refreshParseErrors.
                feed = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
                refreshParseErrors = 0;
            } catch (JsonSyntaxException | IOException e) {
                // With no activity attached, a parse failure is dropped with no retry.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshParseErrors++;

                                    // Same limit as network failures: three more attempts, then it
                                    // gives up on the fourth.
                                    if (refreshParseErrors < 4) {
                                        refresh();
                                    } else {
                                        // Reset so the next refresh starts a new streak of parse
                                        // failures.
                                        refreshParseErrors = 0;
                                        if (topProgressBar == null || emptyLabel == null) {
                                            return;
                                        }
                                        topProgressBar.setVisibility(View.GONE);
                                        loadingSpinner.setVisibility(View.GONE);
                                        refreshing = false;
                                        isLoading = false;
                                        emptyLabel.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                        if (context != null) {
                                            Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        try {
                                            if (swipeRefresh != null) {
                                                swipeRefresh.setRefreshing(false);
                                            }
                                        } catch (Exception ignored) {

                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }

            // A null feed, from a caught JsonSyntaxException or from parsing an empty body, changes nothing here and
            // leaves the indicators visible.
            if (getActivity() != null && feed != null) {
                // replacePosts touches views, so the parsed feed is handed over to the UI thread.
                getActivity().runOnUiThread(new ReplaceFeedTask(feed));
            }

        }

        /**
         * Carries the parsed feed from the OkHttp thread into replacePosts on the UI thread.
         */
        class ReplaceFeedTask implements Runnable {
            final FeedResponse feed;

            ReplaceFeedTask(FeedResponse feed) {
                this.feed = feed;
            }

            @Override
            public void run() {
                replacePosts(feed);
            }
        }
    }

    /**
     * Works like RefreshCallback but uses the load-more counters. Its retries build and queue a
     * new request directly instead of calling loadMore, so isLoading and the spinner stay as they
     * are until a page arrives or the streak gives up.
     */
    class LoadMoreCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Counts consecutive failed page loads, kept apart from
                                // refreshFailures.
                                loadMoreFailures++;

                                if (loadMoreFailures < 4) {
                                    // Returns without a new request if the application or its
                                    // client is gone.
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                        return;
                                    }
                                    OkHttpClient client = MyApplication.getInstance().getHttpClient();
                                    client.newCall(
                                            InstagramApi.instance.addHeaders(new Request.Builder()
                                                    .url(InstagramApi.instance.getUserFeedUrl(selfId + "?max_id=" + InstagramApi.instance.encodeUrl(maxId)))
                                                    .get()
                                                    .build()
                                            )).enqueue(new LoadMoreCallback());
                                } else {
                                    // Giving up clears isLoading, so the next scroll to the bottom
                                    // asks again with the same maxId.
                                    loadMoreFailures = 0;
                                    if (loadingSpinner == null) {
                                        return;
                                    }
                                    loadingSpinner.setVisibility(View.GONE);
                                    refreshing = false;
                                    isLoading = false;
                                    if (context != null) {
                                        // Only a toast is shown. The cells already loaded stay in
                                        // place.
                                        Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any HTTP reply, whatever its status, ends the network-failure streak for page loads.
            loadMoreFailures = 0;
            FeedResponse feed = null;
            try {
                // The body can be read only once. A read or parse failure goes to the retry branch
                // below with feed still null.
                feed = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
                loadMoreParseErrors = 0;
            } catch (JsonSyntaxException | IOException e) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Counts consecutive page responses that could not be read or
                                    // parsed.
                                    loadMoreParseErrors++;

                                    if (loadMoreParseErrors < 4) {

                                        if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                            return;
                                        }
                                        OkHttpClient client = MyApplication.getInstance().getHttpClient();
                                        client.newCall(
                                                InstagramApi.instance.addHeaders(new Request.Builder()
                                                        .url(InstagramApi.instance.getUserFeedUrl(selfId + "?max_id=" + InstagramApi.instance.encodeUrl(maxId)))
                                                        .get()
                                                        .build()
                                                )).enqueue(new LoadMoreCallback());
                                    } else {
                                        // Reset on giving up, and isLoading is cleared below so
                                        // that scrolling can try again.
                                        loadMoreParseErrors = 0;
                                        if (loadingSpinner == null) {
                                            return;
                                        }
                                        loadingSpinner.setVisibility(View.GONE);
                                        refreshing = false;
                                        isLoading = false;
                                        if (context != null) {
                                            Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }

            // appendPage ignores the page if isLoading has already been cleared.
            if (getActivity() != null && feed != null) {
                getActivity().runOnUiThread(new AppendFeedTask(feed));
            }

        }

        /**
         * Carries the parsed page from the OkHttp thread into appendPage on the UI thread.
         */
        class AppendFeedTask implements Runnable {
            final FeedResponse feed;

            AppendFeedTask(FeedResponse feed) {
                this.feed = feed;
            }

            @Override
            public void run() {
                appendPage(feed);
            }
        }
    }
}
