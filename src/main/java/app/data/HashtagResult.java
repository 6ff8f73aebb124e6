/*
 * Gson model of a hashtag search result holding its name and media_count. mediaCount is a boxed
 * Long, so it is null when Gson finds no such field.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HashtagResult {
    @SerializedName("media_count")
    @Expose
    private Long mediaCount;

    @SerializedName("name")
    @Expose
    private String name;

    public HashtagResult(String name, long postCount) {
        this.name = name;
        this.mediaCount = postCount;
    }

    public Long getMediaCount() {
        return mediaCount;
    }

    public String getName() {
        return name;
    }
}
