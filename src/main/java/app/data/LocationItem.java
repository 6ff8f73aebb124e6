/*
 * Gson model of one location search entry, pairing a LocationInfo with a display title and
 * subtitle. The setters let code build entries by hand as well as have Gson fill them. location
 * stays null if the JSON has no "location" object.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationItem {
    @SerializedName("location")
    @Expose
    private LocationInfo location;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("subtitle")
    @Expose
    private String subtitle;

    public LocationInfo getLocation() {
        return location;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocation(LocationInfo location) {
        this.location = location;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
