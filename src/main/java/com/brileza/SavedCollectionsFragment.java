/*
 * Shows the user's collections as a two-column grid of cover images, fetched page by page with
 * OkHttp and parsed by Gson into CollectionsResponse. The first page goes from loadCollections
 * through InitialCollectionsCallback to setCollections on the UI thread. Later pages go from the
 * scroll listener through MoreCollectionsCallback to appendCollections. These paths share the
 * collections list, nextPageCursor and the loadingMore flag: the cursor decides whether another
 * page exists, and the flag keeps page requests to one at a time. Failed or unparsable responses
 * are retried after one second, and tapping a cell stores the item in RepostUtils and opens
 * TagAct.
 */
package com.brileza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.CollectionAdapter;
import com.IxbeNex.NpaGridLayoutManager;
import com.IxbeNex.PicsAdapter;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.data.CollectionsResponse;
import app.data.InstagramApi;
import app.data.MediaCandidates;
import app.data.MediaCollection;
import app.data.MediaItem;
import app.data.RepostUtils;
import app.data.UrlWrapper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import cybetor.viddownloader.CollectionsProgram;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TagAct;

/**
 * Lists collections in a two-column grid. The first page loads when the layout is first built, and
 * each later page is requested with max_id once the last item is scrolled into view.
 */
public class SavedCollectionsFragment extends Fragment implements PicsAdapter.ItemClickListener {
    /**
     * The views below are looked up once in onCreateView and kept for as long as rootView is kept.
     */
    RecyclerView recyclerView;
    /**
     * Created in onCreateView with the collections list and this fragment as the click listener;
     * setCollections later hands it each new first-page list.
     */
    CollectionAdapter adapter;
    View rootView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Thin bar shown while the first page loads; it is hidden by setCollections or when the
     * first-page retries give up.
     */
    SmoothProgressBar progressBar;
    /**
     * Spinner shown while a later page loads; it is hidden by appendCollections or when the page
     * retries give up.
     */
    CircularProgressBar loadingIndicator;
    /**
     * Holds the loading text first, then the empty message or the failure message.
     */
    private TextView emptyText;
    /**
     * Cursor for the next page, taken from the last response; null stops the scroll listener from
     * requesting more.
     */
    String nextPageCursor;
    /**
     * True from the moment a page request is enqueued until appendCollections runs or the page
     * retries give up; setCollections also clears it. Scroll events request nothing while it is
     * true.
     */
    boolean loadingMore;
    /**
     * Each counter is raised before it is checked against 4, so a request is retried three times,
     * one second apart, and gives up on the fourth failure.
     */
    private int initialFailRetries = 0, moreFailRetries = 0;
    /**
     * Parse errors are counted apart from network failures, so each kind gets its own streak of up
     * to three retries.
     */
    private int initialParseRetries = 0, moreParseRetries = 0;
    boolean loadPending;
    /**
     * Application context captured in onCreate; it is used for the adapter, the layout manager,
     * the intent and the toasts.
     */
    Context appContext;
    /**
     * Backing list for the grid, in display order. setCollections replaces it and
     * appendCollections extends it in place.
     */
    ArrayList<MediaItem> collections = new ArrayList<>();

    /**
     * Replaces the whole list with the first page. If any view is still null it returns without
     * touching the list, the cursor or the spinners.
     */
    private void setCollections(CollectionsResponse response) {
        if (adapter == null || emptyText == null || progressBar == null ||
                loadingIndicator == null) {
            return;
        }

        // Leading items come first and the regular items after them, and that order becomes the
        // grid order.
        ArrayList<MediaItem> items = new ArrayList<>();
        List<MediaCollection> mediaList = new ArrayList<>();
        mediaList.addAll(response.getLeadingItems());
        mediaList.addAll(response.getItems());
        for (MediaCollection media : mediaList) {
            // A collection with no cover media or no image versions gets no cell, so a response of
            // 10 collections can give fewer than 10 items.
            if (media.getCoverMedia() != null) {
                MediaCandidates candidates = media.getCoverMedia().getImageVersions();
                if (candidates != null) {
                    UrlWrapper bestCandidate;
                    int numCandidates = candidates.getCandidates().size();
                    // For example, 5 candidates give index 2 and 2 candidates give index 1. This
                    // assumes at least one candidate, because an empty list throws from get(0).
                    if (numCandidates > 1) {
                        bestCandidate = candidates.getCandidates().get(numCandidates / 2);
                    } else {
                        bestCandidate = candidates.getCandidates().get(0);
                    }//if

                    // The last candidate is used as the second URL; with a single candidate both
                    // URLs are the same.
                    UrlWrapper leastCandidate = candidates.getCandidates()
                            .get(candidates.getCandidates().size() - 1);
                    MediaItem item = new MediaItem(bestCandidate.getUrl(),
                            leastCandidate.getUrl(), 0);
                    // The id and name are carried on the item so that onItemClick can pass them to
                    // TagAct.
                    item.collectionId = media.getCollectionId();
                    item.collectionName = media.getCollectionName();
                    items.add(item);
                }//if
            }//if
        }//for

        // The previous list is replaced rather than extended, so a swipe refresh starts over from
        // the first page.
        collections = items;
        // Hidden first; updateEmptyState then shows it again with the empty message if no
        // collection survived the filter above.
        emptyText.setVisibility(View.GONE);
        // Clearing the flag unblocks the scroll listener for the new list, and it also makes
        // appendCollections discard any page still arriving for the old list.
        loadingMore = false;
        // appendCollections later adds to this same list object and only notifies the adapter, so
        // it relies on the adapter showing the list passed here.
        adapter.setItems(collections);
        // The cursor is reset from this response, so a refresh also restarts paging.
        nextPageCursor = response.getNextMaxId();
        progressBar.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        updateEmptyState();
        // Stops the pull-to-refresh spinner whether or not a swipe started this load.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The retry counters are not reset here; they go back to zero when a response arrives or when a
     * streak gives up.
     */
    private void loadCollections() {
        // The bar stays visible until setCollections runs or the retries give up.
        progressBar.setVisibility(View.VISIBLE);
        // No max_id is sent, so this always asks for the first page.
        final Request request = InstagramApi.instance.addHeaders(new Request.Builder()
                .url(InstagramApi.instance.getCollectionsUrl()).get().build());

        // enqueue returns at once, and OkHttp calls the callback on a background thread. For that
        // reason the callbacks post all view work to the UI thread.
        MyApplication.getInstance().getHttpClient().
                newCall(request).enqueue(new InitialCollectionsCallback());
    }

    /**
     * Adds a later page to the end of the current list, building items the same way as
     * setCollections. A page that arrives after a refresh has cleared loadingMore belongs to the
     * old list and is dropped.
     */
    private void appendCollections(CollectionsResponse response) {
        // The !loadingMore check is what discards a page that arrives after setCollections has
        // reset the list.
        if (adapter == null || collections == null || loadingIndicator == null || !loadingMore) {
            return;
        }

        // The cursor is advanced before the items are added; a null cursor ends paging.
        nextPageCursor = response.getNextMaxId();
        // The filtering and candidate choice match setCollections. Collections without cover
        // images are skipped, and the middle and last candidates supply the two URLs.
        ArrayList<MediaItem> items = new ArrayList<>();
        List<MediaCollection> mediaList = new ArrayList<>();
        mediaList.addAll(response.getLeadingItems());
        mediaList.addAll(response.getItems());
        for (MediaCollection media : mediaList) {
            if (media.getCoverMedia() != null) {
                MediaCandidates candidates = media.getCoverMedia().getImageVersions();
                if (candidates != null) {
                    UrlWrapper bestCandidate;
                    int numCandidates = candidates.getCandidates().size();
                    if (numCandidates > 1) {
                        bestCandidate = candidates.getCandidates().get(numCandidates / 2);
                    } else {
                        bestCandidate = candidates.getCandidates().get(0);
                    }//if

                    UrlWrapper leastCandidate = candidates.getCandidates()
                            .get(candidates.getCandidates().size() - 1);
                    MediaItem item = new MediaItem(bestCandidate.getUrl(),
                            leastCandidate.getUrl(), 0);
                    item.collectionId = media.getCollectionId();
                    item.collectionName = media.getCollectionName();
                    items.add(item);
                }//if
            }//if
        }//for

        // onItemClick reads collections by position, so items must stay in the order they are
        // shown.
        collections.addAll(items);
        loadingMore = false;
        // A full data change is reported, so the grid rebinds every cell and not only the new
        // ones.
        adapter.notifyDataSetChanged();
        // Only the page spinner is hidden here; the empty message is not checked again, because
        // appending can only add items.
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Shows the empty message only when the list has no items. It runs after the first page is
     * applied.
     */
    private void updateEmptyState() {
        if (collections.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setText("You don't have any collections.");
            emptyText.setVisibility(View.VISIBLE);
        }//if
    }

    /**
     * Builds the views on the first call and returns the same rootView on every later call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The view is built once and then reused, so the listeners and the first load are not
        // repeated when this runs again.
        if (rootView == null) {

            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.likesf, container, false);
            // A pull to refresh reloads the first page. setCollections then replaces the list and
            // resets the cursor from that response.
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadCollections();
                        }//func
                    }
            );

            progressBar = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            loadingIndicator = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            // The adapter starts out with the collections list, which is still empty at this
            // point.
            adapter = new CollectionAdapter(appContext, collections);
            adapter.setOnItemClickListener(SavedCollectionsFragment.this);
            // Two columns, so cells fill left to right in rows of two.
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(appContext, 2);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setOnScrollListener(
                    new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }//func

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            // With no attached children there is no last view to test.
                            if (layoutManager.getChildCount() <= 0) {
                                return;
                            }

                            // A page request is already in flight; skipping here prevents
                            // duplicate requests from repeated scroll events.
                            if (loadingMore) {
                                return;
                            }

                            // A null cursor means the last response gave no next page, so paging
                            // stays stopped until a refresh brings a new cursor.
                            if (nextPageCursor == null) {
                                return;
                            }

                            // The last attached child is the bottom-most cell laid out. For
                            // example, with 10 items the request fires once that child sits at
                            // adapter position 9.
                            int currentLast = layoutManager.getChildCount() - 1;
                            View lastView = layoutManager.getChildAt(currentLast);
                            if (layoutManager.getPosition(lastView) == adapter.getItemCount() - 1) {
                                // The flag is set before enqueueing, and only a callback clears
                                // it.
                                loadingMore = true;
                                loadingIndicator.setVisibility(View.VISIBLE);
                                // The cursor is URL-encoded before it is appended as the max_id
                                // query value.
                                final Request request = InstagramApi.instance.addHeaders(new Request.Builder()
                                        .url(InstagramApi.instance.getCollectionsUrl() +
                                                "?max_id=" +
                                                InstagramApi.instance.encodeUrl(nextPageCursor)).get().build());

                                MyApplication.getInstance().getHttpClient().
                                        newCall(request).enqueue(new MoreCollectionsCallback());
                            }//if
                        }//func
                    }
            );

            emptyText = (TextView) rootView.findViewById(R.id.tvLoading);
            // This text stays until the first page arrives or the first-page retries give up.
            emptyText.setText("Loading collections list...");
            emptyText.setTypeface(RepostUtils.typeface);
            // The first page is requested only once, right after the views above exist.
            loadCollections();

        }//if

        return rootView;
    }//onCreateView

    /**
     * The activity is attached when onCreate runs. appContext must be set here, because
     * onCreateView passes it to the adapter and the layout manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context, not getActivity() itself, is kept for the adapter, intents and toasts.
        appContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Uses the position as an index into collections, so it must match the displayed order.
        MediaItem item = collections.get(position);

        // The item is stored in RepostUtils.selectedItem, while the intent carries only the id, the
        // name and the bookmarks flag.
        RepostUtils.selectedItem = item;
        // The intent gets its target from the application context but is started through the
        // fragment's own startActivity. The extras mark this as a bookmarks collection and
        // identify which one.
        Intent intent = new Intent(appContext, TagAct.class);
        intent.putExtra("isBookmarks", true);
        intent.putExtra("collectionId", item.collectionId);
        intent.putExtra("collectionName", item.collectionName);
        startActivity(intent);
        // The interstitial is shown after TagAct is started.
        CollectionsProgram.instance.showInterstitial();

    }//func

    /**
     * Stopping the fragment does not cancel requests in flight, so a later response can still
     * update these views; only the refresh spinner is reset here.
     */
    @Override
    public void onStop() {
        // Any exception while stopping the refresh spinner is ignored so that super.onStop() always
        // runs.
        try {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }//if
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Handles the first-page request. Every path either applies the page through setCollections or
     * schedules loadCollections again one second later.
     */
    class InitialCollectionsCallback implements Callback {
        @Override
        public void onFailure(Call call, final IOException e) {
            // Without getActivity() the failure is dropped with no retry and no change to the UI.
            if (getActivity() == null) {
                return;
            }

            // OkHttp calls this off the UI thread, so the retry and every view change are posted
            // through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside runOnUiThread, so the delayed retry also runs
                    // on the UI thread.
                    final Handler handler = new Handler();
                    // Each retry waits 1000 ms. Three retries therefore add about three seconds
                    // before the message appears.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With the 4 limit, the 1st, 2nd and 3rd failures retry; the 4th shows
                            // the message and stops both spinners.
                            initialFailRetries += 1;
                            if (initialFailRetries < 4) {
                                loadCollections();
                            } else {
                                // Resetting the count lets a later swipe refresh begin a fresh
                                // streak of three retries.
                                initialFailRetries = 0;
                                // Giving up leaves the current list as it was; only the bar, the
                                // flags, the message and the refresh spinner change.
                                progressBar.setVisibility(View.GONE);
                                loadPending = false;
                                loadingMore = false;
                                emptyText.setText("No collections retrieved. " +
                                        "Please check internet, restart app or try again " +
                                        "after some time");
                                if (appContext != null) {
                                    Toast.makeText(appContext,
                                            "No collections retrieved. " +
                                                    "Please check internet, restart app or try again " +
                                                    "after some time",
                                            Toast.LENGTH_LONG)
                                            .show();
                                }//if
                                // As in onStop, an exception while stopping the spinner is
                                // ignored.
                                try {
                                    if (swipeRefresh != null) {
                                        swipeRefresh.setRefreshing(false);
                                    }//if
                                } catch (Exception ex) {
                                }//try
                            }//if
                        }//run
                    }, 1000);
                }//run
            });
        }//onFailure

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // Any response clears the failure count, even one whose body later fails to parse.
            initialFailRetries = 0;

            CollectionsResponse result = null;
            try {
                // Each response gets its own Gson instance.
                final Gson gson = new Gson();
                // An IOException from reading the body is retried like a parse error.
                final String responseString = response.body().string();
                result = gson.fromJson(responseString, CollectionsResponse.class);
                // A successful parse ends the current parse-error streak.
                initialParseRetries = 0;
            } catch (JsonSyntaxException | IOException e) {
                // On a parse or read error, result stays null, so nothing below is applied; only the delayed retry
                // runs.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Created on the UI thread, so the delayed retry below also runs there.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initialParseRetries += 1;
                                if (initialParseRetries < 4) {
                                    loadCollections();
                                } else {
                                    // The give-up steps are the same as for a network failure:
                                    // hide the bar, clear the flags, show the message and toast,
                                    // and stop the refresh spinner.
                                    initialParseRetries = 0;
                                    progressBar.setVisibility(View.GONE);
                                    loadPending = false;
                                    loadingMore = false;
                                    emptyText.setText("No collections retrieved. " +
                                            "Please check internet, restart app or try again " +
                                            "after some time");
                                    if (appContext != null) {
                                        Toast.makeText(appContext,
                                                "No collections retrieved. " +
                                                        "Please check internet, restart app or try again " +
                                                        "after some time",
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }//if
                                    try {
                                        if (swipeRefresh != null) {
                                            swipeRefresh.setRefreshing(false);
                                        }//if
                                    } catch (Exception ex) {
                                    }//try
                                }//if
                            }//run
                        }, 1000);
                    }//run
                });
            }//try


            // The parsed page is handed to the UI thread because setCollections changes views.
            if (result != null) {
                // If the fragment lost its activity while the body was being read, the parsed page
                // is dropped and no view changes.
                if (getActivity() == null) {
                    return;
                }//if

                // The response is passed in as a field so the runnable does not depend on the
                // local variable.
                class ApplyResponseRunnable implements Runnable {
                    final CollectionsResponse response;

                    ApplyResponseRunnable(CollectionsResponse response) {
                        this.response = response;
                    }//constructor

                    public void run() {
                        setCollections(response);
                    }//func
                }//class

                // setCollections runs later on the UI thread, after this callback has returned.
                getActivity().runOnUiThread(new ApplyResponseRunnable(result));
            }//if
        }//onResponse
    }//class

    /**
     * Callbacks for page requests after the first; failures and parse errors retry with their own
     * counters.
     */
    class MoreCollectionsCallback implements Callback {
        /**
         * A network failure on a later page applies nothing; only a delayed retry with the same
         * cursor is scheduled.
         */
        @Override
        public void onFailure(Call call, final IOException e) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created inside runOnUiThread, so the retry and the flag changes happen on
                    // the UI thread.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The same limit applies: three retries one second apart, then a
                            // toast.
                            moreFailRetries += 1;
                            if (moreFailRetries < 4) {
                                // If either is null, no request is sent and loadingMore stays
                                // true, so scrolling does not request again.
                                if (MyApplication.getInstance() != null &&
                                        MyApplication.getInstance().getHttpClient() != null) {
                                    // The retry rebuilds the URL from nextPageCursor. The cursor
                                    // has not moved, because no page was appended.
                                    final Request request = InstagramApi.instance.addHeaders(new Request.Builder()
                                            .url(InstagramApi.instance.getCollectionsUrl() + "?max_id=" +
                                                    InstagramApi.instance.encodeUrl(nextPageCursor)).get().build());

                                    // Each retry uses a new callback object. The counters live on
                                    // the fragment, so the count carries over from one callback
                                    // object to the next.
                                    MyApplication.getInstance().getHttpClient().
                                            newCall(request).enqueue(new MoreCollectionsCallback());
                                }//if
                            } else {
                                moreFailRetries = 0;
                                // The flags are cleared only when loadingIndicator exists;
                                // otherwise loadingMore stays true.
                                if (loadingIndicator != null) {
                                    loadingIndicator.setVisibility(View.GONE);
                                    loadPending = false;
                                    // With loadingMore false, scrolling to the end again requests
                                    // the same cursor, and a new streak begins.
                                    loadingMore = false;
                                    if (appContext != null) {
                                        Toast.makeText(appContext,
                                                "No more collections received. " +
                                                        "Please check internet, restart app or try again " +
                                                        "after some time",
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }//if
                                }//if
                            }//if
                        }//run
                    }, 1000);
                }//run
            });

        }//onFailure

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // This clears only the failure count; moreParseRetries is reset only after a
            // successful parse or when its streak gives up.
            moreFailRetries = 0;
            CollectionsResponse result = null;
            try {
                final Gson gson = new Gson();
                final String responseString = response.body().string();
                result = gson.fromJson(responseString, CollectionsResponse.class);
                // A successful parse ends the page parse-error streak.
                moreParseRetries = 0;
            } catch (JsonSyntaxException | IOException e) {
                // Without getActivity() a parse error is dropped, and loadingMore stays true.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After three parse retries, the loading state is cleared and a
                                // toast is shown.
                                moreParseRetries += 1;
                                if (moreParseRetries < 4) {
                                    if (MyApplication.getInstance() != null &&
                                            MyApplication.getInstance().getHttpClient() != null) {
                                        // The retry uses the same cursor, since the failed page
                                        // was never appended.
                                        final Request request = InstagramApi.instance.addHeaders(new Request.Builder()
                                                .url(InstagramApi.instance.getCollectionsUrl() + "?max_id=" +
                                                        InstagramApi.instance.encodeUrl(nextPageCursor)).get().build());

                                        MyApplication.getInstance().getHttpClient().
                                                newCall(request).enqueue(new MoreCollectionsCallback());
                                    }//if
                                } else {
                                    moreParseRetries = 0;
                                    if (loadingIndicator != null) {
                                        loadingIndicator.setVisibility(View.GONE);
                                        loadPending = false;
                                        // Once the flag is cleared, the next scroll to the end can
                                        // try the same page again.
                                        loadingMore = false;
                                        if (appContext != null) {
                                            Toast.makeText(appContext,
                                                    "No more collections received. " +
                                                            "Please check internet, restart app or try again " +
                                                            "after some time",
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }//if
                                    }//if
                                }//if
                            }//run
                        }, 1000);
                    }//run
                });
            }//try

            // Appending is done on the UI thread, because appendCollections updates the adapter
            // and the spinner.
            if (result != null) {
                // If the activity is gone, the page is dropped and loadingMore stays true.
                if (getActivity() == null) {
                    return;
                }//if

                // appendCollections must run on the UI thread. There its loadingMore check decides
                // whether the page still belongs to the current list.
                getActivity().runOnUiThread(new ParseResponseRunnable(result));

            }//if
        }//onResponse

        /**
         * Holds one parsed page until the UI thread appends it.
         */
        class ParseResponseRunnable implements Runnable {
            /**
             * Set once in the constructor and read when run executes on the UI thread.
             */
            final CollectionsResponse response;

            ParseResponseRunnable(CollectionsResponse response) {
                this.response = response;
            }//constructor

            public void run() {
                appendCollections(response);
            }//func
        }//class
    }//class

}//class
