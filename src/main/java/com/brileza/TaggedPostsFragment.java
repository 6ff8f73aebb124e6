/*
 * Fetches pages of tagged posts over OkHttp and turns each page into MediaItem rows for a
 * selectable grid, from which posts can be opened or queued for download. refresh() and loadMore()
 * enqueue requests whose callbacks parse the body with Gson on the OkHttp thread, then hop to the
 * main thread to call replacePage or appendPage. Those two methods convert Media objects into
 * MediaItem rows and write them into the list that MediaGridAdapter also reads. The scroll
 * listener, the loadingMore flag and the maxId cursor decide when the next page may be requested.
 * Selection changes are forwarded to FrA.instance, and taps hand the item over through
 * RepostUtils.selectedItem.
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

import app.data.Media;
import app.data.DownloadSource;
import app.data.RepostUtils;
import app.data.VideoVersion;
import app.data.FeedResponse;
import app.data.MediaItem;
import app.data.MediaCandidates;
import app.data.UrlWrapper;
import app.data.TextWrapper;
import app.data.MediaVersions;
import app.data.InstagramApi;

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
 * Grid of the posts the user given by the "selfId" argument is tagged in, paged by the maxId cursor.
 * Refresh replaces the list and load-more appends to it. A network or parse failure is retried
 * after one second, up to three times.
 */
public class TaggedPostsFragment extends Fragment implements PicsAdapter.ItemClickListener {

    /**
     * Points to the most recently created fragment; set in onCreate.
     */
    public static TaggedPostsFragment instance;
    /**
     * Circular spinner shown by both refresh() and loadMore(). It is hidden when a page is applied
     * or when a retry streak gives up.
     */
    CircularProgressBar loadingProgress;
    /**
     * Last value reported by the adapter's selection listener, kept so that onResume can publish
     * it to FrA.instance again.
     */
    boolean anySelected;
    /**
     * Created once in onCreateView over the items list. The click handlers, the back key and the
     * load-more check all read it, and most of them null-check it first.
     */
    MediaGridAdapter adapter;
    /**
     * Application context captured in onCreate. It builds the adapter and the layout manager,
     * shows every toast, and is the context the detail-screen intents are created with.
     */
    Context context;
    /**
     * Doubles as the empty-state label. It shows "No Items" after an empty refresh, or the error
     * text after refresh retries give up.
     */
    TextView emptyText;
    /**
     * Holds the rows the adapter shows. replacePage swaps in a new list and passes it to the
     * adapter; appendPage adds to it in place.
     */
    ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * Four separate retry streaks: network failures and JSON failures, for load-more and for
     * refresh.
     */
    private int loadMoreFailRetries;
    private int loadMoreParseRetries;
    /**
     * True while a next-page request is in flight. It blocks further scroll-triggered requests and
     * is required by appendPage. It is set in loadMore, and cleared by appendPage, replacePage and
     * every give-up branch.
     */
    boolean loadingMore;
    /**
     * Next-page cursor copied from the most recent page. The scroll listener requests more only
     * while it is non-null.
     */
    String maxId;
    private int refreshFailRetries;
    private int refreshParseRetries;
    boolean refreshing;
    RecyclerView recyclerView;
    /**
     * Kept across view destruction, so a second onCreateView returns the same view tree without
     * inflating it again or refreshing.
     */
    View rootView;
    SwipeRefreshLayout swipeRefresh;
    SmoothProgressBar topProgressBar;
    /**
     * Read from the "selfId" argument in onCreate and used to build every feed URL. It is null
     * when the argument is absent.
     */
    String userId;

    // Loads the next page once the last child shows the adapter's last item.
    class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        /**
         * The same grid manager that is set on the RecyclerView, so child positions map directly
         * to adapter positions.
         */
        final NpaGridLayoutManager layoutManager;

        LoadMoreScrollListener(NpaGridLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A page is requested only while none is in flight and a next-page cursor exists. A
            // null maxId ends paging.
            if (this.layoutManager.getChildCount() > 0 && !TaggedPostsFragment.this.loadingMore && TaggedPostsFragment.this.maxId != null) {
                // The last child the layout manager currently holds, which is the last visible
                // row, not necessarily the last item in the adapter.
                View lastChild = this.layoutManager.getChildAt(this.layoutManager.getChildCount() - 1);
                // For example, with 30 items, a page is requested once the last laid-out child is
                // at adapter position 29.
                boolean reachedBottom = this.layoutManager.getPosition(lastChild) == TaggedPostsFragment.this.adapter.getItemCount() - 1;
                if (reachedBottom) {
                    TaggedPostsFragment.this.loadMore();
                }
            }
        }
    }

    /**
     * Installed on the root view in onResume. It turns the back key into "leave selection mode"
     * while checkboxes are visible.
     */
    class BackKeyListener implements View.OnKeyListener {
        BackKeyListener() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back is consumed only while the selection checkboxes are showing; otherwise it passes
            // through.
            if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_BACK || TaggedPostsFragment.this.adapter == null || TaggedPostsFragment.this.adapter.checkVisibility == View.GONE) {
                return false;
            }
            // Hiding the checkboxes first and then clearing the selection leaves the grid in its
            // normal, unselected state, so the next back press passes through.
            TaggedPostsFragment.this.adapter.setCheckVisibility(View.GONE);
            TaggedPostsFragment.this.adapter.clearSelection();
            return true;
        }
    }

    /**
     * OkHttp callback for next-page requests. Each retry enqueues a fresh instance, while the
     * retry counters live on the fragment, so a streak survives across instances.
     */
    class LoadMoreCallback implements Callback {

        /**
         * Posted to the main thread from onFailure so that the delayed retry can be scheduled on a
         * Handler bound to the main looper.
         */
        class LoadMoreFailureRunnable implements Runnable {
            LoadMoreFailureRunnable() {
            }

            @Override
            public void run() {
                // This runs on the main thread, so the no-argument Handler binds to the main
                // looper and the retry fires there after 1000 ms.
                new Handler().postDelayed(new LoadMoreRetryRunnable(), 1000);
            }
        }

        /**
         * Runs one second after a network failure and either resends the next-page request or ends
         * the streak.
         */
        class LoadMoreRetryRunnable implements Runnable {
            LoadMoreRetryRunnable() {
            }

            @Override
            public void run() {
                // The counter is bumped before the check, so attempts 1 to 3 resend and the fourth
                // gives up. That means at most three retries per streak.
                TaggedPostsFragment.this.loadMoreFailRetries = TaggedPostsFragment.this.loadMoreFailRetries + 1;
                if (TaggedPostsFragment.this.loadMoreFailRetries < 4) {
                    if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                        // The resend uses the unchanged maxId, because no page was applied since
                        // the failed request, so the same page is asked for again.
                        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getUserTaggedFeedUrl(TaggedPostsFragment.this.userId + "?max_id=" + InstagramApi.instance.encodeUrl(TaggedPostsFragment.this.maxId))).get().build())).enqueue(new LoadMoreCallback());
                    }
                } else if (TaggedPostsFragment.this.loadingProgress != null) {
                    // Resetting the counter before giving up makes the next streak start again
                    // from zero. Clearing loadingMore lets a later scroll to the bottom try once
                    // more.
                    TaggedPostsFragment.this.loadMoreFailRetries = 0;
                    TaggedPostsFragment.this.loadingProgress.setVisibility(View.GONE);
                    TaggedPostsFragment.this.refreshing = false;
                    TaggedPostsFragment.this.loadingMore = false;
                    if (TaggedPostsFragment.this.context != null) {
                        Toast.makeText(TaggedPostsFragment.this.context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Handles a body that could not be read or parsed. It uses the same one-second delay and
         * three-retry limit as network failures but its own counter, loadMoreParseRetries.
         */
        class LoadMoreParseRunnable implements Runnable {

            class ParseRetryRunnable implements Runnable {
                ParseRetryRunnable() {
                }

                @Override
                public void run() {
                    // Incremented before the check in the same way as the network counter:
                    // attempts 1 to 3 resend and the fourth gives up.
                    TaggedPostsFragment.this.loadMoreParseRetries = TaggedPostsFragment.this.loadMoreParseRetries + 1;
                    if (TaggedPostsFragment.this.loadMoreParseRetries < 4) {
                        if (MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
                            MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getUserTaggedFeedUrl(TaggedPostsFragment.this.userId + "?max_id=" + InstagramApi.instance.encodeUrl(TaggedPostsFragment.this.maxId))).get().build())).enqueue(new LoadMoreCallback());
                        }
                    } else if (TaggedPostsFragment.this.loadingProgress != null) {
                        // Resetting here, as on success, keeps a new parse streak from inheriting
                        // earlier attempts.
                        TaggedPostsFragment.this.loadMoreParseRetries = 0;
                        TaggedPostsFragment.this.loadingProgress.setVisibility(View.GONE);
                        TaggedPostsFragment.this.refreshing = false;
                        TaggedPostsFragment.this.loadingMore = false;
                        if (TaggedPostsFragment.this.context != null) {
                            Toast.makeText(TaggedPostsFragment.this.context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            LoadMoreParseRunnable() {
            }

            @Override
            public void run() {
                // Called on the main thread through runOnUiThread, so this Handler also posts to
                // the main looper.
                new Handler().postDelayed(new ParseRetryRunnable(), 1000);
            }
        }

        LoadMoreCallback() {
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // OkHttp calls back on a background thread, so UI work is posted to the main thread.
            // If the fragment is detached, getActivity() is null and no retry happens.
            if (TaggedPostsFragment.this.getActivity() != null) {
                TaggedPostsFragment.this.getActivity().runOnUiThread(new LoadMoreFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Stays null when the body fails to read or parse. That skips the append below,
            // leaving only the retry path.
            FeedResponse page = null;
            // Any response, even an error status, counts as the network having answered, so the
            // failure streak restarts at zero. The parse streak resets after Gson succeeds or when it
            // gives up; a body that cannot be read is retried like one that cannot be parsed.
            TaggedPostsFragment.this.loadMoreFailRetries = 0;
            try {
                // string() reads the whole body and closes it, so it can be read only once. The
                // body is parsed whatever the HTTP status code is.
                page = new Gson().fromJson(response.body().string(), FeedResponse.class);
                TaggedPostsFragment.this.loadMoreParseRetries = 0;
            } catch (JsonSyntaxException | IOException ex) {
                if (TaggedPostsFragment.this.getActivity() != null) {
                    TaggedPostsFragment.this.getActivity().runOnUiThread(new LoadMoreParseRunnable());
                }
            }
            // page is also null when Gson gets an empty body. In that case nothing is appended and
            // no retry is scheduled.
            if (!(TaggedPostsFragment.this.getActivity() == null || page == null)) {
                TaggedPostsFragment.this.getActivity().runOnUiThread(new LoadMoreRunnable(page));
            }
        }

        /**
         * Carries a parsed page from the OkHttp thread to the main thread, where appendPage may
         * touch the adapter and views.
         */
        class LoadMoreRunnable implements Runnable {
            final FeedResponse feedResponse;

            LoadMoreRunnable(FeedResponse feedResponse) {
                this.feedResponse = feedResponse;
            }

            @Override
            public void run() {
                TaggedPostsFragment.this.appendPage(this.feedResponse);
            }
        }
    }

    /**
     * OkHttp callback for the first-page request. Its retries go through refresh(), so each retry
     * also shows the progress bars again.
     */
    class RefreshCallback implements Callback {

        /**
         * Posted to the main thread so that the one-second delay runs on a main-looper Handler,
         * like the load-more path.
         */
        class RefreshFailureRunnable implements Runnable {
            RefreshFailureRunnable() {
            }

            @Override
            public void run() {
                new Handler().postDelayed(new RefreshRetryRunnable(), 1000);
            }
        }

        /**
         * Counts refresh network failures. After the third retry it stops and shows the error
         * state.
         */
        class RefreshRetryRunnable implements Runnable {
            RefreshRetryRunnable() {
            }

            @Override
            public void run() {
                TaggedPostsFragment.this.refreshFailRetries = TaggedPostsFragment.this.refreshFailRetries + 1;
                // refresh() shows the progress bars again and re-requests the first page.
                if (TaggedPostsFragment.this.refreshFailRetries < 4) {
                    TaggedPostsFragment.this.refresh();
                    return;
                }
                // The counter is cleared before the view checks, so even if the views are gone the
                // next refresh starts a fresh streak.
                TaggedPostsFragment.this.refreshFailRetries = 0;
                if (TaggedPostsFragment.this.topProgressBar != null && TaggedPostsFragment.this.emptyText != null) {
                    TaggedPostsFragment.this.topProgressBar.setVisibility(View.GONE);
                    TaggedPostsFragment.this.loadingProgress.setVisibility(View.GONE);
                    TaggedPostsFragment.this.refreshing = false;
                    TaggedPostsFragment.this.loadingMore = false;
                    // After the final failure, the empty-state text shows the error instead of "No
                    // Items".
                    TaggedPostsFragment.this.emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                    if (TaggedPostsFragment.this.context != null) {
                        Toast.makeText(TaggedPostsFragment.this.context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                    }
                    // Exceptions from stopping the swipe spinner are swallowed.
                    try {
                        if (TaggedPostsFragment.this.swipeRefresh != null) {
                            TaggedPostsFragment.this.swipeRefresh.setRefreshing(false);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Handles an unreadable or unparsable first page with its own counter,
         * refreshParseRetries, using the same one-second, three-retry schedule.
         */
        class RefreshParseRunnable implements Runnable {

            class ParseRetryRunnable implements Runnable {
                ParseRetryRunnable() {
                }

                @Override
                public void run() {
                    // Attempts 1 to 3 call refresh() again; the fourth falls through to the error
                    // state below.
                    TaggedPostsFragment.this.refreshParseRetries = TaggedPostsFragment.this.refreshParseRetries + 1;
                    if (TaggedPostsFragment.this.refreshParseRetries < 4) {
                        TaggedPostsFragment.this.refresh();
                        return;
                    }
                    TaggedPostsFragment.this.refreshParseRetries = 0;
                    if (TaggedPostsFragment.this.topProgressBar != null && TaggedPostsFragment.this.emptyText != null) {
                        TaggedPostsFragment.this.topProgressBar.setVisibility(View.GONE);
                        TaggedPostsFragment.this.loadingProgress.setVisibility(View.GONE);
                        TaggedPostsFragment.this.refreshing = false;
                        TaggedPostsFragment.this.loadingMore = false;
                        TaggedPostsFragment.this.emptyText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (TaggedPostsFragment.this.context != null) {
                            Toast.makeText(TaggedPostsFragment.this.context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                        try {
                            if (TaggedPostsFragment.this.swipeRefresh != null) {
                                TaggedPostsFragment.this.swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            RefreshParseRunnable() {
            }

            @Override
            public void run() {
                // Delays the parse retry by 1000 ms on the main looper.
                new Handler().postDelayed(new ParseRetryRunnable(), 1000);
            }
        }

        RefreshCallback() {
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (TaggedPostsFragment.this.getActivity() != null) {
                TaggedPostsFragment.this.getActivity().runOnUiThread(new RefreshFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            FeedResponse page = null;
            // Any response resets the network streak, even one with an error status. The parse
            // streak resets only after Gson succeeds below.
            TaggedPostsFragment.this.refreshFailRetries = 0;
            try {
                page = new Gson().fromJson(response.body().string(), FeedResponse.class);
                TaggedPostsFragment.this.refreshParseRetries = 0;
            } catch (JsonSyntaxException | IOException ex) {
                if (TaggedPostsFragment.this.getActivity() != null) {
                    TaggedPostsFragment.this.getActivity().runOnUiThread(new RefreshParseRunnable());
                }
            }
            if (!(TaggedPostsFragment.this.getActivity() == null || page == null)) {
                // Applies the first page on the main thread, because replacePage updates the
                // adapter and several views.
                TaggedPostsFragment.this.getActivity().runOnUiThread(new RefreshRunnable(page));
            }
        }

        /**
         * Holds the parsed first page until replacePage runs on the main thread.
         */
        class RefreshRunnable implements Runnable {
            final FeedResponse feedResponse;

            RefreshRunnable(FeedResponse feedResponse) {
                this.feedResponse = feedResponse;
            }

            @Override
            public void run() {
                TaggedPostsFragment.this.replacePage(this.feedResponse);
            }
        }
    }

    /**
     * Rebuilds the list from the first page. Nothing happens unless the adapter and all three
     * status views exist.
     */
    private void replacePage(FeedResponse input) {
        // If the view was never built, the page is ignored and the progress state is left as
        // refresh() set it.
        if (this.adapter != null && this.emptyText != null && this.topProgressBar != null && this.loadingProgress != null) {
            // The cursor is taken from the new page before the items are built; a null value stops
            // further paging.
            this.maxId = input.getNextMaxId();
            // Rows are built into a fresh list and swapped in at the end, so the adapter never
            // sees a half-built page.
            ArrayList<MediaItem> mediaItems = new ArrayList();
            List<Media> medias = new ArrayList();
            // Both item lists must be non-null, because addAll throws on null. Regular items come
            // before the extra ones.
            medias.addAll(input.getItems());
            medias.addAll(input.getRankedItems());
            // Each Media becomes at most one MediaItem. An album becomes one row whose slides are
            // held in carouselMedia.
            for (Media item : medias) {
                MediaItem mediaItem;
                MediaCandidates mediaCandidate = item.getImageVersions();
                List<MediaVersions> carouselMediaVers = item.getCarouselMedia();
                boolean isAlbum = false;
                // For a carousel post, the first slide's images stand in for the thumbnail, so the
                // carousel must have at least one slide.
                if (carouselMediaVers != null) {
                    mediaCandidate = carouselMediaVers.get(0).getImageVersions();
                    isAlbum = true;
                }
                // Posts without image versions are dropped from the grid.
                if (mediaCandidate != null) {
                    String lastUrl;
                    // firstUrl is candidate 0 and lastUrl is the last candidate. With three
                    // candidates they are indexes 0 and 2; with one candidate both are the same
                    // URL.
                    String firstUrl = mediaCandidate.getCandidates().get(0).getUrl();
                    // getCandidates() must return a non-empty list, since get(0) above throws on
                    // an empty one; with one candidate, index is 0 and lastUrl repeats firstUrl.
                    int index = mediaCandidate.getCandidates().size() - 1;
                    if (index < 0) {
                        index = 0;
                    }
                    if (index == 0) {
                        lastUrl = mediaCandidate.getCandidates().get(0).getUrl();
                    } else {
                        lastUrl = mediaCandidate.getCandidates().get(mediaCandidate.getCandidates().size() - 1).getUrl();
                    }
                    List<VideoVersion> vids = item.getVideoVersions();
                    // The video list must be non-null. A non-empty list makes this a video item
                    // (type 1) named username___code___.mp4, for example "abc___X1___.mp4".
                    if (vids.size() > 0) {
                        mediaItem = new MediaItem(firstUrl, lastUrl, vids.get(0).getUrl());
                        mediaItem.mediaType = 1;
                        mediaItem.fileName = item.getUser().getUsername() + "___" + item.getCode() + "___" + ".mp4";
                        // The width's string form must be plain integer text, or parseInt throws
                        // NumberFormatException.
                        mediaItem.videoWidth = Integer.parseInt("" + vids.get(0).getWidth());
                        mediaItem.videoHeight = Integer.parseInt("" + vids.get(0).getHeight());
                    } else {
                        mediaItem = new MediaItem(firstUrl, lastUrl, null);
                        mediaItem.fileName = item.getUser().getUsername() + "___" + item.getCode() + "___" + ".jpg";
                    }
                    // A missing caption becomes an empty string, so later readers of
                    // mediaItem.caption get text rather than null.
                    TextWrapper caption = item.getCaption();
                    mediaItem.caption = caption != null ? caption.getText() : "";
                    // Counts are kept as strings.
                    mediaItem.likeCount = "" + item.getLikeCount();
                    mediaItem.mediaId = item.getId();
                    mediaItem.commentCount = "" + item.getCommentCount();
                    // The user's pk field is read directly, not through a getter.
                    mediaItem.userId = item.getUser().pk;
                    mediaItem.username = item.getUser().getUsername();
                    mediaItem.fullName = item.getUser().getFullName();
                    mediaItem.profilePicUrl = item.getUser().getProfilePicUrl();
                    mediaItem.takenAt = item.getTakenAt();
                    mediaItem.location = item.getLocationName();
                    mediaItem.viewCount = item.getViewCount();
                    mediaItem.isAlbum = isAlbum;
                    if (isAlbum) {
                        // Type 8 overrides any type 1 set above, so an album always opens the
                        // album screen.
                        mediaItem.mediaType = 8;
                        mediaItem.carouselMedia = new ArrayList();
                        // Slide counter that numbers each carousel entry's file name.
                        int i = 0;
                        for (MediaVersions carousel : carouselMediaVers) {
                            // Slide numbers start at 1 and use single underscores, for example
                            // "abc_X1_1.jpg".
                            i++;
                            // A slide counts as a video when its video list is non-null, not when
                            // it is non-empty, so a video slide needs at least one entry.
                            boolean isVid = carousel.getVideoVersions() != null;
                            List<UrlWrapper> candidates = carousel.getImageVersions().getCandidates();
                            // Each slide becomes a DownloadSource built from its first and last
                            // image candidates, its video flag and its numbered file name. A
                            // slide's candidate list must be non-empty.
                            DownloadSource ds = new DownloadSource(candidates.get(0).getUrl(), candidates.get(candidates.size() - 1).getUrl(), isVid, item.getUser().getUsername() + "_" + item.getCode() + "_" + i + (isVid ? ".mp4" : ".jpg"));
                            if (isVid) {
                                // A video slide downloads its first video version; the image URLs
                                // above remain its preview.
                                ds.videoUrl = carousel.getVideoVersions().get(0).getUrl();
                            }
                            mediaItem.carouselMedia.add(ds);
                        }
                    }
                    // Only posts that had image versions reach this point; the others are skipped
                    // without a row.
                    mediaItems.add(mediaItem);
                }
            }
            // appendPage adds to this.items and only notifies the adapter, so it relies on the
            // adapter reading this same list.
            this.items = mediaItems;
            // The adapter is handed the new list itself, which appendPage later extends in place.
            this.adapter.setItems(this.items);
            this.loadingMore = false;
            this.topProgressBar.setVisibility(View.GONE);
            this.refreshing = false;
            this.loadingProgress.setVisibility(View.GONE);
            // Runs after items is replaced, so the empty label reflects the new page: hidden when
            // it has rows, "No Items" when it has none.
            updateEmptyText();
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Appends the next page. Unlike replacePage, it leaves the top bar, the refreshing flag and
     * the empty text unchanged. A page that arrives after a refresh has cleared loadingMore belongs
     * to the old list and is dropped.
     */
    private void appendPage(FeedResponse input) {
        // Requires loadingMore to still be true, which is how pages that arrive after a refresh,
        // or after a give-up cleared the flag, are ignored.
        if (this.adapter != null && this.items != null && this.loadingProgress != null && this.loadingMore) {
            // Advancing the cursor before the rows are built means the next scroll asks for the
            // page after this one. A null cursor ends paging.
            this.maxId = input.getNextMaxId();
            // Rows are built exactly as in replacePage, so any change to how a Media becomes a
            // MediaItem has to be made in both methods.
            ArrayList<MediaItem> mediaItems = new ArrayList();
            List<Media> medias = new ArrayList();
            medias.addAll(input.getItems());
            medias.addAll(input.getRankedItems());
            for (Media item : medias) {
                MediaItem mediaItem;
                MediaCandidates mediaCandidate = item.getImageVersions();
                List<MediaVersions> carouselMediaVers = item.getCarouselMedia();
                boolean isAlbum = false;
                if (carouselMediaVers != null) {
                    mediaCandidate = carouselMediaVers.get(0).getImageVersions();
                    isAlbum = true;
                }
                if (mediaCandidate != null) {
                    String lastUrl;
                    String firstUrl = mediaCandidate.getCandidates().get(0).getUrl();
                    int index = mediaCandidate.getCandidates().size() - 1;
                    if (index < 0) {
                        index = 0;
                    }
                    if (index == 0) {
                        lastUrl = mediaCandidate.getCandidates().get(0).getUrl();
                    } else {
                        lastUrl = mediaCandidate.getCandidates().get(mediaCandidate.getCandidates().size() - 1).getUrl();
                    }
                    List<VideoVersion> vids = item.getVideoVersions();
                    if (vids.size() > 0) {
                        mediaItem = new MediaItem(firstUrl, lastUrl, vids.get(0).getUrl());
                        mediaItem.mediaType = 1;
                        mediaItem.fileName = item.getUser().getUsername() + "___" + item.getCode() + "___" + ".mp4";
                        mediaItem.videoWidth = Integer.parseInt("" + vids.get(0).getWidth());
                        mediaItem.videoHeight = Integer.parseInt("" + vids.get(0).getHeight());
                    } else {
                        mediaItem = new MediaItem(firstUrl, lastUrl, null);
                        mediaItem.fileName = item.getUser().getUsername() + "___" + item.getCode() + "___" + ".jpg";
                    }
                    TextWrapper caption = item.getCaption();
                    mediaItem.caption = caption != null ? caption.getText() : "";
                    mediaItem.likeCount = "" + item.getLikeCount();
                    mediaItem.mediaId = item.getId();
                    mediaItem.commentCount = "" + item.getCommentCount();
                    mediaItem.userId = item.getUser().pk;
                    mediaItem.username = item.getUser().getUsername();
                    mediaItem.fullName = item.getUser().getFullName();
                    mediaItem.profilePicUrl = item.getUser().getProfilePicUrl();
                    mediaItem.takenAt = item.getTakenAt();
                    mediaItem.location = item.getLocationName();
                    mediaItem.viewCount = item.getViewCount();
                    mediaItem.isAlbum = isAlbum;
                    if (isAlbum) {
                        mediaItem.mediaType = 8;
                        mediaItem.carouselMedia = new ArrayList();
                        int i = 0;
                        for (MediaVersions carousel : carouselMediaVers) {
                            i++;
                            boolean isVid = carousel.getVideoVersions() != null;
                            List<UrlWrapper> candidates = carousel.getImageVersions().getCandidates();
                            DownloadSource ds = new DownloadSource(candidates.get(0).getUrl(), candidates.get(candidates.size() - 1).getUrl(), isVid, item.getUser().getUsername() + "_" + item.getCode() + "_" + i + (isVid ? ".mp4" : ".jpg"));
                            if (isVid) {
                                ds.videoUrl = carousel.getVideoVersions().get(0).getUrl();
                            }
                            mediaItem.carouselMedia.add(ds);
                        }
                    }
                    mediaItems.add(mediaItem);
                }
            }
            // Appended in place to the list the adapter holds, so notifyDataSetChanged below is
            // enough to show the new rows.
            this.items.addAll(mediaItems);
            this.loadingMore = false;
            // The select-all state is reset once new rows arrive.
            this.adapter.resetSelectAllState();
            // Redraws the whole grid instead of only the inserted range.
            this.adapter.notifyDataSetChanged();
            this.loadingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from replacePage after its null checks, so emptyText and items are known to
     * exist here.
     */
    private void updateEmptyText() {
        if (this.items.size() > 0) {
            this.emptyText.setVisibility(View.GONE);
            return;
        }
        this.emptyText.setText("No Items");
        this.emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * loadingMore is set before enqueueing so scroll events during the request do not send
     * duplicate requests. The scroll listener guarantees maxId is non-null here.
     */
    private void loadMore() {
        // The HTTP client is not null-checked here, unlike in refresh() and the retry paths.
        if (this.loadingProgress != null && MyApplication.getInstance() != null) {
            this.loadingMore = true;
            this.loadingProgress.setVisibility(View.VISIBLE);
            // Requests the tagged feed for userId with the cursor appended as an encoded max_id
            // query, for example the tagged-feed URL followed by "?max_id=" and the encoded maxId.
            MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getUserTaggedFeedUrl(this.userId) + "?max_id=" + InstagramApi.instance.encodeUrl(this.maxId)).get().build())).enqueue(new LoadMoreCallback());
        }
    }

    /**
     * maxId is not reset here; replacePage overwrites it when the first page arrives.
     */
    private void refresh() {
        // Without the top bar, meaning before the view exists, or without the application or its
        // client, no request is made and no flags change.
        if (this.topProgressBar != null && MyApplication.getInstance() != null && MyApplication.getInstance().getHttpClient() != null) {
            this.topProgressBar.setVisibility(View.VISIBLE);
            this.refreshing = true;
            this.loadingProgress.setVisibility(View.VISIBLE);
            // The first page is requested without max_id. The cursor for the next page comes back
            // in that response.
            MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.getUserTaggedFeedUrl(this.userId)).get().build())).enqueue(new RefreshCallback());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused, so the initial refresh runs only the first time
        // the view is created.
        if (this.rootView == null) {
            // Inflated with no parent, so the fragment returns a detached view that the framework
            // attaches to the container.
            this.rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fpfeedsf, null, false);
            this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swiperefresh);
            // A swipe-down starts a full refresh, which replaces every row once the first page
            // arrives.
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    TaggedPostsFragment.this.refresh();
                }
            });
            this.topProgressBar = (SmoothProgressBar) this.rootView.findViewById(R.id.google_now);
            this.loadingProgress = (CircularProgressBar) this.rootView.findViewById(R.id.pbLoading);
            this.emptyText = (TextView) this.rootView.findViewById(R.id.tvLoading);
            this.emptyText.setTypeface(RepostUtils.typeface);
            this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recycler_view);
            // this.context is the application context set in onCreate, which runs before
            // onCreateView.
            this.adapter = new MediaGridAdapter(this.context, this.items);
            this.adapter.setOnItemClickListener(this);
            // Every selection change is stored and forwarded to FrA.instance, so the host can show
            // or hide its select-all control.
            this.adapter.setSelectionListener(new SelectionListener() {
                @Override
                public void onSelectionChanged(boolean isAnySelected) {
                    TaggedPostsFragment.this.anySelected = isAnySelected;
                    FrA.instance.setSelectAllVisible(TaggedPostsFragment.this.anySelected);
                }
            });
            this.recyclerView.addItemDecoration(new SpacingDecoration(5));
            // Three columns, with a spacing of 5 between cells.
            NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(this.context, 3);
            this.recyclerView.setLayoutManager(layoutManager);
            // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's
            // contents change.
            this.recyclerView.setHasFixedSize(true);
            this.recyclerView.setAdapter(this.adapter);
            // setOnScrollListener replaces any listener set before.
            this.recyclerView.setOnScrollListener(new LoadMoreScrollListener(layoutManager));
            // Starts the first page load as soon as the grid is wired up.
            refresh();
        }
        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context outlives the activity and is what the adapter and toasts use.
        // The fragment must have arguments, or getArguments() is null.
        this.context = getActivity().getApplicationContext();
        // A missing "selfId" key leaves userId null, and that null is then concatenated into every
        // feed URL.
        this.userId = getArguments().getString("selfId", null);
        instance = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position) {
        MediaItem item = this.items.get(position);
        // The tapped item is handed to the detail screen through RepostUtils.selectedItem rather than
        // through the intent.
        RepostUtils.selectedItem = item;
        Intent i = new Intent();
        // Type 8 opens the album screen and type 0 the photo screen; any other type, such as 1,
        // opens the video screen.
        if (item.mediaType == 8) {
            i.setClass(this.context, AlbumDetailsAct.class);
        } else if (item.mediaType == 0) {
            i.setClass(this.context, PhotoDetailsAct.class);
        } else {
            i.setClass(this.context, MovieDetailsAct.class);
        }
        // Started through the activity, so request code 123 comes back to the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(i, 123);
    }

    /**
     * The adapter must already exist, meaning onCreateView has run, because this call does not
     * null-check it.
     */
    public void toggleSelectAll() {
        this.adapter.toggleSelectAll();
    }

    /**
     * Does nothing before the view is built. With nothing selected it shows a hint instead of
     * starting downloads.
     */
    public void downloadSelected() {
        if (this.adapter != null) {
            ArrayList<MediaItem> selectedItems = this.adapter.getSelectedItems();
            if (selectedItems.size() > 0) {
                // The selected items are passed on, then the selection is cleared.
                FrA.instance.startDownloads(selectedItems);
                this.adapter.clearSelection();
                return;
            }
            Toast.makeText(this.context, "No posts are selected. Long Press & Select Multiple posts to Download.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        // The spinner is stopped before the view goes away; any exception from this is ignored.
        try {
            if (this.swipeRefresh != null) {
                this.swipeRefresh.setRefreshing(false);
            }
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes the current selection state again when the fragment becomes visible.
        FrA.instance.setSelectAllVisible(this.anySelected);
        // The root view must be focusable and focused in touch mode to receive key events;
        // otherwise BackKeyListener never sees the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // A new listener replaces the previous one on each resume, so only one back handler is
        // ever attached.
        getView().setOnKeyListener(new BackKeyListener());
    }
}
