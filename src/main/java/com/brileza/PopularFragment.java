/*
 * Shows a three-column grid of posts from the explore feed URL given by InstagramApi, fetched in
 * pages with OkHttp and parsed with Gson. loadPopular requests the first page when the view is
 * created and on swipe refresh. InitialLoadCallback parses it off the main thread and hands it to
 * replaceResults on the UI thread, which swaps in a whole new list. Scrolling to the last cell
 * sends a max_id request, and its LoadMoreCallback leads to appendResults, which adds to the list.
 * isLoading and nextPageId gate paging, and four counters drive one-second retries for network and
 * parse failures.
 */
package com.brileza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

public class PopularFragment extends Fragment implements PicsAdapter.ItemClickListener {
    /**
     * Set in onCreate to the most recently created fragment.
     */
    public static PopularFragment instance;
    /**
     * Backing list for the grid: replaceResults swaps in a new list, appendResults adds to the
     * current one, and onItemClick indexes into it with the adapter position.
     */
    ArrayList<app.data.MediaItem> items = new ArrayList();
    MediaGridAdapter adapter;
    private Context context;
    SmoothProgressBar progressBar;
    /**
     * These four count consecutive failures: network and JSON parse failures, each for the first
     * page and for later pages. A network counter resets on any HTTP response and a parse counter
     * on a successful parse. The retry runnables stop retrying once a counter reaches 4.
     */
    private int initialFailureCount = 0;
    private int initialParseFailureCount = 0;
    private int moreFailureCount = 0;
    private int moreParseFailureCount = 0;
    CircularProgressBar circularProgress;
    /**
     * True while a next-page request is in flight, so onScrolled starts no other. appendResults,
     * replaceResults and the give-up branches of the callbacks clear it.
     */
    boolean isLoading;

    /**
     * max_id of the next page, taken from each parsed response; while it is null, scrolling
     * requests nothing more.
     */
    String nextPageId;
    private TextView emptyView;
    private boolean selectAllVisible;
    boolean isFetching;
    SwipeRefreshLayout swipeRefresh;
    View rootView;
    RecyclerView recyclerView;
    /**
     * Turns one parsed page into MediaItems and adds them to the end of items. When the adapter,
     * the list or the spinner is null, as before onCreateView has run, the page is dropped whole
     * and isLoading stays set.
     */
    private void appendResults(FeedResponse response) throws IOException {
        if (this.adapter != null && this.items != null && this.circularProgress != null) {
            // Overwritten even when the response carries no next id, and a null here ends paging.
            this.nextPageId = response.getNextMaxId();
            ArrayList itemsToAppend = new ArrayList();
            List<Media> mediaList = new ArrayList();
            // Plain items come before ranked items, so the grid keeps that order within each page.
            mediaList.addAll(response.getItems());
            mediaList.addAll(response.getRankedItems());
            for (Media media : mediaList) {
                List cropImageVersions;
                MediaVersions childMedia;
                MediaCandidates sourceImage = media.getImageVersions();
                List<MediaVersions> carouselMediaList = media.getCarouselMedia();
                boolean isAlbum = false;
                // For an album the thumbnail comes from the first child, so the carousel list must
                // hold at least one child.
                if (carouselMediaList != null) {
                    childMedia = carouselMediaList.get(0);
                    sourceImage = childMedia.getImageVersions();
                    isAlbum = true;
                }
                // A post whose image versions are null is left out of the page entirely.
                if (sourceImage != null) {
                    // Candidate 0 becomes the large image and the last candidate the small one.
                    // With three candidates that is index 0 and index 2; with one, both are the
                    // same URL.
                    UrlWrapper largeImage = sourceImage.getCandidates().get(0);
                    UrlWrapper smallImage = sourceImage.getCandidates().get(sourceImage.getCandidates().size() - 1);
                    List<VideoVersion> videos = media.getVideoVersions();
                    MediaItem mediaItem;
                    // size() is called on the video list directly, so getVideoVersions must return
                    // a list here, empty for image posts. The first video version supplies the URL
                    // and the size.
                    if (videos.size() > 0) {
                        mediaItem = new MediaItem(largeImage.getUrl(), smallImage.getUrl(), videos.get(0).getUrl());
                        // 1 marks a video, 8 an album
                        mediaItem.mediaType = 1;

                        // Example: user u and id 42 give u___42___.mp4, with three underscores on
                        // each side.
                        mediaItem.fileName = media.getUser().getUsername()+"___"+media.getId()+"___.mp4";
                        // Concatenating with an empty string turns the value into text before
                        // parsing, so a width that is not an int written as text throws
                        // NumberFormatException.
                        mediaItem.videoWidth = Integer.parseInt("" + videos.get(0).getWidth());
                        mediaItem.videoHeight = Integer.parseInt("" + videos.get(0).getHeight());
                    } else {
                        // Image posts get no video URL, and mediaType keeps the value MediaItem
                        // gives it; onItemClick sends mediaType 0 to the photo screen.
                        mediaItem = new MediaItem(largeImage.getUrl(), smallImage.getUrl(), null);
                        mediaItem.fileName = media.getUser().getUsername()+"___"+media.getId()+"___.jpg";
                    }
                    TextWrapper caption = media.getCaption();
                    // A missing caption is stored as an empty string rather than null.
                    mediaItem.caption = caption != null ? caption.getText() : "";
                    // Counts are stored as text, e.g. a like count of 17 becomes "17".
                    mediaItem.likeCount = "" + media.getLikeCount();
                    mediaItem.takenAt = media.getTakenAt();
                    mediaItem.commentCount = "" + media.getCommentCount();
                    mediaItem.profilePicUrl = media.getUser().profilePicUrl;
                    mediaItem.username = media.getUser().getUsername();
                    mediaItem.fullName = media.getUser().getFullName();
                    mediaItem.shortcode = media.getCode();
                    mediaItem.mediaId = media.getId();
                    mediaItem.location = media.getLocationName();
                    mediaItem.viewCount = media.getViewCount();
                    mediaItem.userId=media.getUser().getPk();
                    mediaItem.isAlbum = isAlbum;
                    mediaItem.verified = media.getUser().isVerified();
                    // mediaType 8 overwrites any 1 set above, so an album is routed to the album
                    // screen even when the post also lists videos.
                    if (isAlbum) {

                        mediaItem.mediaType = 8;
                        mediaItem.carouselMedia = new ArrayList();
                        // Children are numbered from 1 for their file names.
                        int carouselIndex = 0;
                        for (MediaVersions carouselMedia : carouselMediaList) {
                            carouselIndex++;
                            boolean isVideo = false;
                            // A child counts as a video whenever its video list is non-null,
                            // whatever its size.
                            if (carouselMedia.getVideoVersions() != null) {
                                isVideo = true;
                            }
                            MediaCandidates mc = carouselMedia.getImageVersions();
                            cropImageVersions = mc.getCandidates();

                            // Each child keeps its own first and last candidate URLs. File names
                            // use single underscores plus the index, e.g. user u and id 42 give
                            // u_42_1.jpg and u_42_2.mp4.
                            DownloadSource ds = new DownloadSource(((UrlWrapper) cropImageVersions.get(0)).getUrl(),((UrlWrapper) cropImageVersions.get(cropImageVersions.size()-1)).getUrl(),isVideo,
                                    media.getUser().getUsername()+"_"+media.getId()+"_"+carouselIndex+(isVideo?".mp4":".jpg"));
                            if(isVideo)
                            ds.videoUrl=carouselMedia.getVideoVersions().get(0).getUrl();

                            mediaItem.carouselMedia.add(ds);
                        }
                    }

                    itemsToAppend.add(mediaItem);
                }
            }
            // Runs on the main thread through AppendPageRunnable, so the list grows on the thread
            // the RecyclerView reads it on. The page is added in one step after every post is
            // converted.
            items.addAll(itemsToAppend);
            this.isLoading = false;
            this.adapter.resetSelectAllState();
            this.adapter.notifyDataSetChanged();
            // Hides the bottom spinner that onScrolled showed when it sent the request.
            circularProgress.setVisibility(View.GONE);
        }
    }
    /**
     * Shows "No Items" when the list is empty and hides the text otherwise. It does nothing before
     * the views exist.
     */
    private void updateEmptyView() {
        if (items != null && emptyView != null) {
            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setText("No Items");
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Builds MediaItems from a first page the same way appendResults does, then replaces the whole
     * list, so a refresh drops all earlier pages. The conversion steps below match appendResults
     * line for line, so a change to one belongs in both. Nothing happens when the adapter, the
     * empty view or the top progress bar is null.
     */
    private void replaceResults(FeedResponse response) throws IOException {
        if (this.adapter != null && this.emptyView != null && progressBar != null) {
            // Paging restarts from this page, so later scrolling continues after the refreshed
            // first page.
            this.nextPageId = response.getNextMaxId();
            ArrayList itemsToReplace = new ArrayList();
            List<Media> mediaList = new ArrayList();
            mediaList.addAll(response.getItems());
            mediaList.addAll(response.getRankedItems());

            for (Media media : mediaList) {
                MediaCandidates sourceImage = media.getImageVersions();
                List<MediaVersions> carouselMediaList = media.getCarouselMedia();
                boolean isAlbum = false;
                if (carouselMediaList != null) {
                    MediaVersions childMedia = carouselMediaList.get(0);
                    sourceImage = childMedia.getImageVersions();
                    isAlbum = true;
                }
                if (sourceImage != null) {
                    UrlWrapper largeImage = sourceImage.getCandidates().get(0);
                    UrlWrapper smallImage = sourceImage.getCandidates().get(sourceImage.getCandidates().size() - 1);
                    List<VideoVersion> videos = media.getVideoVersions();
                    MediaItem mediaItem;
                    if (videos.size() > 0) {
                        mediaItem = new MediaItem(largeImage.getUrl(), smallImage.getUrl(), videos.get(0).getUrl());
                        mediaItem.mediaType = 1;

                        mediaItem.fileName = media.getUser().getUsername()+"___"+media.getId()+"___.mp4";
                        mediaItem.videoWidth = Integer.parseInt("" + videos.get(0).getWidth());
                        mediaItem.videoHeight = Integer.parseInt("" + videos.get(0).getHeight());
                    } else {
                        mediaItem = new MediaItem(largeImage.getUrl(), smallImage.getUrl(), null);
                        mediaItem.fileName = media.getUser().getUsername()+"___"+media.getId()+"___.jpg";
                    }
                    TextWrapper caption = media.getCaption();
                    mediaItem.caption = caption != null ? caption.getText() : "";
                    mediaItem.likeCount = "" + media.getLikeCount();
                    mediaItem.takenAt = media.getTakenAt();
                    mediaItem.commentCount = "" + media.getCommentCount();
                    mediaItem.profilePicUrl = media.getUser().profilePicUrl;
                    mediaItem.username = media.getUser().getUsername();
                    mediaItem.fullName = media.getUser().getFullName();
                    mediaItem.shortcode = media.getCode();
                    mediaItem.mediaId = media.getId();
                    mediaItem.location = media.getLocationName();
                    mediaItem.viewCount = media.getViewCount();
                    mediaItem.userId=media.getUser().getPk();
                    mediaItem.isAlbum = isAlbum;
                    mediaItem.verified = media.getUser().isVerified();
                    if (isAlbum) {

                        mediaItem.mediaType = 8;
                        mediaItem.carouselMedia = new ArrayList();
                        int carouselIndex = 0;

                        for (MediaVersions carouselMedia : carouselMediaList) {
                            carouselIndex++;
                            boolean isVideo = false;
                            if (carouselMedia.getVideoVersions() != null) {
                                isVideo = true;
                            }
                            MediaCandidates mc = carouselMedia.getImageVersions();
                            List<UrlWrapper> cropImageVersions = mc.getCandidates();
                            DownloadSource ds = new DownloadSource(cropImageVersions.get(0).getUrl(),cropImageVersions.get(cropImageVersions.size()-1).getUrl(),isVideo,
                                    media.getUser().getUsername()+"_"+media.getId()+"_"+carouselIndex+(isVideo?".mp4":".jpg"));

                            if(isVideo) {
                                ds.videoUrl = carouselMedia.getVideoVersions().get(0).getUrl();
                            }
                            mediaItem.carouselMedia.add(ds);

                        }


                    }

                    itemsToReplace.add(mediaItem);
                }
            }
            // A new list object replaces the old one, which is why it is passed to the adapter
            // through setItems.
            items = itemsToReplace;

            // Hidden first; updateEmptyView then shows it again with "No Items" when the page
            // produced nothing.
            emptyView.setVisibility(View.GONE);
            this.adapter.setItems(this.items);
                    this.isLoading = false;
            progressBar.setVisibility(View.GONE);
                    updateEmptyView();
                    // swipeRefresh has no null check of its own: onCreateView assigns it before
                    // progressBar, so the guard on progressBar covers it.
                    swipeRefresh.setRefreshing(false);




        }
    }

    /**
     * Builds the view once and keeps it in rootView. When the fragment's view is requested again,
     * the same view comes back with its list and scroll state, and no new first-page request is
     * sent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.likesf, container, false);
            this.swipeRefresh = this.rootView.findViewById(R.id.swiperefresh);
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadPopular();
                }
            });
            this.progressBar = this.rootView.findViewById(R.id.google_now);
            this.circularProgress = this.rootView.findViewById(R.id.pbLoading);
            this.recyclerView = this.rootView.findViewById(R.id.recycler_view);
            // context is already set here, because onCreate runs before onCreateView.
            this.adapter=new MediaGridAdapter(this.context,this.items);
            this.adapter.setOnItemClickListener(this);
            // selectAllVisible keeps the last reported visibility so onResume() can restore it when the screen
            // comes back.
            this.adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(boolean isAnySelected) {
                    selectAllVisible=isAnySelected;
                    FrA.instance.setSelectAllVisible(selectAllVisible);
                }
            });
            this.recyclerView.addItemDecoration(new SpacingDecoration(5));
            // Three cells per row.
            final NpaGridLayoutManager layoutManager=new NpaGridLayoutManager(this.context, 3);
            this.recyclerView.setLayoutManager(layoutManager);
            // Tells RecyclerView that its own size does not depend on the adapter contents, so
            // item changes need no full relayout of the list.
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setAdapter(this.adapter);


            this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {
                    super.onScrollStateChanged(recyclerView1, newState);
                }
                @Override
                public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                    super.onScrolled(recyclerView1, dx, dy);

                    // request the next page once the last item is on screen
                    if(layoutManager.getChildCount()>0){
                        if (!isLoading) {
                            if(nextPageId!=null) {
                                boolean load=false;
                                // The last attached child is the bottom-most cell on screen. A
                                // request starts only when its adapter position is the final one:
                                // with 30 items and the bottom cell at position 29, 29 == 30 - 1,
                                // so load becomes true.
                                int lastIndex = layoutManager.getChildCount()-1;

                                    View view=layoutManager.getChildAt(lastIndex);
                                    if (layoutManager.getPosition(view) == adapter.getItemCount() - 1)
                                        load = true;

                                if (load) {
                                    // Set before enqueueing, so the scroll events that arrive
                                    // before the response send no second request for the same
                                    // page.
                                    isLoading=true;
                                    circularProgress.setVisibility(View.VISIBLE);
                                    // Same explore URL as loadPopular, with the page marker
                                    // appended as ?max_id= after InstagramApi.encodeUrl has
                                    // encoded it.
                                    MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getExploreFeedUrl() + "?max_id=" +
                                            InstagramApi.instance.encodeUrl(nextPageId)).get().build()))
                                            .enqueue(new LoadMoreCallback());
                                }
                            }
                        }
                    }

                        }
            });
            this.emptyView = this.rootView.findViewById(R.id.tvLoading);
            this.emptyView.setTypeface(RepostUtils.typeface);
            // progressBar is assigned above, so the null check in loadPopular passes and the first
            // page is requested.
            loadPopular();
        }
        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both must be set before onCreateView builds the adapter. The application context is
        // kept, which outlives the activity.
        instance = this;
        this.context = this.getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }
    /**
     * Sends the first-page request with no max_id. It does nothing, with no message, before
     * onCreateView has set progressBar or while the shared HTTP client is unavailable. It is
     * called on view creation, on swipe refresh and by the InitialLoadCallback retries.
     */
    private void loadPopular() {
        if (this.progressBar != null&&MyApplication.getInstance()!=null&& MyApplication.getInstance().getHttpClient()!=null) {
            this.progressBar.setVisibility(View.VISIBLE);
            MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getExploreFeedUrl()).get().build()))
                    .enqueue(new InitialLoadCallback());
        }
    }

    @Override
    public void onItemClick(View v, int pos) {
        // pos comes from the adapter and must be a valid index into items.
        MediaItem item = this.items.get(pos);
        // The intent carries no extras. The chosen item reaches the detail screen through
        // RepostUtils.selectedItem.
        RepostUtils.selectedItem = item;
        Intent intent = new Intent();
        // 8 opens the album screen, 0 the photo screen, and any other value, such as 1 for videos,
        // the movie screen.
        if (item.mediaType == 8) {
            intent.setClass(this.context, AlbumDetailsAct.class);
        } else if (item.mediaType == 0) {
            intent.setClass(this.context, PhotoDetailsAct.class);
        } else {
            intent.setClass(this.context, MovieDetailsAct.class);
        }
        startActivity(intent);
        // Called after every item click, whichever screen was opened.
        FrA.instance.countAdShow();
    }


    /**
     * Passes the items checked in the grid to FrA.instance.startDownloads, then clears the checks.
     */
    public void downloadSelected() {
        ArrayList<MediaItem> selectedItems = this.adapter == null ? null : this.adapter.getSelectedItems();
        // The adapter null check comes first, so isEmpty is never called on the null list that a
        // missing adapter gives.
        if (this.adapter == null || selectedItems.isEmpty()) {
            Toast.makeText(this.context, "No posts are selected. Long Press & Select Multiple posts to Download.", Toast.LENGTH_LONG).show();
            return;
        }

        FrA.instance.startDownloads(selectedItems);
        this.adapter.clearSelection();

    }

    /**
     * Handles the first-page response. OkHttp calls it on a background thread, so every UI change
     * is posted with runOnUiThread.
     */
    class InitialLoadCallback implements Callback {
        InitialLoadCallback() {
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            // When getActivity() is null the failure is dropped, with no retry and no message.
            if (PopularFragment.this.getActivity() != null) {
                // The Handler is created inside this runnable so it binds to the main thread's
                // Looper. new Handler() on OkHttp's thread, which has no Looper, would throw.
                PopularFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // retry up to three times, one second apart
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Counts this failure. At 1, 2 or 3 the request is sent again, and
                                // at 4 the error is shown, so one request can be attempted four
                                // times in all.
                                PopularFragment.this.initialFailureCount++;
                                if (PopularFragment.this.initialFailureCount < 4) {
                                    loadPopular();
                                } else if (PopularFragment.this.progressBar != null&&PopularFragment.this.emptyView!=null) {
                                    PopularFragment.this.progressBar.setVisibility(View.GONE);
                                    PopularFragment.this.isFetching = false;
                                    isLoading=false;
                                    String error = "No data retrieved. Please check internet, restart app or try again after some time";
                                    emptyView.setText(error);
                                    if (PopularFragment.this.context != null)
                                        Toast.makeText(PopularFragment.this.context, error, Toast.LENGTH_LONG).show();
                                    // Any exception from stopping the refresh animation is
                                    // swallowed.
                                    try {
                                        if (PopularFragment.this.swipeRefresh != null) {
                                            PopularFragment.this.swipeRefresh.setRefreshing(false);
                                        }
                                    } catch (Exception ex) {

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
            // Any HTTP response resets the network counter, whatever its status code, and its body
            // is parsed either way.
            PopularFragment.this.initialFailureCount = 0;
            FeedResponse result = null;
            try {
                // The whole body is read on this background thread. Only JsonSyntaxException is
                // caught, so other exceptions go back to OkHttp.
                result = new Gson().fromJson(response.body().string(), FeedResponse.class);
                initialParseFailureCount = 0;
            } catch (JsonSyntaxException e) {
                // A parse failure leaves result null, so no page is shown. The same one-second
                // retry and give-up steps as onFailure then run, counted in
                // initialParseFailureCount.
                if (PopularFragment.this.getActivity() != null) {
                    PopularFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    PopularFragment.this.initialParseFailureCount++;
                                    if (PopularFragment.this.initialParseFailureCount < 4) {
                                        loadPopular();
                                    } else if (PopularFragment.this.progressBar != null&&PopularFragment.this.emptyView!=null) {
                                        PopularFragment.this.progressBar.setVisibility(View.GONE);
                                        PopularFragment.this.isFetching = false;
                                        isLoading=false;
                                        String error = "No data retrieved. Please check internet, restart app or try again after some time";
                                        emptyView.setText(error);
                                        if (PopularFragment.this.context != null)
                                            Toast.makeText(PopularFragment.this.context, error, Toast.LENGTH_LONG).show();
                                        try {
                                            if (PopularFragment.this.swipeRefresh != null) {
                                                PopularFragment.this.swipeRefresh.setRefreshing(false);
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            // The page is dropped when the fragment is no longer attached to an activity.
            if (PopularFragment.this.getActivity() != null && result != null) {
                PopularFragment.this.getActivity().runOnUiThread(new ReplacePageRunnable(result));
            }
        }

        /**
         * Carries the parsed page from the OkHttp thread to the main thread, where replaceResults
         * runs.
         */
        class ReplacePageRunnable implements Runnable {
            final FeedResponse result;

            ReplacePageRunnable(FeedResponse result) {
                this.result = result;
            }

            public void run() {
                try {
                    PopularFragment.this.replaceResults(this.result);
                } catch (IOException e) {
                    // An IOException is printed and otherwise dropped.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles a next-page response like InitialLoadCallback, with its own counters. Its retries
     * send the max_id request again directly instead of through loadPopular, and its pages go to
     * appendResults.
     */
    class LoadMoreCallback implements Callback {
        LoadMoreCallback() {
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            if (PopularFragment.this.getActivity() != null) {
                PopularFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Each retry reads nextPageId when it runs, so unless a refresh
                                // has replaced it, the retry asks again for the page that failed.
                                PopularFragment.this.moreFailureCount++;
                                if (PopularFragment.this.moreFailureCount < 4) {
                                    if(MyApplication.getInstance()!=null && MyApplication.getInstance().getHttpClient()!=null) {
                                        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getExploreFeedUrl() + "?max_id=" +
                                                InstagramApi.instance.encodeUrl(nextPageId)).get().build())).enqueue(
                                                new LoadMoreCallback());
                                    }
                                } else if (PopularFragment.this.circularProgress!=null){
                                    // After the fourth failure the spinner hides and isLoading
                                    // clears, so scrolling to the end again starts a new request.
                                    PopularFragment.this.circularProgress.setVisibility(View.GONE);
                                    PopularFragment.this.isFetching = false;
                                    isLoading=false;
                                    String error = "No more data retrieved. Please check internet, restart app or try again after some time";
                                    if (PopularFragment.this.context != null)
                                        Toast.makeText(PopularFragment.this.context, error, Toast.LENGTH_LONG).show();

                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any response resets the network counter before the body is parsed.
            PopularFragment.this.moreFailureCount = 0;
            FeedResponse result = null;
            try {
                result = new Gson().fromJson(response.body().string(), FeedResponse.class);
                moreParseFailureCount = 0;
            } catch (JsonSyntaxException e) {
                // Parse failures take the same one-second retry path as onFailure, counted in
                // moreParseFailureCount.
                if (PopularFragment.this.getActivity() != null) {
                    PopularFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    PopularFragment.this.moreParseFailureCount++;
                                    if (PopularFragment.this.moreParseFailureCount < 4) {
                                        if(MyApplication.getInstance()!=null && MyApplication.getInstance().getHttpClient()!=null)
                                            MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getExploreFeedUrl()+ "?max_id=" +
                                                    InstagramApi.instance.encodeUrl(nextPageId)).get().build())).enqueue(
                                                    new LoadMoreCallback());
                                    } else if (PopularFragment.this.circularProgress!=null){
                                        PopularFragment.this.circularProgress.setVisibility(View.GONE);
                                        PopularFragment.this.isFetching = false;
                                        isLoading=false;
                                        String error = "No more data retrieved. Please check internet, restart app or try again after some time";
                                        if (PopularFragment.this.context != null)
                                            Toast.makeText(PopularFragment.this.context, error, Toast.LENGTH_LONG).show();

                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }
            if (PopularFragment.this.getActivity() != null && result != null) {
                PopularFragment.this.getActivity().runOnUiThread(new AppendPageRunnable(result));
            }
        }

        /**
         * Runs appendResults on the main thread with the parsed page; an IOException is only
         * printed.
         */
        class AppendPageRunnable implements Runnable {
            final FeedResponse result;

            AppendPageRunnable(FeedResponse result) {
                this.result = result;
            }

            public void run() {
                try {
                    PopularFragment.this.appendResults(this.result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the pull-to-refresh animation when the fragment stops, ignoring any exception it
     * throws.
     */
    @Override
    public void onStop() {
        try {
            if (this.swipeRefresh != null) {
                this.swipeRefresh.setRefreshing(false);
            }
        }catch (Exception ex){

        }

        super.onStop();
    }

    @Override
    public void onResume() {
        // Restores the title, the elevation and the select-all control through FrA.instance each
        // time the fragment returns, so that static must be set whenever this fragment resumes.
        FrA.instance.setActionBarTitle("Popular");
        FrA.instance.getSupportActionBar().setElevation(0.0F);
        FrA.instance.setSelectAllVisible(selectAllVisible);
        // getView() is non-null here because onCreateView has returned rootView. The view takes
        // focus even in touch mode so that it receives key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            // Only a key release counts, and only while checkVisibility is not View.GONE.
            // Returning true consumes the key so it goes no further.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // back key leaves selection mode
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && adapter != null && adapter.checkVisibility != View.GONE) {
                    adapter.setCheckVisibility(View.GONE);
                    adapter.clearSelection();
                    return true;
                }
                return false;
            }
        });
        super.onResume();
    }
}
