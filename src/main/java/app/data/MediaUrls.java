/*
 * Gson model holding the thumbnail, image and video URLs for one media item, read from camelCase
 * JSON keys; any key missing from the JSON leaves its getter returning null.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaUrls {

    @SerializedName(value = "thumbUrl")
    @Expose
    private String thumbUrl;

    @SerializedName(value = "imageUrl")
    @Expose
    private String imageUrl;

    @SerializedName(value = "videoUrl")
    @Expose
    private String videoUrl;

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
