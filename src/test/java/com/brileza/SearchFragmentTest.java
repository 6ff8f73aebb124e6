/*
 * Opens Search from FrA's drawer row 1 and exercises the users, hashtags and places tabs. Each
 * search sets the tab, types the query, triggers it and waits, then taps the first row and checks
 * the started intent's extras. Closing the query afterwards shows that tab's history, which the
 * tap recorded. Clearing history through the menu and its confirm dialog is also checked, as is
 * following a private user, verified by asking the server for the friendship status directly.
 * AsyncTasks run inline, so history loads and search results land in call order.
 */
package com.brileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.data.HistoryDatabase;
import app.data.InstagramApi;
import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.ProfileDetailAct;
import cybetor.viddownloader.R;
import cybetor.viddownloader.TagAct;
import cybetor.viddownloader.TestSupport;

/** The Search screen's three tabs and their history, against the stand-in's data (stubs/server/DATA.md). */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private Context context;
    private FrA activity;
    private SearchFragment search;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.startServer();
        TestSupport.signIn(context);
        // History loads run in line, so none can land after (and reverse) a search's results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(FrA.class).setup().get();
        activity.drawerList.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> activity.currentFragment instanceof SearchFragment
                && activity.currentFragment.getView() != null);
        search = (SearchFragment) activity.currentFragment;
    }

    /** Types the query, taps "search for ..." and waits for the list to fill; returns the list. */
    private RecyclerView searchFor(int tab, String query, RecyclerView list) {
        // The tab is chosen before the text is set, so the query belongs to that tab. The wait
        // needs both rows and a hidden loading bar, so the results are complete.
        activity.findViewById(tab).performClick();
        search.searchInput.setText(query);
        search.searchTriggerLayout.performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0 && search.loadingBar.getVisibility() == View.GONE);
        return list;
    }

    private Intent tapFirstRow(RecyclerView list) {
        // The row may not have a view holder until layout runs. The intent returned is null if the
        // tap started nothing.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Close clears the query; the tab then shows its history. */
    private void closeAndWaitForHistory(RecyclerView list, int expected) {
        // The expected count is the history size, which is 1 after one tapped row in these tests.
        search.closeButton.performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == expected);
    }

    @Test
    public void userSearchFindsMatchesAndRemembersTheTappedUser() {
        searchFor(R.id.btnUsers, "al", search.usersList);
        assertEquals("alice", search.userList.get(0).getUsername());
        Intent intent = tapFirstRow(search.usersList);
        assertEquals(ProfileDetailAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("userId"));
        assertTrue(intent.getBooleanExtra("fromSearch", false));
        closeAndWaitForHistory(search.usersList, 1);
        assertEquals("alice", search.userList.get(0).getUsername());
    }

    @Test
    public void hashtagSearchFindsMatchesAndRemembersTheTappedTag() {
        searchFor(R.id.btnHashTags, "a", search.hashtagList);
        assertEquals("travel", search.hashtagItems.get(0).getName());
        // The query "a" matches four hashtags, with travel first.
        assertEquals(4, search.hashtagItems.size());
        Intent intent = tapFirstRow(search.hashtagList);
        assertEquals(TagAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("travel", intent.getStringExtra("tagName"));
        closeAndWaitForHistory(search.hashtagList, 1);
        assertEquals("travel", search.hashtagItems.get(0).getName());
    }

    @Test
    public void placeSearchFindsMatchesAndRemembersTheTappedPlace() {
        searchFor(R.id.btnLocation, "lake", search.placesList);
        assertEquals(1, search.placeList.size());
        Intent intent = tapFirstRow(search.placesList);
        assertEquals(TagAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("Mountain Lake", intent.getStringExtra("placeName"));
        assertEquals("503", intent.getStringExtra("locId"));
        closeAndWaitForHistory(search.placesList, 1);
        // The history entry keeps the place's location id 503 from the tapped row.
        assertEquals("503", search.placeList.get(0).getLocation().getLocationId());
    }

    @Test
    public void clearHistoryEmptiesTheCurrentTabsHistory() {
        searchFor(R.id.btnUsers, "bob", search.usersList);
        tapFirstRow(search.usersList);
        closeAndWaitForHistory(search.usersList, 1);
        // The menu item opens an AlertDialog and the positive button confirms it. The test then
        // checks both the adapter and a fresh HistoryDatabase, so the deletion must be stored and
        // not just hidden.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_history));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> search.usersList.getAdapter().getItemCount() == 0);
        assertTrue(new HistoryDatabase(context).getUserHistory().isEmpty());
    }

    /**
     * Sends a GET with the app's own HTTP client and the headers InstagramApi.instance adds, then
     * returns the raw body. IOException is rethrown unchecked so the call can sit inside a waitFor
     * lambda; try-with-resources closes the response.
     */
    private static String friendship(String pk) {
        try (okhttp3.Response response = MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(
                new okhttp3.Request.Builder().url(InstagramApi.instance.getFriendshipStatusUrl(pk)).get().build())).execute()) {
            return response.body().string();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void followTextOfAPrivateUserSendsARequest() {
        searchFor(R.id.btnUsers, "carol", search.usersList);
        TestSupport.waitFor(() -> search.usersList.findViewHolderForAdapterPosition(0) != null);
        TextView follow = search.usersList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvFollow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The label changes to Requested right away, before the server is asked; the poll that
        // follows waits until the server reports an outgoing request for 1003.
        assertEquals("Requested", follow.getText().toString());
        TestSupport.waitFor(() -> friendship("1003").contains("\"outgoing_request\":true"));
    }

    @Test
    public void switchingTabAfterEmptyingTheFieldShowsHistoryNotTheOldQuery() {
        // "a" also matches hashtags, so searching the old query would fill the list
        searchFor(R.id.btnUsers, "a", search.usersList);
        // The field is emptied before switching tabs; the hidden loading bar and empty list show
        // that no search ran with the old "a".
        search.searchInput.setText("");
        activity.findViewById(R.id.btnHashTags).performClick();
        TestSupport.waitFor(() -> search.hashtagList.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.loadingBar.getVisibility());
        assertEquals(0, search.hashtagList.getAdapter().getItemCount());
    }
}
