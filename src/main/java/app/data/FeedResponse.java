/*
 * Gives readers the parsed page through plain getters. The list getters return the stored lists
 * themselves, so changes a caller makes to them show up in this object.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one feed page. Both lists start empty, so they stay non-null when their key is
 * absent from the JSON.
 */
public class FeedResponse
{
    @Expose
    @SerializedName("next_max_id")
    private String nextMaxId;

    @Expose
    @SerializedName("items")
    private List<Media> items = new ArrayList<>();

    @Expose
    @SerializedName("ranked_items")
    private List<Media> rankedItems = new ArrayList<>();

    /**
     * The status key as sent, or null when the JSON lacks it; nothing here checks its value.
     */
    @Expose
    @SerializedName("status")
    private String status;

    public List<Media> getRankedItems()
    {
        return rankedItems;
    }

    public String getStatus()
    {
        return status;
    }

    public List<Media> getItems()
    {
        return items;
    }

    public String getNextMaxId()
    {
        return nextMaxId;
    }

}
