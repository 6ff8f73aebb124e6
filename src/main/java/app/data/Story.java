/*
 * Gson model for one story, holding its media items, expiry text and owner from JSON. It also has
 * a seen flag, a MediaUrls list and a label, which lack @Expose and are set by callers.
 * parseExpiringAt turns the expiry text into a long.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Story {

    /**
     * Public and not annotated, so callers record seen state on it directly.
     */
    public boolean seen;
    @SerializedName(value = "items")
    @Expose
    private List<Media> items;
    @SerializedName(value = "expiring_at")
    @Expose
    private String expiringAt;
    @SerializedName(value = "user")
    @Expose
    private UserProfile user;

    private List<MediaUrls> media;

    private String label;

    public List<Media> getItems() {
        return items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMedia(List<MediaUrls> media) {
        this.media = media;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public UserProfile getUser() {
        return user;
    }

    /**
     * Keeps only the text before the first '.', so "1234.56" gives 1234. That truncated text is
     * written back into expiringAt, so later calls see the integer form. Text that is not a number
     * returns 0.
     */
    public long parseExpiringAt() {
        try {
            if (expiringAt.contains(".")) {
                expiringAt = expiringAt.split("\\.")[0];
                return new Long(expiringAt);
            }
            return Long.parseLong(expiringAt);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public List<MediaUrls> getMedia() {
        return media;
    }

    public String getLabel() {
        return label;
    }
}
