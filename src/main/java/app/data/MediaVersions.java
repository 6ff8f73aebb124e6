/*
 * Gson model mapping "video_versions" to a list of VideoVersion and "image_versions2" to a
 * MediaCandidates object; either is null when its key is absent.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaVersions {

    @SerializedName(value = "video_versions")
    @Expose
    private List<VideoVersion> videoVersions;
    @SerializedName(value = "image_versions2")
    @Expose
    private MediaCandidates imageVersions;

    public MediaCandidates getImageVersions() {
        return imageVersions;
    }

    public List<VideoVersion> getVideoVersions() {
        return videoVersions;
    }
}
