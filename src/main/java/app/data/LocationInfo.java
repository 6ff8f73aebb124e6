/*
 * Gson model of a place: "pk" maps to locationId, along with coordinates and name. All are kept as
 * strings, so lat and lng are not parsed into numbers here. setLocationId is the only setter, and
 * Media.getLocationName reads the name.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationInfo {
    @SerializedName("pk")
    @Expose
    private String locationId;

    @SerializedName("lng")
    @Expose
    private String longitude;

    @SerializedName("lat")
    @Expose
    private String latitude;

    @SerializedName("name")
    @Expose
    private String name;

    public String getLatitude() {
        return latitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }
}
