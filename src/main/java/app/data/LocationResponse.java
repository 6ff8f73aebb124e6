/*
 * Gson wrapper for a location search reply. items starts as an empty list, so getItems is non-null
 * unless the JSON sets "items" to null.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LocationResponse {
    @SerializedName("items")
    @Expose
    private List<LocationItem> items = new ArrayList<>();

    public List<LocationItem> getItems() {
        return items;
    }
}
