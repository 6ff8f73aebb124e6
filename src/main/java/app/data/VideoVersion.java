/*
 * Gson model for one video rendition: its URL plus width and height as boxed Longs. These stay
 * null when the JSON omits them, so callers must check them before unboxing.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoVersion {

    @SerializedName(value = "width")
    @Expose
    private Long width;
    @SerializedName(value = "height")
    @Expose
    private Long height;
    @SerializedName(value = "url")
    @Expose
    private String url;

    public String getUrl() {
        return url;
    }

    public Long getWidth() {
        return width;
    }

    public Long getHeight() {
        return height;
    }
}
