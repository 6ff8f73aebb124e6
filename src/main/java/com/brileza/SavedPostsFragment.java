/*
 * Shows saved posts in a three-column grid, fetching pages with OkHttp, parsing them with Gson
 * into FeedPage and converting each entry into a MediaItem for MediaGridAdapter. loadFeed sends
 * the first request, and FeedCallback passes that page to showPosts, which replaces the list. The
 * scroll listener sends max_id requests, and LoadMoreCallback passes those pages to appendPosts.
 * nextMaxId and isLoadingMore are shared by the listener, both callbacks and both converters.
 * Failures retry on the main thread after one-second delays, four attempts at most. Taps open a
 * detail screen chosen by mediaType, selections feed downloadSelected, and back clears them.
 */
package com.brileza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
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
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.data.DownloadSource;
import app.data.FeedPage;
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
import cybetor.viddownloader.CollectionsProgram;
import cybetor.viddownloader.MovieDetailsAct;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.PhotoDetailsAct;
import cybetor.viddownloader.R;

/**
 * A simple {@link Fragment} subclass
 */
public class SavedPostsFragment extends android.support.v4.app.Fragment implements PicsAdapter.ItemClickListener {

    /**
     * Holds the most recently created instance, because onCreate(Bundle) overwrites it each time it runs.
     */
    public static SavedPostsFragment instance;
    /**
     * Reused for three messages: the loading text set in onCreateView, the empty-list text from
     * updateEmptyState, and the give-up text from the first-page retry paths.
     */
    private TextView emptyText;
    /**
     * Besides showing the grid, the RecyclerView anchors the Snackbar in downloadSelected, which
     * skips it while it is still null.
     */
    RecyclerView recyclerView;
    /**
     * Null until onCreateView runs, so showPosts, appendPosts and downloadSelected test it and
     * drop a reply that arrives before the view exists.
     */
    MediaGridAdapter adapter;
    /**
     * Top progress bar for first-page loads: loadFeed shows it, and only showPosts or an exhausted
     * first-page retry hides it.
     */
    SmoothProgressBar progressBar;
    /**
     * Spinner for next-page loads: the scroll listener shows it when it starts a request, and
     * appendPosts or the load-more give-up path hides it.
     */
    CircularProgressBar loadMoreBar;
    /**
     * Paging cursor taken from the last first-page or appended page. It is URL-encoded into the
     * max_id query, and null means no further page exists.
     */
    String nextMaxId;
    /**
     * The list onItemClick indexes by adapter position. It starts as the list handed to the
     * adapter in onCreateView, showPosts swaps in a new object, and appendPosts grows it in place.
     */
    ArrayList<MediaItem> posts = new ArrayList<>();
    /**
     * Four independent retry counters, one per request kind and failure kind. Each is compared
     * against 4, so a request is tried at most four times: one initial call plus three retries.
     */
    private int feedParseRetries, moreParseRetries, feedFailureRetries, moreFailureRetries;
    /**
     * Non-null once onCreateView has built the hierarchy, and that test makes the view setup and
     * the first load happen only once.
     */
    View rootView;
    /**
     * Mirrors whether the adapter is in selection mode, as its SelectionListener reports it, so
     * setMenuVisibility can restore the select-all control when the page is shown again.
     */
    private boolean multiSelect;
    /**
     * The pull-to-refresh container. Every success and give-up path stops its spinner, whether or
     * not the load started from a pull.
     */
    SwipeRefreshLayout refreshLayout;
    public SavedPostsFragment() {
        // Required empty public constructor
    }

    /**
     * Requests the first page with no max_id. On success the list is replaced rather than appended
     * to, so this call also serves as the swipe-to-refresh action.
     */
    private void loadFeed() {
        // The bar goes up before the request is sent, so it stays visible for the whole call,
        // including every delayed retry, since those call loadFeed again.
        progressBar.setVisibility(View.VISIBLE);
        // enqueue runs the call on OkHttp's own threads, so FeedCallback's methods run off the
        // main thread and post all view work back with runOnUiThread. Request headers come from
        // InstagramApi.instance.addHeaders.
        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().
                url(InstagramApi.instance.getSavedFeedUrl())
                .get().build())).enqueue(new FeedCallback());
    }

    /**
     * An empty result leaves a visible message instead of a blank grid. showPosts hides emptyText
     * first, so this call decides its final state.
     */
    private void updateEmptyState() {
        // Show/hide empty text based on whether we have posts
        if (posts.size() > 0) {
            // Hidden as soon as at least one post exists, even if a load-more is still running.
            emptyText.setVisibility(View.GONE);
        } else {
            // This overwrites both the loading text and any earlier failure text, so a successful
            // but empty reply always ends with this message.
            emptyText.setText("You don't have any saved posts.");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Application context, so it outlives the hosting activity. It is null until onCreate runs,
     * which is why the toast paths test it.
     */
    Context appContext;

    /**
     * appContext is captured before anything else here because the adapter, the toasts and the
     * retry paths all use it rather than getActivity().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() is non-null here because onCreate runs only after the fragment is
        // attached.
        appContext = getActivity().getApplicationContext();
        // A newer fragment replaces the reference, so code that reaches the fragment through
        // instance sees only the latest one.
        instance = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * isLoadingMore blocks duplicate next-page requests while one is in flight. It is cleared when
     * a page is appended or when load-more retries run out.
     */
    boolean isLoading,isLoadingMore;

    // Callback class for initial feed loading
    class FeedCallback implements Callback
    {
        /**
         * The Handler is created inside runOnUiThread so that it binds to the main looper. The
         * OkHttp callback thread has no looper, and creating a Handler there would throw.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            // Implement retry logic for failed feed loading
            if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
                public void run() {new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The counter is only incremented after the 1000 ms delay, so retries are
                        // spaced one second apart: failures 1, 2 and 3 reload, and failure 4 gives
                        // up.
                        feedFailureRetries++;
                        // loadFeed makes a brand-new request and shows progressBar again, so each
                        // retry is a full first-page load.
                        if(feedFailureRetries<4)loadFeed();
                        else {
                            // Resetting here gives the next failed series, such as one after a
                            // later pull, four attempts again.
                            feedFailureRetries=0;
                            // Giving up needs the views. If the view was never created, the
                            // failure is silently dropped.
                            if (progressBar != null && emptyText != null) {
                                progressBar.setVisibility(View.GONE);
                                // Clearing isLoadingMore as well lets the scroll listener ask for
                                // pages again once a cursor exists.
                                isLoading = isLoadingMore = false;
                                emptyText.setText("No posts retrieved. Please check internet, restart app or try again after some time");
                                if (appContext != null)
                                    Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                try{
                                    // Stops the pull spinner in case this series started from a
                                    // swipe. Any exception from the layout is swallowed so the
                                    // give-up still finishes.
                                    if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                }catch(Exception e){}
                            }
                        }
                    }
                }, 1000);
                }
            });
        }

        /**
         * Any response, even one that fails to parse, counts as reaching the server, so the
         * network failure counter starts over.
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Reset failure counter since we're resuming
            feedFailureRetries=0;
            // Stays null when reading or parsing fails, and that null keeps the dispatch at the
            // end of this method from running.
            FeedPage feedPage=null;
            try{
                // The parse counter is reset only after a successful conversion or on giving up.
                // Consecutive unparseable or unreadable bodies therefore still add up toward the
                // limit of 4.
                feedPage=new com.google.gson.Gson().fromJson(response.body().string(),FeedPage.class);
                feedParseRetries =0;
            }catch (JsonSyntaxException | IOException jE){
                // A parse failure reloads the whole first page, following the same delayed,
                // counted scheme as network failures.
                if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
                    // Runs on the main thread so the Handler binds to its looper, as in onFailure.
                    // The failed page itself is abandoned.
                    public void run() {new Handler().postDelayed(new Runnable() {
                        public void run() {
                            feedParseRetries++;
                            // The response body can be read only once, so a retry cannot re-parse
                            // the same text and must send a new first-page request.
                            if(feedParseRetries<4)loadFeed();
                            else {
                                feedParseRetries=0;
                                if (progressBar != null && emptyText != null) {
                                    // Same give-up state as the network path: bar hidden, both
                                    // loading flags cleared, failure text set and a long toast
                                    // shown.
                                    progressBar.setVisibility(View.GONE);                    isLoading=isLoadingMore=false;
                                    emptyText.setText("No posts retrieved. Please check internet, restart app or try again after some time");
                                    if (appContext != null)
                                        Toast.makeText(appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    try{
                                        if (refreshLayout != null) refreshLayout.setRefreshing(false);
                                    }catch(Exception e){}
                                }
                            }
                        }
                    }, 1000);
                    }
                });
            }
            // Results are handed to the UI thread only when parsing succeeded and getActivity() is non-null.
            // Otherwise the page is discarded.
            if(feedPage!=null&&getActivity()!=null)
                getActivity().runOnUiThread(new FeedResultRunnable(feedPage));
        }

        /**
         * Carries the parsed page from the OkHttp thread to the main thread. The final field is
         * set once in the constructor.
         */
        class FeedResultRunnable implements Runnable {
            final FeedPage response;
            FeedResultRunnable(FeedPage response){
                this.response=response;
            }
            @Override
            public void run() {
                // showPosts touches views and the adapter, so it must run here on the main thread
                // and not in onResponse.
                showPosts(response);
            }
        }
    }

    /**
     * Replaces the whole list with the first page. This is shared by the initial load and by
     * pull-to-refresh.
     */
    private void showPosts(FeedPage response) {
        // If the view hierarchy isn't built yet, the page is dropped and nextMaxId is left
        // unchanged.
        if(adapter==null||emptyText==null||progressBar==null||loadMoreBar==null) return;
        // Get all posts from the response
        ArrayList<MediaItem> newPosts = new ArrayList<>();

        // Get all items from feedItems and mediaItems
        List<Media> allItems = new ArrayList<>();

        // Feed items come before media items, so the grid shows them in that order.
        allItems.addAll(response.getItems());
        // Both lists are added whole, so a page with 10 items and 2 ranked items gives up to 12
        // grid entries.
        allItems.addAll(response.getRankedItems());
        // Convert each item to MediaItem
        for (Media item : allItems) {
            // Each feed entry is a wrapper. The actual post, with its user, counts and media
            // versions, is the Media that getMedia returns.
            Media media= item.getMedia();

            // Get candidates for picture/video URL
            MediaCandidates candidates = media.getImageVersions();
            List<MediaVersions> carouselMediaList = media.getCarouselMedia();
            // Stays false for single photos and videos, and is set only when a carousel list is
            // present.
            boolean album=false;

            // A non-null carousel list marks an album. The grid picture then comes from the first
            // carousel entry, so that list must not be empty.
            if(carouselMediaList!=null){
                candidates=carouselMediaList.get(0).getImageVersions();
                album=true;
            }

            // Entries without image candidates are skipped and never reach newPosts, so grid
            // positions count only converted posts.
            if (candidates != null) {
                // The picture is taken from the first candidate and the thumbnail from the last
                // one. With 3 candidates, these are indices 0 and 2; with 1 candidate, both are
                // the same URL.
                UrlWrapper picture = candidates.getCandidates().get(0);
                UrlWrapper thumbnail = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
                // Assigned on both branches below, either as a video or as a photo MediaItem.
                MediaItem post;

                // Check if this is a video post
                List<VideoVersion> videoVersions = media.getVideoVersions();
                // Videos are detected by a non-empty list, so getVideoVersions must not return
                // null here.
                if (videoVersions.size() > 0) {
                    // The third constructor argument holds the first video version's URL. Photo
                    // posts pass null there instead.
                    post = new MediaItem(picture.getUrl(), thumbnail.getUrl(), videoVersions.get(0).getUrl());

                    post.mediaType = 1;
                    // For example, full name "Ann" and media id "123" give "Ann___123___.mp4".
                    // Photos get the same pattern with ".jpg".
                    post.fileName = media.getUser().getFullName() +"___" + media.getId() + "___.mp4";
                    // The value's text form must be a plain integer, or parseInt throws
                    // NumberFormatException.
                    post.videoWidth =Integer.parseInt("" + videoVersions.get(0).getWidth());
                    // Width and height come from the same first video version as the URL, so all
                    // three describe one rendition.
                    post.videoHeight =Integer.parseInt("" + videoVersions.get(0).getHeight());
                }
                else
                {
                    // mediaType is not assigned on this branch. The album block below may still
                    // set it to 8.
                    post = new MediaItem(picture.getUrl(), thumbnail.getUrl(), null);
                    post.fileName = media.getUser().getFullName() + "___" + media.getId() + "___.jpg";
                }
                TextWrapper textWrapper = media.getCaption();
                // A missing caption object becomes an empty string rather than null.
                post.caption = textWrapper!=null?textWrapper.getText():"";
                // The counts are stored as text, e.g. 12 likes become "12".
                post.commentCount = "" + media.getCommentCount();
                // mediaId keeps the raw id, which the file name above also embeds.
                post.mediaId = media.getId();
                post.likeCount = "" + media.getLikeCount();
                // userId is read from the user's public pk field rather than through a getter.
                post.userId = media.getUser().pk;
                post.username = media.getUser().getUsername();
                post.fullName = media.getUser().getFullName();
                post.profilePicUrl = media.getUser().getProfilePicUrl();
                post.liked=media.hasLiked();
                post.hasViewerSaved= media.hasViewerSaved();
                // Like and save flags are copied as they stood in this reply, and they change only
                // when the page is loaded again.
                post.canViewerSave= media.canViewerSave();
                post.isAlbum=album;
                post.friendshipStatus= media.getUser().getFriendshipStatus();

                // Check if it's an album (carousel media)
                if (album) {
                    // mediaType values: 1 is video (set above), 8 is album. Anything left unset
                    // opens the photo screen in onItemClick.
                    post.mediaType=8; //ALBUM
                    // A fresh list for each album. Every carousel entry is added below, including
                    // the first one, which also supplied the cover.
                    post.carouselMedia = new ArrayList<>();

                    // Carousel file names are numbered from 1. For "Ann" and "123", the second
                    // item becomes "Ann_123_2.jpg" or "Ann_123_2.mp4".
                    int mediaIndex = 1;
                    for (MediaVersions carouselItem : carouselMediaList) {
                        boolean isCarouselVideo = false;
                        UrlWrapper carouselPicOrThumb = null;
                        List<VideoVersion> videoCandidates ;

                        // Check if it's a video
                        videoCandidates = carouselItem.getVideoVersions();
                        // A carousel entry counts as video whenever its video list is non-null,
                        // unlike the size test used for whole posts. The URL is then taken from
                        // index 0 of that list.
                        if (videoCandidates != null) {
                            isCarouselVideo = true;
                        }

                        // Get the appropriate media candidates
                        MediaCandidates carouselCandidate = carouselItem.getImageVersions();
                        // The carousel entry must carry image versions, since getCandidates is
                        // called on it without a null test.
                        List<UrlWrapper> candidatesList = carouselCandidate.getCandidates();
                        // The picture comes from the first candidate and the thumbnail from the
                        // last, the same rule as for the cover, so a single candidate gives both
                        // the same URL.
                        carouselPicOrThumb = candidatesList.get(0);

                        // Create carousel media item

                        DownloadSource carouselMedia = new DownloadSource(carouselPicOrThumb.getUrl(), candidatesList.get(candidatesList.size()-1).getUrl(), isCarouselVideo,media.getUser().getFullName()+"_"+media.getId()+"_"+mediaIndex+(isCarouselVideo?".mp4":".jpg"));
                        // For carousel videos, the first video URL is stored in videoUrl, next to the
                        // picture and thumbnail URLs.
                        if(isCarouselVideo)carouselMedia.videoUrl =videoCandidates.get(0).getUrl();
                        // Entries keep carousel order, which matches the numbers in their file
                        // names.
                        post.carouselMedia.add(carouselMedia);
                        // Incremented after each entry, so a three-item album uses 1, 2 and 3.
                        mediaIndex++;
                    }
                }
                // Album, video and photo posts all end up here, one MediaItem per converted feed
                // entry.
                newPosts.add(post);
            }
        }

        // The adapter receives the new list object. Later appends add to this same list, which the
        // adapter was given here.
        posts=newPosts;
        emptyText.setVisibility(View.GONE);
        // appendPosts checks this flag, and clearing it also lets the scroll listener ask for the
        // next page of the new list.
        isLoadingMore = false;
        adapter.setItems(posts);
        // A null cursor means there are no further pages. The scroll listener then stops
        // requesting more.
        nextMaxId= response.getNextMaxId();
        // Both bars are hidden, since a pull can start while a load-more spinner is still showing.
        progressBar.setVisibility(View.GONE);    loadMoreBar.setVisibility(View.GONE);
        updateEmptyState();
        // refreshLayout is set in the same onCreateView block as adapter, so the guard at the top
        // also makes it non-null here.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Handles next-page requests. Its retries re-send the same max_id, since nextMaxId only
     * advances once a page is appended.
     */
    class LoadMoreCallback implements Callback {

        /**
         * The Handler is again created on the main thread. Failures 1 to 3 re-send the request,
         * and failure 4 gives up.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            // Implement retry logic for failed feed loading
            if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
                public void run() {new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Counts network failures for next-page calls only, so they never use up
                        // the first-page budget.
                        moreFailureRetries++;
                        // The retry rebuilds the URL from the current nextMaxId, which no append
                        // has changed yet, so the same page is requested.
                        if(moreFailureRetries<4) {
                            //Load Next Page
                            if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                // The client is looked up again here because this runs a second
                                // later, after the original call has finished.
                                MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getSavedFeedUrl() + "?max_id=" + InstagramApi.instance.encodeUrl(nextMaxId)).get().build())).enqueue(new LoadMoreCallback());
                            }
                        }
                        else
                        {
                            // Reset so the next scroll-triggered load-more starts with a full
                            // budget of four attempts.
                            moreFailureRetries=0;
                            if (loadMoreBar != null) {
                                // With isLoadingMore false and nextMaxId unchanged, scrolling to
                                // the end again retries the same page.
                                loadMoreBar.setVisibility(View.GONE);                    isLoading=isLoadingMore=false;
                                if (appContext != null)
                                    Toast.makeText(appContext, "No more data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, 1000);
                }
            });
        }

        /**
         * Mirrors FeedCallback.onResponse, except that a parse failure retries the next page
         * instead of reloading the feed.
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {    FeedPage page=null;
            // Reset failure counter since we're resuming
            moreFailureRetries=0;
            try{
                // As in FeedCallback, page stays null when the body cannot be read or parsed,
                // which keeps the dispatch below from running.
                page=new com.google.gson.Gson().fromJson(response.body().string(),FeedPage.class);
                moreParseRetries =0;
            }catch (JsonSyntaxException | IOException jE){
                // A parse failure posts a delayed retry of the same max_id request, because the
                // body already read cannot be parsed again.
                if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
                    public void run() {new Handler().postDelayed(new Runnable() {
                        public void run() {
                            moreParseRetries++;
                            // moreParseRetries is separate from moreFailureRetries, so a mix of
                            // the two failure kinds can take more than four attempts in total.
                            if(moreParseRetries<4) {
                                //Load Next Page
                                if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                                    MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getSavedFeedUrl() + "?max_id=" + InstagramApi.instance.encodeUrl(nextMaxId)).get().build())).enqueue(new LoadMoreCallback());
                                }
                            }
                            else
                            {
                                moreParseRetries=0;
                                if (loadMoreBar != null) {
                                    // Same give-up as the network path: spinner hidden, both flags
                                    // cleared and a long toast shown.
                                    loadMoreBar.setVisibility(View.GONE);                    isLoading=isLoadingMore=false;
                                    if (appContext != null)
                                        Toast.makeText(appContext, "No more data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                    }
                });
            }
            // Only a parsed page is appended. Parse failures go through the retry path above
            // instead.
            if(page!=null&&getActivity()!=null)
                getActivity().runOnUiThread(new MoreResultRunnable(page));
        }

        /**
         * Carries a next-page result to the main thread, where appendPosts can touch the adapter.
         */
        class MoreResultRunnable implements Runnable {
            final FeedPage response;

            MoreResultRunnable(FeedPage response)
            {
                this.response=response;
            }
            @Override
            public void run() {
                try
                {
                    // appendPosts declares IOException, which Runnable.run cannot throw, so it is
                    // caught here and only printed.
                    appendPosts(response);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Adds a page below the existing posts. The conversion matches showPosts, but the list is
     * appended to rather than replaced. A page that arrives after a refresh has cleared
     * isLoadingMore belongs to the old list and is dropped.
     */
    private void appendPosts(FeedPage response) throws IOException {
        if(adapter==null||posts==null||loadMoreBar==null||!isLoadingMore) return;
        // The cursor is advanced before conversion, so the next scroll to the end asks for the
        // page after this one.
        nextMaxId= response.getNextMaxId();

        // Get all posts from the response
        ArrayList<MediaItem> newPosts = new ArrayList<>();

        // Get all items from feedItems and mediaItems
        List<Media> allItems = new ArrayList<>();

        // Same order as showPosts, items before ranked items, so appended posts follow the same
        // layout rule.
        allItems.addAll(response.getItems());
        allItems.addAll(response.getRankedItems());
        // Convert each item to MediaItem
        for (Media item : allItems) {
            Media media = item.getMedia();

            // Get candidates for picture/video URL
            MediaCandidates candidates = media.getImageVersions();
            List<MediaVersions> carouselMediaList = media.getCarouselMedia();
            boolean album=false;

            if(carouselMediaList!=null){
                // As in showPosts, the cover comes from the first carousel entry's image versions.
                candidates=carouselMediaList.get(0).getImageVersions();
                album=true;
            }

            // Entries without candidates are skipped here too, so an appended page can add fewer
            // posts than it holds.
            if (candidates != null) {
                UrlWrapper picture = candidates.getCandidates().get(0);
                UrlWrapper thumbnail = candidates.getCandidates().get(candidates.getCandidates().size() - 1);
                MediaItem post;

                // Check if this is a video post
                List<VideoVersion> videoVersions = media.getVideoVersions();
                // As in showPosts, a non-empty video list marks a video, and its first version
                // supplies the URL, width and height.
                if (videoVersions.size() > 0) {
                    post = new MediaItem(picture.getUrl(), thumbnail.getUrl(), videoVersions.get(0).getUrl());
                    post.mediaType = 1;
                    post.fileName = media.getUser().getFullName() + "___" + media.getId() + "___.mp4";
                    post.videoWidth =Integer.parseInt("" + videoVersions.get(0).getWidth());
                    post.videoHeight =Integer.parseInt("" + videoVersions.get(0).getHeight());
                } else
                {
                    post = new MediaItem(picture.getUrl(), thumbnail.getUrl(), null);
                    post.fileName = media.getUser().getFullName() + "___" + media.getId() + "___.jpg";
                }
                TextWrapper textWrapper = media.getCaption();
                post.caption = textWrapper!=null?textWrapper.getText():"";
                post.commentCount = "" + media.getCommentCount();
                post.mediaId = media.getId();
                post.likeCount = "" + media.getLikeCount();
                post.userId = media.getUser().pk;
                post.username = media.getUser().getUsername();
                post.fullName = media.getUser().getFullName();
                post.profilePicUrl = media.getUser().getProfilePicUrl();
                post.liked=media.hasLiked();
                post.hasViewerSaved= media.hasViewerSaved();
                post.canViewerSave= media.canViewerSave();
                post.isAlbum=album;
                post.friendshipStatus= media.getUser().getFriendshipStatus();

                // Check if it's an album (carousel media)
                if (album) {
                    post.mediaType=8; //ALBUM
                    post.carouselMedia = new ArrayList<>();

                    // Numbering restarts at 1 for every album, so file names differ by media id
                    // and index.
                    int mediaIndex = 1;
                    for (MediaVersions carouselItem : carouselMediaList) {
                        boolean isCarouselVideo = false;
                        UrlWrapper carouselPicOrThumb = null;
                        List<VideoVersion> videoCandidates;

                        // Check if it's a video
                        videoCandidates = carouselItem.getVideoVersions();
                        if (videoCandidates != null) {
                            isCarouselVideo = true;
                        }

                        // Get the appropriate media candidates
                        MediaCandidates carouselCandidate = carouselItem.getImageVersions();
                        List<UrlWrapper> candidatesList = carouselCandidate.getCandidates();
                        // The first candidate is the picture and the last is the thumbnail, as for
                        // whole posts.
                        carouselPicOrThumb = candidatesList.get(0);

                        // Create carousel media item

                        DownloadSource carouselMedia = new DownloadSource(carouselPicOrThumb.getUrl(), candidatesList.get(candidatesList.size() - 1).getUrl(), isCarouselVideo, media.getUser().getFullName() + "_" + media.getId() + "_" + mediaIndex + (isCarouselVideo ? ".mp4" : ".jpg"));
                        // Only video entries get a videoUrl, and photo entries leave it untouched.
                        if (isCarouselVideo)
                            carouselMedia.videoUrl = videoCandidates.get(0).getUrl();
                        post.carouselMedia.add(carouselMedia);
                        mediaIndex++;
                    }
                }
                newPosts.add(post);
            }
        }

        // Mutates the list shared with the adapter; the two following calls on the adapter come
        // after the change.
        posts.addAll(newPosts);
        // From here on, the scroll listener can request the page after this one, using the cursor
        // set at the top of this method.
        isLoadingMore = false;
        // The adapter's select-all state is reset before the redraw. notifyDataSetChanged then
        // rebinds every cell, not only the new range.
        adapter.resetSelectAllState();
        adapter.notifyDataSetChanged();
        loadMoreBar.setVisibility(View.GONE);
    }

    /**
     * The view is built only once. Later calls return the cached rootView without reloading the
     * feed or resetting posts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(rootView==null)
        {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView =  inflater.inflate(R.layout.likesf, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            // A pull reloads the first page, and showPosts then replaces the list and stops the
            // spinner.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {
                    loadFeed();
                }
            });
            // The casts require the layout to hold a SmoothProgressBar and a CircularProgressBar
            // under these ids.
            progressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            loadMoreBar = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // The adapter shares the posts list object created at construction. showPosts later
            // hands it a new one via setItems.
            adapter = new MediaGridAdapter(appContext, posts);
            // Taps reach onItemClick on this fragment.
            adapter.setOnItemClickListener(this);
            adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(boolean isActive) {
                    // The flag is stored before the call below, which reads it.
                    // CollectionsProgram.instance must already exist when selection mode changes.
                    SavedPostsFragment.this.multiSelect = isActive;
                    CollectionsProgram.instance.setSelectAllVisible(multiSelect);
                }
            });

            // SpacingDecoration gets 5 as its spacing argument. It is added only once because this
            // block runs only once.
            recyclerView.addItemDecoration(new SpacingDecoration(5));

            // Three columns.
            NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(appContext, 3);
            // The scroll listener reads child positions through this same layout manager instance.
            recyclerView.setLayoutManager(layoutManager);
            // setHasFixedSize tells RecyclerView that content changes do not alter its own size,
            // so it can skip a full layout pass on updates.
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // setOnScrollListener holds a single listener, so this one replaces any listener set
            // earlier through the same method.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener( ) {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Requests a next page only when the grid has children, no load-more is
                    // running and a cursor exists.
                    if(layoutManager.getChildCount()>0&&!isLoadingMore)
                    {
                        // A null cursor means the last page has arrived, so further scrolling does
                        // nothing.
                        if(nextMaxId==null)
                        {
                            return;
                        }
                        // This is the index of the last attached child view, not an adapter
                        // position. getPosition converts it below.
                        int lastVisible = layoutManager.getChildCount() - 1;
                        // The last child on screen decides whether the end is reached, not how far
                        // the user has scrolled.
                        View lastView = layoutManager.getChildAt(lastVisible);
                        // For 30 posts, the end is reached when the last attached child sits at
                        // adapter position 29.
                        boolean endReached = layoutManager.getPosition(lastView) == adapter.getItemCount() - 1;
                        if (endReached )
                        {
                            // The flag is set before enqueueing, so further scroll events during
                            // the call don't queue the same page again.
                            isLoadingMore = true;
                            // The spinner appears before the request is sent, and appendPosts or
                            // the load-more give-up path hides it.
                            loadMoreBar.setVisibility(View.VISIBLE);
                            //Load Next Page
                            MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().
                                    url(InstagramApi.instance.getSavedFeedUrl() + "?max_id=" + InstagramApi.instance.encodeUrl(nextMaxId))
                                    .get().build())).enqueue(new LoadMoreCallback());
                        }
                    }
                }
            });

            // Initialize views
            emptyText = (TextView) rootView.findViewById(R.id.tvLoading);
            // This text stays until showPosts decides the empty state or a first-page give-up
            // replaces it.
            emptyText.setText("Loading saved posts...");
            emptyText.setTypeface(RepostUtils.typeface);

            // The first load starts here. Because of the rootView cache, it runs once per fragment
            // instance.
            loadFeed();
        }
        // Every call returns the same view, which was built on the first call.
        return rootView;
    }

    @Override
    public void onItemClick(View v, int position) {
        // position indexes posts directly, so it must match the adapter's current list.
        MediaItem post = posts.get(position);
        // The chosen post is published through RepostUtils.selectedItem before the detail screen is
        // started.
        RepostUtils.selectedItem = post;
        // The intent gets an explicit class below and is started from the fragment, not from
        // appContext.
        Intent intent = new Intent();

        // 8 opens the album screen and 0 opens the photo screen. Every other type, including video
        // (1), opens MovieDetailsAct.
        if (post.mediaType == 8)
            intent.setClass(appContext, AlbumDetailsAct.class);
        else if(post.mediaType==0)
            intent.setClass(appContext, PhotoDetailsAct.class);
        else intent.setClass(appContext, MovieDetailsAct.class);
        startActivity(intent);
        // CollectionsProgram.instance must be set, since the interstitial call follows every item
        // click.
        CollectionsProgram.instance.showInterstitial();
    }

    /**
     * Public entry for downloading the long-press selection. With nothing selected a Snackbar
     * explains how to select, and before the view exists nothing happens.
     */
    public void downloadSelected() {

        // The selection is handed to CollectionsProgram first and cleared afterwards.
        if (adapter != null && adapter.getSelectedItems().size() > 0) {
            CollectionsProgram.instance.downloadPosts(adapter.getSelectedItems());
            adapter.clearSelection();
        } else if (recyclerView != null) {
            // The Snackbar needs a view as its anchor, which is why this branch tests
            // recyclerView.
            Snackbar.make(recyclerView, "No posts are selected. Long Press & Select Multiple posts to Download.", Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Unlike downloadSelected, this has no null test, so it must only be called after onCreateView
     * has created the adapter.
     */
    public void toggleSelectAll()
    {
        adapter.toggleSelectAll();
    }

    /**
     * Stops the refresh spinner before super.onStop(). Any exception from the layout is ignored so that
     * super.onStop() always runs.
     */
    @Override
    public void onStop() {
        try{
            if(refreshLayout!=null)
                refreshLayout.setRefreshing(false);
        }catch (Exception e){}

        super.onStop();
    }

    /**
     * The control is updated before super.setMenuVisibility runs, and CollectionsProgram.instance
     * must already exist when the host calls this.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Select-all is shown only while this fragment's menu is visible and multi-select is
        // active.
        CollectionsProgram.instance.setSelectAllVisible(menuVisible?multiSelect:false);
        super.setMenuVisibility(menuVisible);
    }

    /**
     * getView() is non-null here only because onCreateView always returns rootView.
     */
    @Override
    public void onResume() {
        // The view must be focusable in touch mode and hold focus, or the key listener receives no
        // back presses.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // The listener is set again on every resume and replaces the previous one.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key release is handled, so a single back press acts once and not on both
                // down and up.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        // When checkboxes are showing, back hides them, clears the selection and
                        // consumes the event.
                        if (adapter != null && adapter.checkVisibility != View.GONE) {
                            // Hiding the checkboxes and clearing the selection together take the
                            // adapter out of selection mode.
                            adapter.setCheckVisibility(View.GONE);
                            adapter.clearSelection();
                            return true;
                        }
                        // Returning false lets the back press fall through to normal handling.
                        return false;
                    } else {
                        // Other keys are not consumed.
                        return false;
                    }
                }
                // ACTION_DOWN and any other action fall through unconsumed.
                return false;
            }
        });
        super.onResume();

    }
}
