/*
 * Gson model for one page of a media feed, holding plain and ranked item lists plus the
 * "next_max_id" cursor. Both lists start empty, so a page whose JSON omits either key yields an
 * empty list rather than null.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeedPage {

    @SerializedName(value = "next_max_id")
    @Expose
    private String nextMaxId;
    @SerializedName(value = "items")
    @Expose
    private List<Media> items = new ArrayList<>();
    @SerializedName(value = "ranked_items")
    @Expose
    private List<Media> rankedItems = new ArrayList<>();

    public List<Media> getRankedItems() {
        return rankedItems;
    }

    public List<Media> getItems() {
        return items;
    }

    /**
     * Cursor for asking for the following page; null when the JSON carries none.
     */
    public String getNextMaxId() {
        return nextMaxId;
    }
}
