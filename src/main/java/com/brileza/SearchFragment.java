/*
 * Runs a search screen with three tabs (users, hashtags and places) that shows either locally
 * stored history or remote results for the typed text. Typing stores the text in query and shows a
 * tappable search row. Tapping that row, or the keyboard's search action, enqueues an OkHttp GET
 * built by InstagramApi. The matching callback parses the JSON body with Gson on the network
 * thread, schedules delayed retries on the main thread when a request or parse fails, and on
 * success posts a runnable that swaps the list into that tab's adapter. Tapping a row saves it to
 * HistoryDatabase and opens a detail screen. The mode flags, query and retry counters are shared
 * by every path.
 */
package com.brileza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.IxbeNex.PicsAdapter.ItemClickListener;
import com.IxbeNex.PlacesAdapter;
import com.IxbeNex.HashtagsAdapter;
import com.IxbeNex.UsersAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.UserListResponse;
import app.data.HashtagResult;
import app.data.HistoryDatabase;
import app.data.InstagramApi;
import app.data.LocationItem;
import app.data.LocationResponse;
import app.data.RepostUtils;
import app.data.HashtagSearchResponse;
import app.data.UserProfile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.ProfileDetailAct;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TagAct;

/**
 * Acts as its own text watcher, its own click listener for the tab buttons, close button and
 * search row, and the item click listener for the users adapter; hashtag and place rows get their
 * own anonymous listeners.
 */
public class SearchFragment extends Fragment implements TextWatcher, View.OnClickListener, ItemClickListener {
    /**
     * Points at the most recently created instance, because onCreate overwrites it each time;
     * nothing in this class clears it.
     */
    public static SearchFragment activeInstance;
    /**
     * Taken from the activity in onCreate and used for toasts, intents, layout managers and the
     * history database.
     */
    private Context appContext;
    /**
     * Together with placesMode this encodes the active tab: hashtagMode true means hashtags,
     * placesMode true means places, and both false means users. Each tab handler in onClick sets
     * both flags, so at most one is true after a tab tap.
     */
    boolean hashtagMode;
    RecyclerView hashtagList;
    HashtagsAdapter hashtagAdapter;
    ArrayList<HashtagResult> hashtagItems;
    Button hashtagsButton;
    /**
     * Retry counters live on the fragment, not on a callback, because each retry enqueues a fresh
     * callback object; the count must survive from one attempt to the next.
     */
    int hashtagNetworkRetries;
    int hashtagParseRetries;
    /**
     * Written only from a user-search response, together with nextCursor; the hashtag and place
     * responses set neither.
     */
    boolean hasNextPage;
    HistoryDatabase historyStore;
    ImageButton closeButton;
    SmoothProgressBar loadingBar;
    String nextCursor;
    boolean placesMode;
    RecyclerView placesList;
    PlacesAdapter placesAdapter;
    int placeNetworkRetries;
    int placeParseRetries;
    ArrayList<LocationItem> placeList;
    Button locationButton;
    ImageView progressIcon;
    /**
     * Holds the current search text. It is set from onTextChanged and reset to an empty string by
     * the close button. The retry callbacks read it when they fire, so a retry searches whatever
     * text is current at that moment, not necessarily the text of the failed request.
     */
    String query;
    EditText searchInput;
    TextView searchLabel;
    /**
     * The "search for ..." row shown while text is typed; tapping it starts the search for the
     * active tab, and each show method hides it again.
     */
    FrameLayout searchTriggerLayout;
    /**
     * Kept across onCreateView calls so the views, adapters and listeners are built only once per
     * fragment instance.
     */
    View rootView;
    Button usersButton;
    RecyclerView usersList;
    UsersAdapter usersAdapter;
    /**
     * Must stay the same list object the users adapter holds, because onItemClick looks up the
     * tapped position in this field; every method that replaces it also hands the new list to the
     * adapter.
     */
    ArrayList<UserProfile> userList;
    int userNetworkRetries;
    int userParseRetries;

    /**
     * Handles the result of one user-search request, which arrives on an OkHttp worker thread. Any
     * change to views is therefore posted to the main thread through getActivity().runOnUiThread.
     */
    class UserSearchCallback implements Callback {

        /**
         * Carries a parsed response to the main thread, where showUsers can touch the adapter and
         * views.
         */
        class UserResultRunnable implements Runnable {
            final UserListResponse userResponse;

            UserResultRunnable(UserListResponse userResponse) {
                this.userResponse = userResponse;
            }

            public void run() {
                SearchFragment.this.showUsers(this.userResponse.getUsers());
            }
        }

        UserSearchCallback() {
        }

        // Retries the request up to three more times, one second apart
        public void onFailure(Call call, IOException error) {
            // With no activity attached, the failure is dropped: no retry is scheduled and the
            // loading bar is left as it was.
            if (SearchFragment.this.getActivity() != null) {
                SearchFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // The Handler is created inside the UI runnable so it binds to the main
                        // thread's looper; the OkHttp callback thread has none, so creating it
                        // there would fail.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Worked count: the first failure makes this 1 and retries, the
                                // second 2, the third 3; the fourth failure makes it 4, so the
                                // else branch runs. That is four attempts in all, after which the
                                // counter is back at 0 for the next search.
                                SearchFragment.this.userNetworkRetries++;
                                if (SearchFragment.this.userNetworkRetries < 4) {
                                    SearchFragment.this.searchUsers(SearchFragment.this.query);
                                } else {
                                    // Reset here so that a later search by the user starts with a
                                    // full set of retries.
                                    SearchFragment.this.userNetworkRetries = 0;
                                    if (SearchFragment.this.loadingBar != null) {
                                        SearchFragment.this.loadingBar.setVisibility(View.GONE);
                                    }

                                    if (SearchFragment.this.appContext != null) {
                                        Toast.makeText(SearchFragment.this.appContext, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        public void onResponse(Call call, Response response) throws IOException {
            // Any HTTP response, whatever its status code, counts as reaching the server, so the
            // network counter restarts even if the body then fails to parse.
            SearchFragment.this.userNetworkRetries = 0;
            UserListResponse userResponse = null;
            try {
                // Only JsonSyntaxException is caught here. An IOException from reading the body leaves onResponse,
                // and neither retry counter changes.
                userResponse = new Gson().fromJson(response.body().string(), UserListResponse.class);
                // The parse retry count is reset once a body has parsed without error, or when its
                // retries give up.
                SearchFragment.this.userParseRetries = 0;
            } catch (JsonSyntaxException exception) {
                if (SearchFragment.this.getActivity() != null) {
                    SearchFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    SearchFragment.this.userParseRetries++;
                                    if (SearchFragment.this.userParseRetries < 4) {
                                        SearchFragment.this.searchUsers(SearchFragment.this.query);
                                    } else {
                                        SearchFragment.this.userParseRetries = 0;
                                        if (SearchFragment.this.loadingBar != null) {
                                            SearchFragment.this.loadingBar.setVisibility(View.GONE);
                                        }

                                        if (SearchFragment.this.appContext != null) {
                                            Toast.makeText(SearchFragment.this.appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
            }

            // A parse failure leaves userResponse null, and its retry is already scheduled, so
            // nothing is shown. Nothing is posted either once getActivity() returns null.
            if (userResponse != null && SearchFragment.this.getActivity() != null) {
                // The rank token and has-more flag are stored as the paging state before the list
                // is shown.
                SearchFragment.this.nextCursor = userResponse.getRankToken();
                SearchFragment.this.hasNextPage = userResponse.hasMore();
                if (SearchFragment.this.getActivity() != null) {
                    SearchFragment.this.getActivity().runOnUiThread(new UserResultRunnable(userResponse));
                }
            }
        }
    }


    /**
     * Mirrors UserSearchCallback for hashtag search, with its own pair of counters and
     * showHashtags as the final step. Unlike the user callback, it stores no paging state.
     */
    class HashtagSearchCallback implements Callback {

        class HashtagResultRunnable implements Runnable {
            final HashtagSearchResponse hashtagResponse;

            HashtagResultRunnable(HashtagSearchResponse hashtagResponse) {
                this.hashtagResponse = hashtagResponse;
            }

            public void run() {
                SearchFragment.this.showHashtags(this.hashtagResponse.getResults());
            }
        }

        HashtagSearchCallback() {
        }

        // Retries the request up to three more times, one second apart
        public void onFailure(Call call, IOException error) {
            if (SearchFragment.this.getActivity() != null) {
                SearchFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                SearchFragment.this.hashtagNetworkRetries++;
                                // Testing the limit first and returning early gives the same count
                                // as the user callback: retries while the counter reaches 1, 2 or
                                // 3, and gives up on 4.
                                if (SearchFragment.this.hashtagNetworkRetries >= 4) {
                                    SearchFragment.this.hashtagNetworkRetries = 0;
                                    if (SearchFragment.this.loadingBar != null) {
                                        SearchFragment.this.loadingBar.setVisibility(View.GONE);
                                    }

                                    if (SearchFragment.this.appContext != null) {
                                        Toast.makeText(SearchFragment.this.appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                SearchFragment.this.searchHashtags(SearchFragment.this.query);
                            }
                        }, 1000);
                    }
                });
            }
        }

        public void onResponse(Call call, Response response) throws IOException {
            // As for users, a response of any status resets the network count. Only the parse
            // count governs retries from this point on.
            SearchFragment.this.hashtagNetworkRetries = 0;
            HashtagSearchResponse hashtagResponse = null;
            try {
                hashtagResponse = new Gson().fromJson(response.body().string(), HashtagSearchResponse.class);
                SearchFragment.this.hashtagParseRetries = 0;
            } catch (JsonSyntaxException exception) {
                if (SearchFragment.this.getActivity() != null) {
                    SearchFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    SearchFragment.this.hashtagParseRetries++;
                                    if (SearchFragment.this.hashtagParseRetries >= 4) {
                                        SearchFragment.this.hashtagParseRetries = 0;
                                        if (SearchFragment.this.loadingBar != null) {
                                            SearchFragment.this.loadingBar.setVisibility(View.GONE);
                                        }

                                        if (SearchFragment.this.appContext != null) {
                                            Toast.makeText(SearchFragment.this.appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    SearchFragment.this.searchHashtags(SearchFragment.this.query);
                                }
                            }, 1000);

                        }
                    });
                }
            }

            // A parse failure leaves hashtagResponse null, so only the scheduled retry follows and
            // the list keeps its current contents.
            if (hashtagResponse != null && SearchFragment.this.getActivity() != null) {
                SearchFragment.this.getActivity().runOnUiThread(new HashtagResultRunnable(hashtagResponse));
            }
        }
    }

    /**
     * Mirrors the other two callbacks for place search, with its own counters and showPlaces as
     * the success step.
     */
    class PlaceSearchCallback implements Callback {

        class PlaceResultRunnable implements Runnable {
            final LocationResponse placesResponse;

            PlaceResultRunnable(LocationResponse placesResponse) {
                this.placesResponse = placesResponse;
            }

            public void run() {
                SearchFragment.this.showPlaces(this.placesResponse.getItems());
            }
        }

        PlaceSearchCallback() {
        }

        // Retries the request up to three more times, one second apart
        public void onFailure(Call call, IOException error) {
            if (SearchFragment.this.getActivity() != null) {
                SearchFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                SearchFragment.this.placeNetworkRetries++;
                                if (SearchFragment.this.placeNetworkRetries < 4) {
                                    SearchFragment.this.searchPlaces(SearchFragment.this.query);
                                } else {
                                    SearchFragment.this.placeNetworkRetries = 0;
                                    if (SearchFragment.this.loadingBar != null) {
                                        SearchFragment.this.loadingBar.setVisibility(View.GONE);
                                    }

                                    if (SearchFragment.this.appContext != null) {
                                        Toast.makeText(SearchFragment.this.appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
        }

        public void onResponse(Call call, Response response) throws IOException {
            // Resetting here means a string of failures interrupted by a single response starts
            // counting again from zero.
            SearchFragment.this.placeNetworkRetries = 0;
            LocationResponse placesResponse = null;
            try {
                placesResponse = new Gson().fromJson(response.body().string(), LocationResponse.class);
                SearchFragment.this.placeParseRetries = 0;
            } catch (JsonSyntaxException exception) {
                if (SearchFragment.this.getActivity() != null) {
                    SearchFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    SearchFragment.this.placeParseRetries++;
                                    if (SearchFragment.this.placeParseRetries < 4) {
                                        SearchFragment.this.searchPlaces(SearchFragment.this.query);
                                    } else {
                                        SearchFragment.this.placeParseRetries = 0;
                                        if (SearchFragment.this.loadingBar != null) {
                                            SearchFragment.this.loadingBar.setVisibility(View.GONE);
                                        }

                                        if (SearchFragment.this.appContext != null) {
                                            Toast.makeText(SearchFragment.this.appContext, "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }, 1000);

                        }
                    });
                }
            }

            // Only a body that parsed is shown; otherwise the delayed retry started in the catch
            // block takes over.
            if (placesResponse != null && SearchFragment.this.getActivity() != null) {
                SearchFragment.this.getActivity().runOnUiThread(new PlaceResultRunnable(placesResponse));
            }
        }
    }


    /**
     * The lists start empty so the adapters built in onCreateView(LayoutInflater, ...) are never given null.
     */
    public SearchFragment() {
        this.userList = new ArrayList();
        this.hashtagItems = new ArrayList();
        this.placeList = new ArrayList();
    }

    /**
     * Uses the view's window token to close the soft keyboard. Callers pass getActivity(), so they
     * need an attached activity.
     */
    public static void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Runs on the main thread via UserResultRunnable. The incoming list is copied into a new
     * ArrayList, which becomes both the field and the adapter's data, so tap positions and adapter
     * rows index the same list. The other two result lists are hidden, so only user results show.
     */
    private void showUsers(List<UserProfile> users) {
        this.userList = new ArrayList(users);
        this.searchTriggerLayout.setVisibility(View.GONE);
        this.usersAdapter.setUsers(this.userList);
        this.usersAdapter.refresh();
        this.hashtagList.setVisibility(View.GONE);
        this.placesList.setVisibility(View.GONE);
        this.usersList.setVisibility(View.VISIBLE);
        this.loadingBar.setVisibility(View.GONE);
    }

    /**
     * Loads saved places off the main thread, using the shared thread-pool executor so it need not
     * wait behind other AsyncTasks. The database read and the field assignment happen in
     * doInBackground; the adapter is updated only in onPostExecute, which runs on the main thread.
     */
    private void loadPlaceHistory() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void[] params) {
                SearchFragment.this.placeList = SearchFragment.this.historyStore.getPlaceHistory();
                return null;
            }

            // Newest entries first
            protected void onPostExecute(Void result) {
                // With zero or one entry the order cannot change, so the reverse is skipped.
                if (SearchFragment.this.placeList.size() > 1) {
                    Collections.reverse(SearchFragment.this.placeList);
                }

                SearchFragment.this.placesAdapter.setPlaces(SearchFragment.this.placeList);
                SearchFragment.this.placesAdapter.refresh();
                // Only the places list is made visible; the callers (onClick and its close and tab
                // branches) hide the other lists themselves.
                SearchFragment.this.placesList.setVisibility(View.VISIBLE);
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Same pattern as loadPlaceHistory, reading hashtag history into hashtagItems and refreshing
     * the hashtag adapter on the main thread.
     */
    private void loadHashtagHistory() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void[] params) {
                SearchFragment.this.hashtagItems = SearchFragment.this.historyStore.getHashHistory();
                return null;
            }

            protected void onPostExecute(Void result) {
                // Reversed so the saved order is shown backwards; with one or no item there is
                // nothing to reorder.
                if (SearchFragment.this.hashtagItems.size() > 1) {
                    Collections.reverse(SearchFragment.this.hashtagItems);
                }

                SearchFragment.this.hashtagAdapter.setTags(SearchFragment.this.hashtagItems);
                SearchFragment.this.hashtagAdapter.refresh();
                SearchFragment.this.hashtagList.setVisibility(View.VISIBLE);
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Shows the loading bar, then builds a GET request for InstagramApi's user-search URL, lets
     * InstagramApi add its headers, and enqueues it on the application's shared HTTP client. The
     * call returns at once; the bar is hidden later by showUsers or when the retries give up. Each
     * call, including each retry, uses a new UserSearchCallback.
     */
    private void searchUsers(String user) {
        this.loadingBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance
                .addHeaders(new Request.Builder().url(InstagramApi.instance.buildUserSearchUrl(user)).get().build()))
                .enqueue(new UserSearchCallback());
    }

    /**
     * Runs on the main thread via HashtagResultRunnable. Copying into a new list keeps
     * hashtagItems and the adapter on one object, which the hashtag row click handler relies on
     * when it reads by position.
     */
    private void showHashtags(List<HashtagResult> list) {
        this.searchTriggerLayout.setVisibility(View.GONE);
        this.hashtagItems = new ArrayList(list);
        this.hashtagAdapter.setTags(this.hashtagItems);
        this.hashtagAdapter.refresh();
        this.hashtagList.setVisibility(View.VISIBLE);
        this.usersList.setVisibility(View.GONE);
        this.placesList.setVisibility(View.GONE);
        this.loadingBar.setVisibility(View.GONE);
    }

    /**
     * Runs when the view is first created and whenever the users tab or the close button is tapped
     * with no query. It replaces userList and then gives the same list to the users adapter.
     */
    private void loadUserHistory() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void[] params) {
                SearchFragment.this.userList = SearchFragment.this.historyStore.getUserHistory();
                return null;
            }

            protected void onPostExecute(Void result) {
                if (SearchFragment.this.userList.size() > 1) {
                    Collections.reverse(SearchFragment.this.userList);
                }

                SearchFragment.this.usersAdapter.setUsers(SearchFragment.this.userList);
                SearchFragment.this.usersAdapter.refresh();
                SearchFragment.this.usersList.setVisibility(View.VISIBLE);
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Same request path as searchUsers, using the place-search URL and a PlaceSearchCallback.
     */
    private void searchPlaces(String query) {
        this.loadingBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient()
                .newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.buildPlaceSearchUrl(query)).get().build()))
                .enqueue(new PlaceSearchCallback());
    }

    /**
     * Runs on the main thread via PlaceResultRunnable, replacing placeList with a copy of the
     * results so that the place click handler and the adapter share one list.
     */
    private void showPlaces(List<LocationItem> list) {
        this.searchTriggerLayout.setVisibility(View.GONE);
        this.placeList = new ArrayList(list);
        this.placesAdapter.setPlaces(this.placeList);
        this.placesAdapter.refresh();
        this.placesList.setVisibility(View.VISIBLE);
        this.hashtagList.setVisibility(View.GONE);
        this.usersList.setVisibility(View.GONE);
        this.loadingBar.setVisibility(View.GONE);
    }

    /**
     * Same request path as searchUsers, using the tag-search URL and a HashtagSearchCallback.
     */
    private void searchHashtags(String query) {
        this.loadingBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient()
                .newCall(InstagramApi.instance.addHeaders(new Request.Builder().url(InstagramApi.instance.buildTagSearchUrl(query)).get().build()))
                .enqueue(new HashtagSearchCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole setup runs only while rootView is null; later calls return the cached view
        // with its listeners, adapters and history store unchanged.
        if(this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.searchf, container, false);
            this.loadingBar = (SmoothProgressBar) this.rootView.findViewById(R.id.google_now);
            this.searchInput = (EditText) this.rootView.findViewById(R.id.etSearch);
            // RepostUtils.typeface is applied to the input, the three tab buttons and the search
            // label.
            this.searchInput.setTypeface(RepostUtils.typeface);
            this.searchInput.addTextChangedListener(this);
            this.searchTriggerLayout = (FrameLayout) this.rootView.findViewById(R.id.flUserName);
            this.searchTriggerLayout.setOnClickListener(this);
            // The keyboard's search action behaves like tapping the search row
            this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    boolean ret = false;
                    // Returning true for the search action consumes the event; other actions
                    // return false and keep their default handling.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                        SearchFragment.this.onClick(SearchFragment.this.searchTriggerLayout);
                        ret = true;
                    }

                    return ret;
                }
            });
            this.closeButton = (ImageButton) this.rootView.findViewById(R.id.btnClose);
            this.closeButton.setOnClickListener(this);
            this.hashtagsButton = (Button) this.rootView.findViewById(R.id.btnHashTags);
            this.usersButton = (Button) this.rootView.findViewById(R.id.btnUsers);
            this.locationButton = (Button) this.rootView.findViewById(R.id.btnLocation);
            this.hashtagsButton.setOnClickListener(this);
            this.usersButton.setOnClickListener(this);
            this.locationButton.setOnClickListener(this);
            this.usersButton.setTypeface(RepostUtils.typeface);
            this.hashtagsButton.setTypeface(RepostUtils.typeface);
            this.locationButton.setTypeface(RepostUtils.typeface);
            this.usersList = (RecyclerView) this.rootView.findViewById(R.id.lvListUser);
            // Relies on appContext having been set by onCreate(Bundle) before this method runs.
            this.usersList.setLayoutManager(new LinearLayoutManager(this.appContext));
            // The adapter starts with the empty list created by the constructor; loadUserHistory
            // below replaces it after the database read.
            this.usersAdapter = new UsersAdapter(this.getActivity(), this.userList);
            this.usersAdapter.setListener(this);
            this.usersList.setAdapter(this.usersAdapter);
            this.hashtagList = (RecyclerView) this.rootView.findViewById(R.id.lvHashTag);
            this.hashtagList.setLayoutManager(new LinearLayoutManager(this.appContext));
            this.hashtagAdapter = new HashtagsAdapter(this.getActivity(), this.hashtagItems);
            // Looks the tapped position up in hashtagItems, which must be the list the adapter is
            // showing. The tag is saved to history before TagAct starts, and its name is passed
            // under "tagName".
            this.hashtagAdapter.setListener(new ItemClickListener() {
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(SearchFragment.this.appContext, TagAct.class);
                    intent.putExtra("tagName", SearchFragment.this.hashtagItems.get(position).getName());
                    SearchFragment.this.historyStore.addHashHistory(SearchFragment.this.hashtagItems.get(position));
                    SearchFragment.this.startActivity(intent);
                }
            });
            this.hashtagList.setAdapter(this.hashtagAdapter);
            this.placesList = (RecyclerView) this.rootView.findViewById(R.id.lvPlaces);
            this.placesList.setLayoutManager(new LinearLayoutManager(this.appContext));
            this.placesAdapter = new PlacesAdapter(this.getActivity(), this.placeList);
            // Place taps also open TagAct, passing the title under "placeName" and the location's
            // latitude, longitude and id under "lat", "lng" and "locId". The place is saved to
            // history first.
            this.placesAdapter.setOnItemClickListener(new ItemClickListener() {
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(SearchFragment.this.appContext, TagAct.class);
                    intent.putExtra("placeName", SearchFragment.this.placeList.get(position).getTitle());
                    intent.putExtra("lat", SearchFragment.this.placeList.get(position).getLocation().getLatitude());
                    intent.putExtra("lng", SearchFragment.this.placeList.get(position).getLocation().getLongitude());
                    intent.putExtra("locId", SearchFragment.this.placeList.get(position).getLocation().getLocationId());
                    SearchFragment.this.historyStore.addPlaceHistory(SearchFragment.this.placeList.get(position));
                    SearchFragment.this.startActivity(intent);
                }
            });
            this.placesList.setAdapter(this.placesAdapter);
            this.searchLabel = (TextView) this.rootView.findViewById(R.id.tvUserName);
            this.searchLabel.setTypeface(RepostUtils.typeface);
            this.progressIcon = (ImageView) this.rootView.findViewById(R.id.ivProcess);
            // The history store is created after all adapters and listeners, because the row
            // handlers above and loadUserHistory below both use it.
            this.historyStore = new HistoryDatabase(this.appContext);
            // The users tab is the default, since both mode flags start false, so its saved
            // history fills the first screen.
            this.loadUserHistory();
        }

        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records this instance as the current one, then takes the application context while the
        // activity is attached; onCreateView depends on that context being set.
        SearchFragment.activeInstance = this;
        this.appContext = this.getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Indexes userList, which showUsers and loadUserHistory keep identical to the adapter's
        // list, so position matches the tapped row.
        UserProfile clickedItem = this.userList.get(position);
        Intent intent = new Intent(this.appContext, ProfileDetailAct.class);
        // The numeric pk is turned into a String by concatenation with an empty string, so the
        // extra is stored as a String, not a number.
        intent.putExtra("userId", "" + clickedItem.pk);
        intent.putExtra("fromSearch", true);
        this.historyStore.addUserHistory(clickedItem);
        this.startActivity(intent);
    }

    public void afterTextChanged(Editable editable) {
    }

    /**
     * Asks for confirmation before deleting the active tab's history. The message checks
     * placesMode before hashtagMode, while the Clear handler checks hashtagMode first; since at
     * most one flag is true after a tab tap, both pick the same tab.
     */
    public void confirmClearHistory() {
        // With getActivity() null no dialog can be built, so only a toast is shown, and only if appContext
        // is set.
        if (this.getActivity() == null) {
            if (this.appContext != null) {
                Toast.makeText(this.appContext, "Something went wrong, Restart App!", Toast.LENGTH_SHORT).show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.CustomAlertDialogTheme);
            // Example: with the places tab active the message reads "Are you sure want to clear
            // Places history data?"; with both flags false it names Users.
            builder.setMessage("Are you sure want to clear " + (this.placesMode ? "Places" : (this.hashtagMode ? "Hashtags" : "Users")) + " history data?");
            builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The visible list is only emptied while it shows history, not search results
                    if(SearchFragment.this.hashtagMode) {
                        SearchFragment.this.historyStore.deleteHashHistory();
                        if(SearchFragment.this.query == null || SearchFragment.this.query.length() < 1) {
                            // clear() empties the very list the adapter holds, so refresh then
                            // shows an empty list; replacing the field with a new list would leave
                            // the adapter showing the old rows.
                            SearchFragment.this.hashtagItems.clear();
                            SearchFragment.this.hashtagAdapter.refresh();
                        }
                    } else if(SearchFragment.this.placesMode) {
                        SearchFragment.this.historyStore.deletePlaceHistory();
                        if(SearchFragment.this.query == null || SearchFragment.this.query.length() < 1) {
                            SearchFragment.this.placeList.clear();
                            SearchFragment.this.placesAdapter.refresh();
                        }
                    } else {
                        SearchFragment.this.historyStore.deleteUserHistory();
                        if(SearchFragment.this.query == null || SearchFragment.this.query.length() < 1) {
                            SearchFragment.this.userList.clear();
                            SearchFragment.this.usersAdapter.refresh();
                        }
                    }

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    /**
     * Undoes what onResume set on the host: hides the clear-history menu item and shows the
     * download control again.
     */
    @Override
    public void onStop() {
        try {
            // Any exception here, such as a null FrA.instance or menu, is dropped so that
            // super.onStop() still runs.
            FrA.instance.optionsMenu.findItem(R.id.action_clear_history).setVisible(false);
            FrA.instance.setDownloadVisibility(View.VISIBLE);
        } catch (Exception exception) {
        }

        super.onStop();
    }

    public void onClick(View view) {
        // One handler covers the close button, the three tabs and the search row, told apart by
        // view id; ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.btnClose:
                // The close button clears the search and shows the active tab's history again.
                SearchFragment.hideKeyboard(this.getActivity(), view);
                this.query = "";
                // Setting the text to empty also runs onTextChanged with empty text, which hides
                // the close button and the label before the history below is loaded.
                this.searchInput.setText("");
                this.searchInput.clearFocus();
                this.hashtagList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.GONE);
                this.closeButton.setVisibility(View.GONE);
                // Only one history loader runs, chosen by mode; its onPostExecute makes that list
                // visible again.
                if(this.hashtagMode) {
                    this.loadHashtagHistory();
                    break;
                }

                if (this.placesMode) {
                    this.loadPlaceHistory();
                    break;
                }

                this.loadUserHistory();
                break;
            // The tapped button gets the underline background and the selected text color, and the
            // other two get their background cleared and the unselected color; the other tab
            // branches follow the same pattern.
            case R.id.btnHashTags:
                this.searchInput.setHint("Search Tags");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                this.hashtagsButton.setTextColor(-44212);
                this.usersButton.setTextColor(-14277082);
                this.locationButton.setTextColor(-14277082);
                this.usersButton.setBackgroundDrawable(null);
                this.locationButton.setBackgroundDrawable(null);
                // Both flags are set every time, so switching tabs never leaves the two flags true
                // at once.
                this.hashtagMode = true;
                this.placesMode = false;
                this.hashtagList.setVisibility(View.VISIBLE);
                this.usersList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.GONE);
                // With text already typed, switching tabs reruns the same query in the new tab;
                // otherwise that tab's saved history is loaded.
                if(this.query != null && this.query.length() > 0) {
                    this.searchHashtags(this.query);
                } else {
                    this.loadHashtagHistory();
                }
                break;
            case R.id.btnLocation:
                this.searchInput.setHint("Search Places");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                this.hashtagsButton.setBackgroundDrawable(null);
                this.usersButton.setBackgroundDrawable(null);
                this.hashtagsButton.setTextColor(-14277082);
                this.usersButton.setTextColor(-14277082);
                this.locationButton.setTextColor(-44212);
                this.hashtagMode = false;
                this.placesMode = true;
                this.hashtagList.setVisibility(View.GONE);
                this.usersList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.VISIBLE);
                if(this.query != null && this.query.length() > 0) {
                    this.searchPlaces(this.query);
                } else {
                    this.loadPlaceHistory();
                }
                break;
            case R.id.btnUsers:
                this.searchInput.setHint("Search Users");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                this.hashtagsButton.setBackgroundDrawable(null);
                this.locationButton.setBackgroundDrawable(null);
                this.hashtagsButton.setTextColor(-14277082);
                this.usersButton.setTextColor(-44212);
                this.locationButton.setTextColor(-14277082);
                this.hashtagMode = false;
                this.placesMode = false;
                this.hashtagList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.GONE);
                this.usersList.setVisibility(View.VISIBLE);
                if(this.query != null && this.query.length() > 0) {
                    this.searchUsers(this.query);
                } else {
                    this.loadUserHistory();
                }
                break;
            // Reached by tapping the search row or by the keyboard search action. The row hides
            // itself at once, and the mode flags pick which of the three searches runs.
            case R.id.flUserName:
                SearchFragment.hideKeyboard(this.getActivity(), view);
                this.searchTriggerLayout.setVisibility(View.GONE);
                if(this.query != null && this.query.length() > 0) {
                    if(this.hashtagMode) {
                        this.searchHashtags(this.query);
                    } else if(this.placesMode) {
                        this.searchPlaces(this.query);
                    } else {
                        this.searchUsers(this.query);
                    }
                } else {
                    // An empty or null query shows a toast and runs no search, and the row stays
                    // hidden until more text is typed.
                    Toast.makeText(this.appContext, "Please enter value to search", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Typing never searches by itself. For non-empty text it hides all three lists, keeps the text
     * in query and shows the search row, which must be tapped to run the search.
     */
    @Override
    public void onTextChanged(CharSequence newText, int start, int before, int count) {
        if(newText.length() > 0) {
            this.hashtagList.setVisibility(View.GONE);
            this.usersList.setVisibility(View.GONE);
            this.placesList.setVisibility(View.GONE);
            this.query = newText.toString();
            if(this.query.length() > 0) {
                this.searchTriggerLayout.setVisibility(View.VISIBLE);
            } else {
                this.searchTriggerLayout.setVisibility(View.GONE);
            }

            // Example: typing "cat" gives "search for #cat" in the hashtag tab, "search for user
            // cat" in the users tab, and "search for cat" in the places tab.
            this.searchLabel.setText(this.placesMode ? "search for " + this.query : (!this.hashtagMode ? "search for user " + this.query : "search for #" + this.query));
            this.searchLabel.setVisibility(View.VISIBLE);
            this.closeButton.setVisibility(View.VISIBLE);
        } else {
            // Emptied by hand, the field has no query left for a tab switch to search.
            this.query = "";
            this.closeButton.setVisibility(View.GONE);
            // When the text is emptied, the active tab's list is shown again with whatever it last
            // held, either results or history, without reloading anything.
            if(this.hashtagMode) {
                this.hashtagList.setVisibility(View.VISIBLE);
                this.usersList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.GONE);
            } else if(this.placesMode) {
                this.hashtagList.setVisibility(View.GONE);
                this.usersList.setVisibility(View.GONE);
                this.placesList.setVisibility(View.VISIBLE);
            } else {
                this.hashtagList.setVisibility(View.GONE);
                this.usersList.setVisibility(View.VISIBLE);
                this.placesList.setVisibility(View.GONE);
            }

            this.searchLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the host for this screen, a "Search" title, no action bar elevation, select-all
     * hidden, clear-history shown and the download control hidden; onStop reverses the last two.
     */
    @Override
    public void onResume() {
        // Any exception, including a null optionsMenu item, is dropped so that super.onResume() still
        // runs.
        try {
            if (FrA.instance !=  null) {
                FrA.instance.setActionBarTitle("Search");
                FrA.instance.getSupportActionBar().setElevation(0f);
                FrA.instance.setSelectAllVisible(false);
                // The menu may not exist yet, so the clear-history item is only shown when
                // optionsMenu is set; the other host calls still run.
                if (FrA.instance.optionsMenu != null) {
                    FrA.instance.optionsMenu.findItem(R.id.action_clear_history).setVisible(true);
                }

                FrA.instance.setDownloadVisibility(View.GONE);
            }
        } catch (Exception exception) {
        }

        super.onResume();
    }
}
