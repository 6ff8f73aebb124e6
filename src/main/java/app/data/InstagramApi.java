/*
 * Builds every address as the resource's base plus a fixed path, with API calls under its api/
 * segment. The getters only return strings; a caller adds the session cookie by passing its
 * Request through addHeaders. The POST helpers build a form body, add that cookie through
 * addHeaders and enqueue the call on the application's shared client, so the Callback runs off the
 * calling thread and receives the raw response. The search builders percent-encode the query,
 * while the other getters append their id as given.
 */
package app.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cybetor.viddownloader.MyApplication;
import cybetor.viddownloader.R;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Addresses of the service's web API and the update server, all under the base address of the
 * string resource api_base_url. A getter's argument is always the last part of the path, so a
 * caller may append "?max_id=..." either to the argument or to the returned address. The action
 * methods send their request themselves with the shared client and the signed-in session.
 */
public class InstagramApi {
    /**
     * Shared instance used in place of new objects; the class holds no fields of its own.
     */
    public static final InstagramApi instance = new InstagramApi();

    private String baseUrl() {
        return MyApplication.getInstance().getString(R.string.api_base_url);
    }

    private String apiUrl(String path) {
        // Example: apiUrl("feed/popular") gives the base address followed by api/feed/popular. The
        // base must end with a slash for this to form a valid path.
        return baseUrl() + "api/" + path;
    }

    /** Update check of an app: followed by its encoded package name. */
    public String getDecodedBaseUrl() {
        return baseUrl() + "update/";
    }

    public String getLoginUrl() {
        return baseUrl() + "accounts/login/";
    }

    public String encodeUrl(String text) {
        try {
            // URLEncoder encodes for form data and turns spaces into +; replacing + with %20 makes
            // a space valid in a path segment. Example: "new york" becomes new%20york, while a
            // literal + in the text was already encoded to %2B and is left as it is.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Adds the session stored at sign-in. */
    public Request addHeaders(Request request) {
        // A new AuthStorage is made on each call to read the stored token.
        String token = new AuthStorage(MyApplication.getInstance()).getAccessToken();
        // When signed out, the request goes out unchanged, with no cookie.
        if (token == null)
            return request;
        // header() replaces any existing Cookie header rather than adding a second one, and
        // newBuilder leaves the original request unchanged.
        return request.newBuilder().header("Cookie", "sessionid=" + token).build();
    }

    /** A user's profile. */
    public String getUserInfoUrl(String userId) {
        return apiUrl("users/info/" + userId);
    }

    /** Users by name, the exact name first. */
    public String getUserByNameUrl(String username) {
        return apiUrl("users/search/" + username);
    }

    /** The viewer's friendship with a user. */
    public String getFriendshipStatusUrl(String userId) {
        return apiUrl("friendships/show/" + userId);
    }

    /** A user's posts. */
    public String getUserFeedUrl(String userId) {
        return apiUrl("feed/user/" + userId);
    }

    /** A user's story reel. */
    public String getUserStoryUrl(String userId) {
        return apiUrl("feed/reel/" + userId);
    }

    /** A post's comments. */
    public String getMediaCommentsUrl(String mediaId) {
        return apiUrl("media/comments/" + mediaId);
    }

    /** A post's likers. */
    public String getMediaLikersUrl(String mediaId) {
        return apiUrl("media/likers/" + mediaId);
    }

    /** Whom a user follows. */
    public String getFollowingUrl(String userId) {
        return apiUrl("friendships/following/" + userId);
    }

    /** A user's followers. */
    public String getFollowersUrl(String userId) {
        return apiUrl("friendships/followers/" + userId);
    }

    /** Hashtag feed. */
    public String getHashtagFeedUrl(String tag) {
        return apiUrl("feed/tag/" + tag);
    }

    /** Location feed. */
    public String getLocationFeedUrl(String locationId) {
        return apiUrl("feed/location/" + locationId);
    }

    /** Most liked posts. */
    public String getPopularFeedUrl() {
        return apiUrl("feed/popular");
    }

    /** The viewer's archived posts. */
    public String getArchivedFeedUrl() {
        return apiUrl("feed/archive");
    }

    /** Posts a user is tagged in. */
    public String getUserTaggedFeedUrl(String userId) {
        return apiUrl("usertags/" + userId);
    }

    /** Posts of one saved collection. */
    public String getCollectionFeedUrl(String collectionId) {
        return apiUrl("feed/collection/" + collectionId);
    }

    /** All saved posts. */
    public String getSavedFeedUrl() {
        return apiUrl("feed/saved");
    }

    /** Posts the viewer liked. */
    public String getLikedFeedUrl() {
        return apiUrl("feed/liked");
    }

    /** Explore feed. */
    public String getExploreFeedUrl() {
        return apiUrl("feed/explore");
    }

    /** The viewer's saved collections. */
    public String getCollectionsUrl() {
        return apiUrl("collections/list");
    }

    public String buildUserSearchUrl(String query) {
        // The three search builders differ from the id getters only in encoding the query first,
        // so spaces and slashes cannot break the path.
        return apiUrl("users/search/" + encodeUrl(query));
    }

    public String buildTagSearchUrl(String query) {
        return apiUrl("tags/search/" + encodeUrl(query));
    }

    public String buildPlaceSearchUrl(String query) {
        return apiUrl("places/search/" + encodeUrl(query));
    }

    /** Follows a user; a private account gets a follow request. */
    public void postFollow(String userId, Callback callback) {
        // The user id goes both into the path and into the user_id form field.
        post("friendships/create/" + userId, new FormBody.Builder().add("user_id", userId).build(), callback);
    }

    /** Unfollows a user or cancels the request. */
    public void postUnfollow(String userId, Callback callback) {
        post("friendships/destroy/" + userId, new FormBody.Builder().add("user_id", userId).build(), callback);
    }

    /** Likes a comment (like true) or takes the like back (like false). */
    public void postCommentLike(boolean like, String mediaId, String commentPk, Callback callback) {
        // The comment's pk picks the path and the post id goes in the body; like chooses between
        // the two endpoints.
        post((like ? "media/comment_like/" : "media/comment_unlike/") + commentPk,
                new FormBody.Builder().add("media_id", mediaId).build(), callback);
    }

    public void postComment(String mediaId, String text, Callback callback) {
        post("media/comment/" + mediaId, new FormBody.Builder().add("comment_text", text).build(), callback);
    }

    private void post(String path, RequestBody body, Callback callback) {
        // Requests are enqueued, not executed, so post returns at once and all results and
        // failures reach callback.
        MyApplication.getInstance().getHttpClient().newCall(addHeaders(new Request.Builder()
                .url(apiUrl(path)).post(body).build())).enqueue(callback);
    }

    public String getRateMarketUrl() {
        // Both rating addresses end with this app's package name, read from the Context, so they
        // follow the installed package id.
        return "market://details?id=" + MyApplication.getInstance().getPackageName();
    }

    public String getRateWebUrl() {
        return "http://play.google.com/store/apps/details?id=" + MyApplication.getInstance().getPackageName();
    }

    public String getInstallMessage() {
        return "A new version of the app is ready. Please install it to go on using the app.";
    }

    public String getUpdateMessage() {
        return "A new version of the app is available. Please update to get the latest features.";
    }
}
