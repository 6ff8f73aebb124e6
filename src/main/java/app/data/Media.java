/*
 * Gson model of one post, holding its owner, shortcode, image and video renditions, carousel
 * children, counts, caption, location and viewer flags. A post may wrap another under "media",
 * which getMedia returns. The list fields start empty, except carouselMedia, which stays null when
 * the JSON has no "carousel_media". Primitive fields read as 0 or false when absent.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Media {
    @SerializedName("user")
    @Expose
    private UserProfile user;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("image_versions2")
    @Expose
    private MediaCandidates imageVersions;
    @SerializedName("video_versions")
    @Expose
    private List<VideoVersion> videoVersions = new ArrayList<>();
    @SerializedName("carousel_media")
    @Expose
    private List<MediaVersions> carouselMedia;
    /**
     * A nested post of the same type, null unless the JSON has a "media" object.
     */
    @SerializedName("media")
    @Expose
    private Media media;
    @SerializedName("ad_action")
    @Expose
    private String adAction;
    @SerializedName("can_viewer_save")
    @Expose
    private boolean canViewerSave;
    @SerializedName("has_viewer_saved")
    @Expose
    private boolean hasViewerSaved;
    @SerializedName("like_count")
    @Expose
    private long likeCount;
    @SerializedName("has_liked")
    @Expose
    private boolean hasLiked;
    @SerializedName("comment_count")
    @Expose
    private long commentCount;
    @SerializedName("caption")
    @Expose
    private TextWrapper caption;
    @SerializedName("likers")
    @Expose
    private List<Object> likers = new ArrayList<>();
    @SerializedName("comments")
    @Expose
    private List<Object> comments = new ArrayList<>();
    @SerializedName("id")
    @Expose
    private String mediaId;
    /**
     * Taken as a raw long from the JSON, with no unit conversion here.
     */
    @SerializedName("taken_at")
    @Expose
    private long takenAt;
    @SerializedName("view_count")
    @Expose
    private long viewCount;
    @SerializedName("location")
    @Expose
    private LocationInfo location;

    public UserProfile getUser() {
        return user;
    }

    public MediaCandidates getImageVersions() {
        return imageVersions;
    }

    public List<VideoVersion> getVideoVersions() {
        return videoVersions;
    }

    public List<MediaVersions> getCarouselMedia() {
        return carouselMedia;
    }

    public boolean canViewerSave() {
        return canViewerSave;
    }

    public boolean hasViewerSaved() {
        return hasViewerSaved;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public boolean hasLiked() {
        return hasLiked;
    }

    public String getId() {
        return mediaId;
    }

    public String getCode() {
        return code;
    }

    public TextWrapper getCaption() {
        return caption;
    }

    public String getAdAction() {
        return adAction;
    }

    public Media getMedia() {
        return media;
    }

    public long getTakenAt() {
        return takenAt;
    }

    public long getViewCount() {
        return viewCount;
    }

    /**
     * Null when the post has no location.
     */
    public String getLocationName() {
        return location != null ? location.getName() : null;
    }
}
