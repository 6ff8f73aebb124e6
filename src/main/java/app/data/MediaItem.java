/*
 * Mutable holder for one post's media and metadata, filled field by field or through one of three
 * constructors and handed to MediaDownloader, which reads mediaUrl, videoUrl, fileName and
 * mediaType and writes downloaded.
 */
package app.data;

import java.util.ArrayList;

/**
 * mediaType 0 is downloaded from mediaUrl as an image, and 1 from videoUrl as a video. downloaded
 * is set by MediaDownloader. The grid adapters use selected as the item's selected flag.
 */
public class MediaItem {
    public String mediaUrl;
    public String videoUrl;
    public String thumbnailUrl;
    public String fileName;
    public int mediaType;
    public int videoWidth;
    public int videoHeight;
    public ArrayList<DownloadSource> carouselMedia;
    public boolean downloaded;

    public String location;
    public String mediaId;
    public long takenAt;

    public String username;
    public String fullName;
    public String profilePicUrl;
    public String shortcode;
    public String caption;
    public boolean isAlbum;
    public boolean liked;
    public boolean canViewerSave;
    public FriendshipStatus friendshipStatus;
    public boolean selected;

    public boolean hasViewerSaved;
    public String userId;
    /**
     * Like and comment counts are kept as strings, while viewCount is a long.
     */
    public String likeCount;
    public String commentCount;
    public long viewCount;
    public boolean verified;
    public String collectionId;
    public String collectionName;

    public MediaItem(){}

    public MediaItem(String mediaUrl, String thumbnailUrl, int mediaType) {
        this.mediaUrl = mediaUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.mediaType = mediaType;
    }

    /**
     * mediaType stays at its default 0 here, so MediaDownloader treats such an item as an image
     * fetched from mediaUrl.
     */
    public MediaItem(String mediaUrl, String thumbnailUrl, String videoUrl) {
        this.mediaUrl = mediaUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
    }

    /**
     * For mediaType 1 the single URL is also stored as videoUrl, the field the downloader reads
     * for videos; other types leave videoUrl null.
     */
    public MediaItem(String mediaUrl, String thumbnailUrl, String fileName, int mediaType){
        this.mediaUrl = mediaUrl;
        this.fileName = fileName;
        this.thumbnailUrl = thumbnailUrl;
        this.mediaType = mediaType;
        if (mediaType == 1) {
            videoUrl = mediaUrl;
        }
    }

}
