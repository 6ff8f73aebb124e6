/*
 * Gson fills the private fields by reflection from the JSON keys named in @SerializedName. There
 * are no setters, so the getters return the parsed values and the lists themselves, not copies.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one page of the viewer's saved collections. Both lists start empty, so they stay
 * non-null when their key is absent; nextMaxId is null on the last page.
 */
public class CollectionsResponse {

    @Expose
    @SerializedName("next_max_id")
    private String nextMaxId;

    @Expose
    @SerializedName("items")
    private List<MediaCollection> items = new ArrayList<>();

    /**
     * Read from the ranked_items key despite the field's name.
     */
    @Expose
    @SerializedName("ranked_items")
    private List<MediaCollection> leadingItems = new ArrayList<>();

    public List<MediaCollection> getLeadingItems() {
        return leadingItems;
    }

    public List<MediaCollection> getItems() {
        return items;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }
}
