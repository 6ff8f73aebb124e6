/*
 * Shows a three-column grid of posts from one feed source, chosen by intent extras: a place, the
 * popular feed, the archive, a saved collection, photos a user is tagged in, or a hashtag. It
 * pages through that feed as the user scrolls and downloads the posts the user selects. loadFeed
 * sends the first request, and its callback parses the JSON on OkHttp's worker thread and posts
 * showFeedPage or showTagPage to the main thread, which rebuild items and store the next-page
 * cursor in maxId. The scroll listener uses maxId and the loadingMore flag to request further
 * pages, which appendFeedPage or appendTagPage add to the same list. Failed requests and
 * unparsable bodies are retried after one second, up to three times, through counters the
 * callbacks share. The download dialog also hosts a native ad, whose show counts are kept in
 * shared preferences.
 */
package cybetor.viddownloader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeNex.PicsAdapter;
import com.IxbeNex.MediaGridAdapter;
import com.IxbeNex.NpaGridLayoutManager;
import com.IxbeNex.SpacingDecoration;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import com.listeners.SelectionListener;
import com.squareup.picasso.Picasso;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;
import me.imid.swipebacklayout.lib.SwipeBackLayout;
import com.tablayout.ShineButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.data.DownloadItem;
import app.data.DownloadSource;
import app.data.ForegroundService;
import app.data.FeedPage;
import app.data.FeedResponse;
import app.data.InstagramApi;
import app.data.Media;
import app.data.MediaCandidates;
import app.data.MediaDownloader;
import app.data.MediaItem;
import app.data.MediaVersions;
import app.data.NativeAd;
import app.data.RepostUtils;
import app.data.NativeAdDatabase;
import app.data.TextWrapper;
import app.data.UrlWrapper;
import app.data.VideoVersion;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the click listener for the ad and dialog buttons through onClick, and as the grid's
 * item-click listener through onItemClick. onCreate enables swiping from the left edge.
 */
public class TagAct extends SwipeBackActivity implements View.OnClickListener, PicsAdapter.ItemClickListener {

    /**
     * Posts currently shown. showFeedPage and showTagPage replace it with a new list and the
     * append methods add to it. onItemClick indexes into it by adapter position, so it must stay
     * in step with what the adapter holds.
     */
    ArrayList<MediaItem> items = new ArrayList<>();
    String tagName;
    RecyclerView recyclerView;
    MediaGridAdapter feedAdapter;
    CircularProgressBar loadingProgress;
    /**
     * Consecutive first-page bodies that Gson could not parse, reset to 0 by a parse that
     * succeeds. It is kept apart from firstPageFailures, so the two limits of three retries run
     * independently.
     */
    int firstPageParseErrors;
    private TextView loadingText;
    /**
     * Consecutive further-page bodies that failed to parse. Only a later successful parse resets
     * it to 0.
     */
    int nextPageParseErrors;
    /**
     * Network failures of further-page requests, reset to 0 by any response. firstPageFailures
     * below plays the same part for the first page.
     */
    int nextPageFailures;
    int firstPageFailures;
    SmoothProgressBar smoothProgress;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Cursor for the next page, taken from each page's next max id. The scroll listener only asks
     * for more while it is non-null, so a page that returns none ends paging. When set, it is
     * appended to the URL as an encoded max_id query.
     */
    String maxId;
    /**
     * loadingMore is true from the moment a further page is requested until that page is appended
     * or its retries give up. While it is true, the scroll listener sends no second request.
     * bookmarks selects the saved-collection source and the FeedPage parser.
     */
    boolean loadingMore, bookmarks;
    View downloadButton;
    boolean archived, tagged;
    private String pk;
    MenuItem selectAllItem;
    private View downloadingView;
    private View finishedView;
    /**
     * True when the intent carries a placeName. A place then wins over every other source, both in
     * the URL choice and in the title.
     */
    boolean hasPlace;
    String placeName;

    /**
     * Sends the request for the first page of the current source. It is used at start, on
     * pull-to-refresh and by the first-page retries. It stores tagName in the field, so retries,
     * which pass that field back in, ask for the same hashtag. If the application or its HTTP
     * client is missing it returns at once and leaves the progress bars as they are.
     */
    private void loadFeed(String tagName) {
        Request request;
        Request.Builder builder;
        if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
            return;
        }
        this.tagName = tagName;
        // Only one source is used, tested in this order: place, popular, archived, bookmarks,
        // tagged, hashtag. For example, an intent with both isArchived and isTagged loads the
        // archive. The title in onCreate follows the same order, and the next-page URLs repeat the
        // chain, so these chains have to be changed together.
        builder = new Request.Builder().url(
                hasPlace ? InstagramApi.instance.getLocationFeedUrl(locId)
                        : popular ? InstagramApi.instance.getPopularFeedUrl()
                        : archived ? InstagramApi.instance.getArchivedFeedUrl() :
                        bookmarks ? InstagramApi.instance.getCollectionFeedUrl(collectionId) :
                                tagged ? InstagramApi.instance.getUserTaggedFeedUrl(pk)
                                        : InstagramApi.instance.getHashtagFeedUrl(this.tagName));
        request = builder.get().build();
        // The callback must match the JSON shape. Bookmarks answer with FeedPage, whose entries
        // wrap the media and are unwrapped with getMedia(). Every other source answers with
        // FeedResponse, whose entries are the media themselves. Swapping them makes parsing fail
        // and start the retry loop.
        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.addHeaders(request)).enqueue(bookmarks ? new FirstBookmarkPageCallback() : new FirstPageCallback());
        // The thin bar shows while the first page is in flight. showFeedPage, showTagPage and the
        // give-up paths hide it again.
        smoothProgress.setVisibility(View.VISIBLE);
    }

    /**
     * isDestroyed needs API 17, so earlier versions fall back to isFinishing. The ad growth
     * animation calls this on every frame before it touches the layout.
     */
    private boolean isActivityGone() {
        boolean goneOrNot;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            goneOrNot = isDestroyed();
        } else {
            goneOrNot = isFinishing();
        }
        return goneOrNot;
    }

    /**
     * Turns a FeedPage into grid items and replaces the whole list, for the first page or a
     * refresh of a saved collection. FirstBookmarkPageCallback posts it to the main thread. It
     * returns without any change while one of the views it touches is still null.
     */
    private void showFeedPage(FeedPage page) {
        if (feedAdapter == null || loadingText == null
                || smoothProgress == null || loadingProgress == null) {
            return;
        }

        ArrayList<MediaItem> items = new ArrayList<>();
        List<Media> totalFeedItems = new ArrayList<>();
        // Regular items come first and ranked items after them, so ranked posts appear at the end
        // of the page.
        totalFeedItems.addAll(page.getItems());
        totalFeedItems.addAll(page.getRankedItems());

        for (Media feedItem : totalFeedItems) {
            // Each saved-collection entry wraps the post, so the actual media sits one level down.
            Media media = feedItem.getMedia();
            MediaCandidates candidates = media.getImageVersions();
            List<MediaVersions> carousels = media.getCarouselMedia();
            // A post counts as an album when it has a carousel list at all. Its cover image and
            // thumbnail then come from the first carousel element instead of the post itself.
            boolean isAlbum = carousels != null;
            if (isAlbum) {
                candidates = carousels.get(0).getImageVersions();
            }
            // Posts without image candidates are dropped, so the grid can hold fewer entries than
            // the page had.
            if (candidates != null) {
                // The first candidate becomes the main image URL and the last one the thumbnail.
                // With a single candidate, both are the same URL.
                UrlWrapper imageUrl = candidates.getCandidates().get(0);
                UrlWrapper thumbImageUrl = candidates.getCandidates().get(candidates
                        .getCandidates().size() - 1);
                List<VideoVersion> videos = media.getVideoVersions();
                MediaItem mediaItem;
                // A post with at least one video version is stored as type 1, using the first
                // video's URL and size. Width and height pass through their string form into int,
                // and a form that is not a whole number throws NumberFormatException.
                if (videos.size() > 0) {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(),
                            videos.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    // The name joins the username and the post code with three underscores and
                    // puts one more separator before the extension. For example, user ann and code
                    // Bx1 give ann___Bx1___.mp4, or ann___Bx1___.jpg for a photo.
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".mp4";
                    mediaItem.videoWidth = Integer.parseInt(videos.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videos.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(), null);
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".jpg";
                }

                TextWrapper caption = media.getCaption();
                // A missing caption becomes an empty string. Comment and like counts are stored as
                // text through string concatenation.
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
                mediaItem.isAlbum = isAlbum;
                mediaItem.friendshipStatus = media.getUser().getFriendshipStatus();

                if (isAlbum) {
                    // Type 8 is set after the video branch, so an album that also carried
                    // top-level video versions still ends up as an album.
                    mediaItem.mediaType = 8;
                    mediaItem.carouselMedia = new ArrayList<>();
                    int count = 0;
                    for (MediaVersions albumFeedItem : carousels) {
                        count++;
                        // Unlike the top-level size check, an element counts as a video as soon as
                        // its video list exists. Elements are numbered from 1 in file names that
                        // use single underscores: for example ann_Bx1_1.jpg, then ann_Bx1_2.mp4.
                        boolean isVideo = albumFeedItem.getVideoVersions() != null;
                        List<UrlWrapper> urlWrappers = albumFeedItem.getImageVersions().getCandidates();
                        DownloadSource item = new DownloadSource(urlWrappers.get(0).getUrl(),
                                urlWrappers.get(urlWrappers.size() - 1).getUrl(),
                                isVideo, media.getUser().getUsername() + "_" +
                                media.getCode() + "_" + count +
                                (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            // For a video element, videoUrl carries the first video URL. The two
                            // image URLs above stay the still frame and its thumbnail.
                            item.videoUrl = albumFeedItem.getVideoVersions().get(0).getUrl();
                        }
                        mediaItem.carouselMedia.add(item);
                    }
                }
                items.add(mediaItem);
            }
        }
        // Assigning a fresh list drops everything shown before, which is why pull-to-refresh
        // starts over instead of appending.
        this.items = items;
        loadingText.setVisibility(View.GONE);
        loadingMore = false;
        feedAdapter.setItems(this.items);
        // The cursor is replaced even when the page has none, and a null value stops the scroll
        // listener from asking for more.
        maxId = page.getNextMaxId();
        loadingProgress.setVisibility(View.GONE);
        smoothProgress.setVisibility(View.GONE);
        // This runs after the loading text was hidden, so for a page with no usable posts it can
        // show No Items again.
        updateEmptyState();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Same mapping as showFeedPage, but for FeedResponse, where each entry is the media itself
     * and needs no getMedia() step.
     */
    private void showTagPage(FeedResponse page) {
        if (feedAdapter == null || loadingText == null
                || smoothProgress == null || loadingProgress == null) {
            return;
        }
        ArrayList<MediaItem> items = new ArrayList<>();
        List<Media> totalFeedItems = new ArrayList<>();
        totalFeedItems.addAll(page.getItems());
        totalFeedItems.addAll(page.getRankedItems());
        for (Media media : totalFeedItems) {
            MediaCandidates candidates = media.getImageVersions();
            List<MediaVersions> carousels = media.getCarouselMedia();
            boolean isAlbum = carousels != null;
            if (isAlbum) {
                candidates = carousels.get(0).getImageVersions();
            }
            if (candidates != null) {
                UrlWrapper imageUrl = candidates.getCandidates().get(0);
                UrlWrapper thumbImageUrl = candidates.getCandidates().get(candidates
                        .getCandidates().size() - 1);
                List<VideoVersion> videos = media.getVideoVersions();
                MediaItem mediaItem;
                if (videos.size() > 0) {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(),
                            videos.get(0).getUrl());
                    // Same type codes as showFeedPage: 1 marks a video post, and albums are
                    // switched to 8 further down. onItemClick later picks the detail screen from
                    // this code.
                    mediaItem.mediaType = 1;
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".mp4";
                    mediaItem.videoWidth = Integer.parseInt(videos.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videos.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(), null);
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".jpg";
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
                mediaItem.isAlbum = isAlbum;
                mediaItem.friendshipStatus = media.getUser().getFriendshipStatus();

                if (isAlbum) {
                    mediaItem.mediaType = 8;
                    mediaItem.carouselMedia = new ArrayList<>();
                    int count = 0;
                    for (MediaVersions albumFeedItem : carousels) {
                        count++;
                        boolean isVideo = albumFeedItem.getVideoVersions() != null;
                        List<UrlWrapper> urlWrappers = albumFeedItem.getImageVersions().getCandidates();
                        DownloadSource item = new DownloadSource(urlWrappers.get(0).getUrl(),
                                urlWrappers.get(urlWrappers.size() - 1).getUrl(),
                                isVideo, media.getUser().getUsername() + "_" +
                                media.getCode() + "_" + count +
                                (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            item.videoUrl = albumFeedItem.getVideoVersions().get(0).getUrl();
                        }
                        mediaItem.carouselMedia.add(item);
                    }
                }
                items.add(mediaItem);
            }
        }
        this.items = items;
        loadingText.setVisibility(View.GONE);
        smoothProgress.setVisibility(View.GONE);
        feedAdapter.setItems(items);
        loadingMore = false;
        maxId = page.getNextMaxId();
        smoothProgress.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        updateEmptyState();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Adds a further saved-collection page to the list already shown; NextBookmarkPageCallback
     * posts it to the main thread. It maps each post exactly as showFeedPage does, but it never
     * clears the list and never calls updateEmptyState. An empty further page therefore leaves the
     * grid as it was.
     */
    private void appendFeedPage(FeedPage page) {
        if (feedAdapter == null || items == null || loadingProgress == null) {
            return;
        }
        // The cursor moves on before the posts are mapped, and a null value here ends paging.
        maxId = page.getNextMaxId();
        ArrayList<MediaItem> items = new ArrayList<>();
        List<Media> totalFeedItems = new ArrayList<>();
        totalFeedItems.addAll(page.getItems());
        totalFeedItems.addAll(page.getRankedItems());

        for (Media feedItem : totalFeedItems) {
            Media media = feedItem.getMedia();
            MediaCandidates candidates = media.getImageVersions();
            List<MediaVersions> carousels = media.getCarouselMedia();
            boolean isAlbum = carousels != null;
            if (isAlbum) {
                candidates = carousels.get(0).getImageVersions();
            }
            if (candidates != null) {
                UrlWrapper imageUrl = candidates.getCandidates().get(0);
                UrlWrapper thumbImageUrl = candidates.getCandidates().get(candidates
                        .getCandidates().size() - 1);
                List<VideoVersion> videos = media.getVideoVersions();
                MediaItem mediaItem;
                if (videos.size() > 0) {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(),
                            videos.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".mp4";
                    mediaItem.videoWidth = Integer.parseInt(videos.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videos.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(), null);
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".jpg";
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
                mediaItem.isAlbum = isAlbum;
                mediaItem.friendshipStatus = media.getUser().getFriendshipStatus();

                if (isAlbum) {
                    mediaItem.mediaType = 8;
                    mediaItem.carouselMedia = new ArrayList<>();
                    int count = 0;
                    for (MediaVersions albumFeedItem : carousels) {
                        count++;
                        boolean isVideo = albumFeedItem.getVideoVersions() != null;
                        List<UrlWrapper> urlWrappers = albumFeedItem.getImageVersions().getCandidates();
                        DownloadSource item = new DownloadSource(urlWrappers.get(0).getUrl(),
                                urlWrappers.get(urlWrappers.size() - 1).getUrl(),
                                isVideo, media.getUser().getUsername() + "_" +
                                media.getCode() + "_" + count +
                                (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            item.videoUrl = albumFeedItem.getVideoVersions().get(0).getUrl();
                        }
                        mediaItem.carouselMedia.add(item);
                    }
                }
                items.add(mediaItem);
            }
        }
        // New posts go onto this.items, the list last handed to the adapter through setItems.
        // notifyDataSetChanged then redraws the whole grid, after the adapter's select-all state
        // has been reset.
        this.items.addAll(items);
        // loadingMore is cleared only here and in the give-up paths. Clearing it lets the scroll
        // listener request the next page.
        loadingMore = false;
        feedAdapter.resetSelectAllState();
        feedAdapter.notifyDataSetChanged();
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Appends a further FeedResponse page. Apart from the entry shape, it follows the same rules
     * as appendFeedPage.
     */
    private void appendTagPage(FeedResponse page) {
        // The guard includes items because the new posts are added to it in place. The adapter
        // check keeps a response from touching a grid that was never built.
        if (feedAdapter == null || items == null || loadingProgress == null) {
            return;
        }
        maxId = page.getNextMaxId();
        ArrayList<MediaItem> items = new ArrayList<>();
        List<Media> totalFeedItems = new ArrayList<>();
        totalFeedItems.addAll(page.getItems());
        totalFeedItems.addAll(page.getRankedItems());
        for (Media media : totalFeedItems) {
            MediaCandidates candidates = media.getImageVersions();
            List<MediaVersions> carousels = media.getCarouselMedia();
            boolean isAlbum = carousels != null;
            if (isAlbum) {
                candidates = carousels.get(0).getImageVersions();
            }
            if (candidates != null) {
                UrlWrapper imageUrl = candidates.getCandidates().get(0);
                UrlWrapper thumbImageUrl = candidates.getCandidates().get(candidates
                        .getCandidates().size() - 1);
                List<VideoVersion> videos = media.getVideoVersions();
                MediaItem mediaItem;
                if (videos.size() > 0) {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(),
                            videos.get(0).getUrl());
                    mediaItem.mediaType = 1;
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".mp4";
                    mediaItem.videoWidth = Integer.parseInt(videos.get(0).getWidth() + "");
                    mediaItem.videoHeight = Integer.parseInt(videos.get(0).getHeight() + "");
                } else {
                    mediaItem = new MediaItem(imageUrl.getUrl(),
                            thumbImageUrl.getUrl(), null);
                    mediaItem.fileName = media.getUser().getUsername() + "___" + media.getCode() + "___" + ".jpg";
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
                mediaItem.isAlbum = isAlbum;
                mediaItem.friendshipStatus = media.getUser().getFriendshipStatus();

                if (isAlbum) {
                    mediaItem.mediaType = 8;
                    mediaItem.carouselMedia = new ArrayList<>();
                    int count = 0;
                    for (MediaVersions albumFeedItem : carousels) {
                        count++;
                        boolean isVideo = albumFeedItem.getVideoVersions() != null;
                        List<UrlWrapper> urlWrappers = albumFeedItem.getImageVersions().getCandidates();
                        DownloadSource item = new DownloadSource(urlWrappers.get(0).getUrl(),
                                urlWrappers.get(urlWrappers.size() - 1).getUrl(),
                                isVideo, media.getUser().getUsername() + "_" +
                                media.getCode() + "_" + count +
                                (isVideo ? ".mp4" : ".jpg"));
                        if (isVideo) {
                            item.videoUrl = albumFeedItem.getVideoVersions().get(0).getUrl();
                        }
                        mediaItem.carouselMedia.add(item);
                    }
                }
                items.add(mediaItem);
            }
        }
        this.items.addAll(items);
        loadingMore = false;
        feedAdapter.resetSelectAllState();
        feedAdapter.notifyDataSetChanged();
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * The download button shows only while there is at least one post to select. With none, the
     * loading text is reused to show No Items. It reads items, so callers must assign the new list
     * first.
     */
    private void updateEmptyState() {
        if (items.size() > 0) {
            loadingText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            loadingText.setText("No Items");
            loadingText.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Native ads read from NativeAdDatabase in onCreate. It stays null when ads are hidden, and
     * showNativeAd then shows nothing.
     */
    ArrayList<NativeAd> adItems;
    String lat;
    String lng;
    NativeAdDatabase adLoader;
    String locId;
    /**
     * Position of the ad last shown. onCreate restores it from the adCount preference, and
     * showNativeAd advances it before each show.
     */
    int adIndex;
    String adUrl;
    Dialog dialog;
    /**
     * True once this round's updateAdShowCount placed an ad view in adContainer. The download
     * button only grows the container when this is set.
     */
    boolean adShown;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Read from the hideAd preference. When true, no ads are loaded or counted, and select-all
     * works directly instead of opening the pro dialog.
     */
    private boolean adsHidden;
    RelativeLayout adContainer;
    boolean popular;
    /**
     * Number of opened posts before incrementAdShowCount refreshes the app-wide ad. It comes from
     * the showAdAfter preference, default 1.
     */
    int showAdAfter;
    private String collectionId;

    // Counts calls and shows a native ad once the count passes the configured threshold
    private void updateAdShowCount() {
        // The stored count rises by one on each call, and an ad is tried once it exceeds
        // nativeAdShowAfter. With the default 3 and a count starting at 0, the first four calls
        // store 1 to 4; the fifth reads 4, shows an ad and stores 1. If no ad could be shown, the
        // count keeps rising and every later call tries again.
        if (!adsHidden) {
            // Cleared on each call, so it is true only when this call placed an ad. Below the
            // threshold, the download dialog opens without the ad area.
            adShown = false;
            int number = prefs.getInt("nativeAdCount", 0);
            if (number > nativeAdShowAfter) {
                if (showNativeAd()) {
                    number = 0;
                }
            }
            editor.putInt("nativeAdCount", ++number);
            editor.commit();
        }
    }

    /**
     * Threshold for updateAdShowCount, taken from the showMyNativeAdAfter preference with a
     * default of 3.
     */
    int nativeAdShowAfter;

    /**
     * Picks the next ad in turn, inflates its layout into adContainer in place of any earlier ad,
     * and returns true. With no ads loaded it changes nothing and returns false. It only builds
     * the views; showAdContainer grows the container later.
     */
    private boolean showNativeAd() {
        boolean adLoaded = false;
        if (adItems != null) {
            if (adItems.size() > 0) {
                adIndex++;
                // The index wraps to 0 past the end, and only indexes that did not wrap are
                // written to adCount. With three ads, 2 advances to 3 and wraps to 0 while adCount
                // stays 2, so the next launch restores 2 and again shows ad 0 first.
                if (adIndex >= adItems.size()) {
                    adIndex = 0;
                } else {
                    editor.putInt("adCount", adIndex);
                    editor.commit();
                }
                NativeAd adItem = adItems.get(adIndex);
                String imageUrl = adItem.imageUrl;
                // The link is kept in adUrl because onClick reads it when the install button or
                // the container is tapped.
                adUrl = adItem.link;
                adContainer.setBackgroundColor(Color.TRANSPARENT);
                adContainer.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(TagAct.this);
                View rootView = inflater.inflate(R.layout.rawmynative, adContainer, false);

                adContainer.addView(rootView);

                View btnHide = rootView.findViewById(R.id.btnHide);
                btnHide.setOnClickListener(TagAct.this);

                ImageView imageView = (ImageView) rootView.findViewById(R.id.ivAd);
                ImageView ivAdIcon = (ImageView) rootView.findViewById(R.id.ivAdIcon);
                TextView tvAppName = (TextView) rootView.findViewById(R.id.tvAppName);
                TextView tvDesc = (TextView) rootView.findViewById(R.id.tvDesc);
                tvAppName.setText(adItem.title);
                tvDesc.setText(adItem.description);
                ShineButton btnInstall = (ShineButton) rootView.findViewById(R.id.btnInstall);
                btnInstall.setOnClickListener(TagAct.this);
                tvAppName.setTypeface(RepostUtils.typeface);
                tvDesc.setTypeface(RepostUtils.typeface);
                btnInstall.setText(adItem.buttonText);
                Picasso.with(getApplicationContext()).load(adItem.iconUrl).into(ivAdIcon);
                Picasso.with(getApplicationContext()).load(imageUrl).into(imageView);

                // For buttons labelled Read more, Visit or Sign up, only the button opens the
                // link. For any other label the whole container is clickable as well, and a tap
                // there takes onClick's path for a view that is not a Button.
                if (!adItem.buttonText.equalsIgnoreCase("Read more")
                        && !adItem.buttonText.equalsIgnoreCase("Visit")
                        && !adItem.buttonText.equalsIgnoreCase("Sign up")) {
                    adContainer.setOnClickListener(TagAct.this);
                }
                adShown = true;
                adLoaded = true;
            }
        }
        return adLoaded;
    }

    @Override
    public void onItemClick(View v, int position) {
        // The chosen item is handed over through the static RepostUtils.selectedItem rather than the
        // intent, so the detail screen reads whatever was stored last. mediaType 8 opens the album
        // screen, 0 opens the photo screen, and any other value opens the video screen.
        MediaItem lastSelectedItem = items.get(position);
        RepostUtils.selectedItem = lastSelectedItem;
        Intent intent = new Intent();
        intent.putExtra("isBookmarks", bookmarks);
        if (lastSelectedItem.mediaType == 8) {
            intent.setClass(getApplicationContext(), AlbumDetailsAct.class);
        } else if (lastSelectedItem.mediaType == 0) {
            intent.setClass(getApplicationContext(), PhotoDetailsAct.class);
        } else {
            intent.setClass(getApplicationContext(), MovieDetailsAct.class);
        }
        startActivity(intent);
        // Each opened post counts toward the app-wide ad refresh in incrementAdShowCount.
        incrementAdShowCount();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animations are applied right after super.finish, so they cover every call to
        // finish, including the back and home-arrow paths.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Collapses the ad area when the hide button is tapped. The height is set to 0 and the views
     * are removed, so a later showNativeAd must inflate a new ad and showAdContainer must grow the
     * height again.
     */
    public void hideNativeAd() {
        adContainer.getLayoutParams().height = 0;
        adContainer.requestLayout();
        adContainer.setBackgroundResource(R.drawable.shape_transparent);
        adContainer.setVisibility(View.GONE);
        adContainer.removeAllViews();
    }

    /**
     * Counts toward showAdAfter in the adShowCount preference; when the count is reached it resets
     * to 0 and asks MyApplication to refresh its ad. With the default 1, the first call stores 1
     * and the second resets and refreshes, so every second call triggers a refresh. With 0, every
     * call does.
     */
    public void incrementAdShowCount() {
        int number = prefs.getInt("adShowCount", 0);
        if (number < showAdAfter) {
            number++;
            editor.putInt("adShowCount", number);
            editor.commit();
        } else {
            editor.putInt("adShowCount", 0);
            editor.commit();
            MyApplication.getInstance().refreshAd(getApplicationContext());
        }
    }

    public void showAdContainer() {
        // The height grows linearly from 0 to RepostUtils.screenWidth minus dialog_height_margin
        // over 100 ms, because interpolatedTime runs from 0 to 1. Frames that arrive after the
        // activity is gone skip the layout change.
        Animation growAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!isActivityGone()) {
                    adContainer.getLayoutParams().height = (int) ((RepostUtils.screenWidth - getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                    adContainer.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        growAnimation.setDuration(100);
        adContainer.startAnimation(growAnimation);
        // Visibility is set after the animation starts, and the first frame sets the height from
        // 0, so the area opens from nothing.
        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode: while the adapter's checkboxes are visible, it hides
        // them and clears the selection. Only a later back closes the screen. An
        // IllegalStateException from the normal back handling falls back to finish.
        if (feedAdapter == null) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ise) {
                finish();
            }
        } else {
            if (feedAdapter.checkVisibility == View.GONE) {
                try {
                    super.onBackPressed();
                } catch (IllegalStateException ise) {
                    finish();
                }
            } else {
                feedAdapter.setCheckVisibility(View.GONE);
                feedAdapter.clearSelection();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the ad layout and the download dialog. Every case except the hide
        // button dismisses the dialog, and the dismiss listener then counts toward the next native
        // ad.
        switch (v.getId()) {
            case R.id.btnInstall:
            // llAd is the id of adContainer itself. A click arrives here only when showNativeAd
            // made the container clickable.
            case R.id.llAd:
                dialog.dismiss();
                adContainer.setVisibility(View.GONE);
                if (v instanceof Button) {
                    Button button = (Button) v;
                    String text = button.getText().toString();
                    // These three labels open adUrl in a browser. Other labels, and taps on the
                    // container, open a store listing for the id extracted from adUrl.
                    if (text.equalsIgnoreCase("Read more")
                            || text.equalsIgnoreCase("Visit") ||
                            text.equalsIgnoreCase("Sign up")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                        startActivity(browserIntent);
                    } else {
                        RepostUtils.openStoreListing(this, RepostUtils.extractId(adUrl));
                    }
                } else {
                    RepostUtils.openStoreListing(this, RepostUtils.extractId(adUrl));
                }
                break;
            case R.id.btnHide:
                hideNativeAd();
                break;
            case R.id.btnDone:
                dialog.dismiss();
                adContainer.setVisibility(View.GONE);
                // The done button then offers the rate dialog, which is given the same
                // preferences.
                DialogHelper.showCustomRateDialog(this, prefs);
                break;
            case R.id.btnView:
                dialog.dismiss();
                adContainer.setVisibility(View.GONE);
                startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
                break;
        }
    }

    /**
     * Reads the ad settings and the feed source from preferences and the intent, builds the grid
     * and its paging listener, starts the first load and sets up the download dialog. The network
     * callbacks post back through runOnUiThread, so they run only after onCreate has returned.
     * Views assigned after loadFeed, such as swipeRefresh and adContainer, are therefore in place
     * before any callback touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot_layout);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        // Preference defaults: refresh the app-wide ad on every second opened post, and try a
        // native ad once the native count passes 3.
        showAdAfter = prefs.getInt("showAdAfter", 1);
        nativeAdShowAfter = prefs.getInt("showMyNativeAdAfter", 3);
        adsHidden = prefs.getBoolean("hideAd", false);
        // Ads are loaded only when not hidden. Otherwise adItems stays null, and showNativeAd
        // returns false.
        if (!adsHidden) {
            adLoader = NativeAdDatabase.getInstance(this);
            adItems = adLoader.getAds(getPackageManager());
        }
        downloadButton = findViewById(R.id.btn_download);
        loadingProgress = (CircularProgressBar) findViewById(R.id.pbLoading);
        smoothProgress = (SmoothProgressBar) findViewById(R.id.spb);
        loadingText = (TextView) findViewById(R.id.tvLoading);
        loadingText.setTypeface(RepostUtils.typeface);
        popular = getIntent().getBooleanExtra("popular", false);
        archived = getIntent().getBooleanExtra("isArchived", false);
        bookmarks = getIntent().getBooleanExtra("isBookmarks", false);
        tagged = getIntent().getBooleanExtra("isTagged", false);
        // userName defaults to me and is replaced only for the tagged source when the intent
        // supplies one. It is used only in the title.
        String userName = "me";
        if(tagged) {
            pk = getIntent().getStringExtra("pk");
            if(getIntent().hasExtra("userName")) {
                userName = getIntent().getStringExtra("userName");
            }
        }
        placeName = getIntent().getStringExtra("placeName");
        collectionId = getIntent().getStringExtra("collectionId");
        String collectionName = getIntent().getStringExtra("collectionName");
        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("lng");
        locId = getIntent().getStringExtra("locId");
        // A place name alone makes this a place feed. locId must then be set as well, because the
        // place URL uses only that value.
        hasPlace = placeName != null;
        final String tagName = getIntent().getStringExtra("tagName");
        getSupportActionBar().setElevation(6.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow_back_black);
        getSupportActionBar().setTitle(hasPlace ? placeName : popular ? "Popular" : archived ? "Archived" : bookmarks ?
                "Bookmarks("+collectionName+")" : tagged ?  "Photos of "+userName : ("#" + tagName));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        feedAdapter = new MediaGridAdapter(getApplicationContext(), items);
        feedAdapter.setOnItemClickListener(this);
        // Shows the select-all menu item only while selection is active. This relies on
        // selectAllItem having been set by onCreateOptionsMenu.
        feedAdapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionChanged(boolean visible) {
                selectAllItem.setVisible(visible);
            }
        });
        recyclerView.addItemDecoration(new SpacingDecoration(5));
        // Three posts per row.
        final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // The end counts as reached when the last attached child is at the adapter's last
                // position. For example, with 30 posts it fires once position 29 is laid out.
                // Nothing is sent while a page is loading or once maxId is null.
                if (layoutManager.getChildCount() > 0) {
                    if (!loadingMore && maxId != null) {
                        int lastItem = layoutManager.getChildCount() - 1;
                        View lastChild = layoutManager.getChildAt(lastItem);
                        boolean endHasBeenReached = layoutManager.getPosition(lastChild) == feedAdapter.getItemCount() - 1;
                        // load the next page once the last item is visible
                        if (endHasBeenReached) {
                            loadingMore = true;
                            hasMore = true;
                            loadingProgress.setVisibility(View.VISIBLE);
                            // The next page uses the same base URL as loadFeed plus "?max_id=" and
                            // the encoded cursor. Bookmarks go to NextBookmarkPageCallback, which
                            // parses FeedPage, and the rest go to NextPageCallback.
                            MyApplication.getInstance().getHttpClient().newCall(
                                    InstagramApi.instance.addHeaders(new Request.Builder()
                                            .url((hasPlace ? InstagramApi.instance.getLocationFeedUrl(locId)
                                                    : popular ? InstagramApi.instance.getPopularFeedUrl()
                                                    : archived ? InstagramApi.instance.getArchivedFeedUrl()
                                                    : bookmarks ? InstagramApi.instance.getCollectionFeedUrl(collectionId) :
                                                    tagged ? InstagramApi.instance.getUserTaggedFeedUrl(pk) : InstagramApi.instance.getHashtagFeedUrl(TagAct.this.tagName)) + "?max_id="
                                                    + InstagramApi.instance.encodeUrl(maxId))
                                            .get()
                                            .build()
                                    )
                            ).enqueue(bookmarks ? new NextBookmarkPageCallback() : new NextPageCallback());
                        }
                    }
                }
            }

        });
        // The first load starts before swipeRefresh is found. Its callbacks reach the main thread
        // only after onCreate has returned.
        loadFeed(tagName);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the first page of the same source. The result replaces the list
                // through showFeedPage or showTagPage.
                loadFeed(tagName);
            }
        });
        // adIndex is restored here, and showNativeAd advances it before use, so the first ad shown
        // is the one after the stored index.
        adIndex = prefs.getInt("adCount", 0);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialogdownloading, null);
        dialog = new Dialog(TagAct.this, R.style.CustomDialogTheme);
        dialog.setContentView(dialogView);
        dialog.setCancelable(false);
        // Dismissing the dialog counts toward the next native ad and hides the ad area, so
        // updateAdShowCount may place a fresh ad for the next download.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateAdShowCount();
                adContainer.setVisibility(View.GONE);
            }
        });

        downloadingView = dialogView.findViewById(R.id.llDownloading);
        finishedView = dialogView.findViewById(R.id.llFinished);
        // The ad area lives inside the download dialog, so native ads appear only while that
        // dialog is open.
        adContainer = (RelativeLayout) dialogView.findViewById(R.id.llAd);
        View done = dialogView.findViewById(R.id.btnDone);
        done.setOnClickListener(this);
        View btnView = dialogView.findViewById(R.id.btnView);
        btnView.setOnClickListener(this);

        // Downloads the posts selected in the grid. When the hideDialog preference is set it uses
        // ForegroundService with no dialog; otherwise it uses MediaDownloader with the progress
        // dialog. The selection is cleared either way, and with nothing selected only a hint is
        // shown.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feedAdapter != null) {
                    ArrayList<MediaItem> selectedItems = feedAdapter.getSelectedItems();
                    if (selectedItems.size() > 0) {
                        if (prefs.getBoolean("hideDialog", false)) {
                            Intent startIntent = new Intent(TagAct.this, ForegroundService.class);
                            startIntent.setAction("cybetor.viddownloader.foregroundservice.action.startforeground");
                            ArrayList<DownloadItem> listSources = new ArrayList<>();
                            for (MediaItem item : selectedItems) {
                                // A video post sends its video URL flagged as a video. Every other
                                // type, albums included, sends mediaUrl as an image, so album
                                // elements are not listed one by one here.
                                listSources.add(item.mediaType == 1 ? new DownloadItem(item.videoUrl, item.fileName, true) :
                                        new DownloadItem(item.mediaUrl, item.fileName, false));
                            }
                            startIntent.putExtra("listSources", listSources);
                            startService(startIntent);
                            // The text depends on ForegroundService.isRunning as read just after
                            // startService: "queued" when it is true, "in background" otherwise.
                            Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" :
                                    "Downloading in background", Snackbar.LENGTH_SHORT).show();
                        } else {
                            MediaDownloader downloader = new MediaDownloader(TagAct.this, new MediaDownloader.DownloadListener() {
                                @Override
                                public void onSuccess() {
                                    finishedView.setVisibility(View.VISIBLE);
                                    downloadingView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFinished(boolean cancelled) {
                                    if (cancelled) {
                                        Snackbar.make(recyclerView, "Download Cancelled", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Snackbar.make(recyclerView, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onBackground() {
                                    Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" :
                                            "Downloading in background", Snackbar.LENGTH_SHORT).show();
                                }
                            });
                            // Switches to the progress view before starting, because onSuccess
                            // later swaps it for the finished view.
                            finishedView.setVisibility(View.GONE);
                            downloadingView.setVisibility(View.VISIBLE);
                            downloader.startDownload(selectedItems, adsHidden, dialog);
                            // The ad area grows only when the last updateAdShowCount call placed
                            // an ad.
                            if(adShown) {
                                showAdContainer();
                            }
                        }
                        feedAdapter.clearSelection();
                    } else {
                        Snackbar.make(recyclerView, "No posts are selected. Long Press & Select Multiple posts to Download.", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(recyclerView, "No posts are selected. Long Press & Select Multiple posts to Download.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
        // Counts this opening toward the native ad. It runs last because showNativeAd inflates
        // into adContainer, which exists only after the dialog is built.
        updateAdShowCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        selectAllItem = menu.findItem(R.id.action_selectall);
        // Without the ad-free setting, the select-all item gets the pro icon, and
        // onOptionsItemSelected opens the pro dialog instead of selecting.
        if (!adsHidden) {
            selectAllItem.setIcon(R.drawable.select_all_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_selectall) {
            // Select-all works only with ads hidden. Otherwise the pro dialog opens, and true is
            // returned so that no other handler sees the item.
            if (adsHidden) {
                feedAdapter.toggleSelectAll();
            } else {
                DialogHelper.showProDialog(this);
                return true;
            }
        } else if (item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(getApplicationContext(), DownloadsAct.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Set true when a further page is requested, and false when first-page or further-page retries
     * give up.
     */
    boolean hasMore;

    // First page for bookmarks; retries up to three times before giving up
    class FirstBookmarkPageCallback implements okhttp3.Callback {

        /**
         * Called on OkHttp's thread. The Handler is created inside runOnUiThread, so the
         * one-second delay, the counter and the retry all run on the main thread.
         */
        @Override
        public void onFailure(Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Network failures share firstPageFailures with FirstPageCallback,
                            // and any response resets it. Failures one to three retry after 1 s.
                            // The fourth gives up and shows the message.
                            firstPageFailures++;
                            if (firstPageFailures < 4) {
                                loadFeed(tagName);
                            } else if (smoothProgress != null && loadingText != null) {
                                smoothProgress.setVisibility(View.GONE);
                                hasMore = false;
                                loadingMore = false;
                                loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                if (getApplicationContext() != null) {
                                    Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                                try {
                                    if (swipeRefresh != null) {
                                        swipeRefresh.setRefreshing(false);
                                    }

                                } catch (Exception exception) {

                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any response resets the network failure count, even one that then fails to parse.
            // Parse failures are counted separately in firstPageParseErrors.
            firstPageFailures = 0;
            FeedPage page = null;
            try {
                // The status code is not checked: any body that arrives is parsed, and only a
                // JsonSyntaxException leads to the delayed retry below.
                page = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
                firstPageParseErrors = 0;
            } catch (com.google.gson.JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Parse errors retry the first page after 1 s, up to three times.
                                // The fourth gives up with the same message used for network
                                // failures.
                                firstPageParseErrors++;
                                if (firstPageParseErrors < 4) {
                                    loadFeed(tagName);
                                } else if (smoothProgress != null && loadingText != null) {
                                    smoothProgress.setVisibility(View.GONE);
                                    hasMore = false;
                                    loadingMore = false;
                                    loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (swipeRefresh != null) {
                                            swipeRefresh.setRefreshing(false);
                                        }
                                    } catch (Exception exception) {

                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // page stays null when parsing failed. Nothing is shown then, and the delayed retry is
            // the only follow-up.
            if (page != null) {
                runOnUiThread(new ShowFeedRunnable(page));
            }
        }

        /**
         * Carries the parsed page to the main thread, where showFeedPage replaces the list.
         */
        class ShowFeedRunnable implements Runnable {
            final FeedPage page;

            ShowFeedRunnable(FeedPage page) {
                this.page = page;
            }

            @Override
            public void run() {
                showFeedPage(page);
            }
        }
    }

    /**
     * Handles the first page or a refresh for every source except bookmarks, using the
     * FeedResponse shape. Retries follow the same rules as FirstBookmarkPageCallback.
     */
    class FirstPageCallback implements okhttp3.Callback {

        @Override
        public void onFailure(Call call, final IOException e) {
            // Runs on OkHttp's thread. The delayed retry is posted through runOnUiThread, so
            // loadFeed is called again on the main thread with the same tagName field.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firstPageFailures++;
                            if (firstPageFailures < 4) {
                                loadFeed(tagName);
                            } else if (smoothProgress != null && loadingText != null) {
                                smoothProgress.setVisibility(View.GONE);
                                hasMore = false;
                                loadingMore = false;
                                loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                if (getApplicationContext() != null) {
                                    Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                                try {
                                    if (swipeRefresh != null) {
                                        swipeRefresh.setRefreshing(false);
                                    }

                                } catch (Exception exception) {

                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            firstPageFailures = 0;
            FeedResponse page = null;
            try {
                page = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
                firstPageParseErrors = 0;
            } catch (com.google.gson.JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                firstPageParseErrors++;
                                if (firstPageParseErrors < 4) {
                                    loadFeed(tagName);
                                } else if (smoothProgress != null && loadingText != null) {
                                    smoothProgress.setVisibility(View.GONE);
                                    hasMore = false;
                                    loadingMore = false;
                                    loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                    try {
                                        if (swipeRefresh != null) {
                                            swipeRefresh.setRefreshing(false);
                                        }
                                    } catch (Exception exception) {

                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            // A parsed page goes to showTagPage on the main thread. For one response, either this
            // path or the delayed parse retry runs, never both.
            if (page != null) {
                runOnUiThread(new ShowPageRunnable(page));
            }
        }

        /**
         * Wraps the parsed FeedResponse so it can be posted with runOnUiThread.
         */
        class ShowPageRunnable implements Runnable {
            final FeedResponse page;

            ShowPageRunnable(FeedResponse page) {
                this.page = page;
            }

            @Override
            public void run() {
                showTagPage(page);
            }
        }
    }

    /**
     * Handles further pages for sources other than bookmarks. nextPageFailures counts network
     * failures and is shared with NextBookmarkPageCallback. nextPageParseErrors counts parse failures. Each
     * retry reads maxId at the moment it runs.
     */
    class NextPageCallback implements okhttp3.Callback {

        @Override
        public void onFailure(Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Failures one to three send the next-page request again after 1 s.
                            // The fourth hides the spinner, clears loadingMore so that a later
                            // scroll can try again, and shows a toast.
                            nextPageFailures++;
                            if (nextPageFailures < 4) {
                                if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                    return;
                                }
                                // The callback is chosen again by bookmarks, which keeps the
                                // parser matched to the source across retries.
                                MyApplication.getInstance().getHttpClient().newCall(
                                        InstagramApi.instance.addHeaders(new Request.Builder()
                                                .url((hasPlace ? InstagramApi.instance.getLocationFeedUrl(locId)
                                                        : popular ? InstagramApi.instance.getPopularFeedUrl()
                                                        : archived ? InstagramApi.instance.getArchivedFeedUrl()
                                                        : bookmarks ? InstagramApi.instance.getSavedFeedUrl() :
                                                        tagged ? InstagramApi.instance.getUserTaggedFeedUrl(pk) : InstagramApi.instance.getHashtagFeedUrl(tagName)) + "?max_id="
                                                        + InstagramApi.instance.encodeUrl(maxId))
                                                .get()
                                                .build()
                                        )
                                ).enqueue(bookmarks ? new NextBookmarkPageCallback() : new NextPageCallback());
                            } else if (loadingProgress != null) {
                                // nextPageFailures stays at 4 after giving up until some response
                                // resets it. A later scroll whose request fails again therefore
                                // gives up without a retry.
                                loadingProgress.setVisibility(View.GONE);
                                hasMore = false;
                                loadingMore = false;
                                if (getApplicationContext() != null) {
                                    Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A response resets only the network counter. nextPageParseErrors is reset only by a
            // parse that succeeds.
            nextPageFailures = 0;
            FeedResponse page = null;
            try {
                page = new com.google.gson.Gson().fromJson(response.body().string(), FeedResponse.class);
                nextPageParseErrors = 0;
            } catch (com.google.gson.JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Parse failures use the same limit: up to three delayed retries,
                                // then the spinner is hidden and the toast shown.
                                nextPageParseErrors++;
                                if (nextPageParseErrors < 4) {
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                        return;
                                    }
                                    MyApplication.getInstance().getHttpClient().newCall(
                                            InstagramApi.instance.addHeaders(new Request.Builder()
                                                    .url((hasPlace ? InstagramApi.instance.getLocationFeedUrl(locId)
                                                            : popular ? InstagramApi.instance.getPopularFeedUrl()
                                                            : archived ? InstagramApi.instance.getArchivedFeedUrl()
                                                            : bookmarks ? InstagramApi.instance.getSavedFeedUrl() :
                                                            tagged ? InstagramApi.instance.getUserTaggedFeedUrl(pk) : InstagramApi.instance.getHashtagFeedUrl(tagName)) + "?max_id="
                                                            + InstagramApi.instance.encodeUrl(maxId))
                                                    .get()
                                                    .build()
                                            )
                                    ).enqueue(bookmarks ? new NextBookmarkPageCallback() : new NextPageCallback());
                                } else if (loadingProgress != null) {
                                    loadingProgress.setVisibility(View.GONE);
                                    hasMore = false;
                                    loadingMore = false;
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            if (page != null) {
                // The parsed page is appended on the main thread through appendTagPage.
                runOnUiThread(new AppendPageRunnable(page));
            }
        }

        /**
         * Wraps the parsed FeedResponse so it can be posted with runOnUiThread.
         */
        class AppendPageRunnable implements Runnable {
            final FeedResponse page;

            AppendPageRunnable(FeedResponse page) {
                this.page = page;
            }

            @Override
            public void run() {
                appendTagPage(page);
            }
        }
    }

    /**
     * Handles further bookmark pages, which arrive as FeedPage and are appended through
     * appendFeedPage. Retries follow the same counting as NextPageCallback.
     */
    class NextBookmarkPageCallback implements okhttp3.Callback {

        @Override
        public void onFailure(Call call, final IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Counts in nextPageFailures, the same counter NextPageCallback uses.
                            // The fourth failure in a row hides the spinner and lets scrolling
                            // request again.
                            nextPageFailures++;
                            if (nextPageFailures < 4) {
                                if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                    return;
                                }
                                // The retry rebuilds the URL with the collection id, since
                                // bookmarks is true whenever this callback is in use.
                                MyApplication.getInstance().getHttpClient().newCall(
                                        InstagramApi.instance.addHeaders(new Request.Builder()
                                                .url((hasPlace ? InstagramApi.instance.getLocationFeedUrl(locId)
                                                        : popular ? InstagramApi.instance.getPopularFeedUrl()
                                                        : archived ? InstagramApi.instance.getArchivedFeedUrl()
                                                        : bookmarks ? InstagramApi.instance.getCollectionFeedUrl(collectionId) :
                                                        tagged ? InstagramApi.instance.getUserTaggedFeedUrl(pk)
                                                                : InstagramApi.instance.getHashtagFeedUrl(tagName)) + "?max_id="
                                                        + InstagramApi.instance.encodeUrl(maxId))
                                                .get()
                                                .build()
                                        )
                                ).enqueue(bookmarks ? new NextBookmarkPageCallback() : new NextPageCallback());
                            } else if (loadingProgress != null) {
                                loadingProgress.setVisibility(View.GONE);
                                hasMore = false;
                                loadingMore = false;
                                if (getApplicationContext() != null) {
                                    Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Reset by any response, so only consecutive network failures reach the limit.
            nextPageFailures = 0;
            FeedPage page = null;
            try {
                // Parsed as FeedPage, whose entries wrap the posts; appendFeedPage unwraps them.
                page = new com.google.gson.Gson().fromJson(response.body().string(), FeedPage.class);
                nextPageParseErrors = 0;
            } catch (com.google.gson.JsonSyntaxException ex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                nextPageParseErrors++;
                                if (nextPageParseErrors < 4) {
                                    if (MyApplication.getInstance() == null || MyApplication.getInstance().getHttpClient() == null) {
                                        return;
                                    }
                                    MyApplication.getInstance().getHttpClient().newCall(
                                            InstagramApi.instance.addHeaders(new Request.Builder()
                                                    .url((hasPlace ? InstagramApi.instance.getLocationFeedUrl(locId)
                                                            : popular ? InstagramApi.instance.getPopularFeedUrl()
                                                            : archived ? InstagramApi.instance.getArchivedFeedUrl()
                                                            : bookmarks ? InstagramApi.instance.getCollectionFeedUrl(collectionId)
                                                            : tagged ? InstagramApi.instance.getUserTaggedFeedUrl(pk)
                                                            : InstagramApi.instance.getHashtagFeedUrl(tagName)) + "?max_id="
                                                            + InstagramApi.instance.encodeUrl(maxId))
                                                    .get()
                                                    .build()
                                            )
                                    ).enqueue(bookmarks ? new NextBookmarkPageCallback() : new NextPageCallback());
                                } else if (loadingProgress != null) {
                                    loadingProgress.setVisibility(View.GONE);
                                    hasMore = false;
                                    loadingMore = false;
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }, 1000);
                    }
                });
            }
            if (page != null) {
                runOnUiThread(new AppendFeedRunnable(page));
            }
        }

        /**
         * Carries the parsed FeedPage to appendFeedPage on the main thread.
         */
        class AppendFeedRunnable implements Runnable {
            final FeedPage page;

            AppendFeedRunnable(FeedPage page) {
                this.page = page;
            }

            @Override
            public void run() {
                appendFeedPage(page);
            }
        }
    }
}
