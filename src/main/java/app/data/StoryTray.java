/*
 * Gson model for the "tray" JSON array of Story objects; getTray returns null when the key is
 * absent.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoryTray {
    @SerializedName(value = "tray")
    @Expose
    private List<Story> tray = null;

    public List<Story> getTray() {
        return tray;
    }
}
