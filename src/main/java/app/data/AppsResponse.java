/*
 * Gson model for a JSON object whose "apps" array is read into a list of RepostApp entries.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppsResponse {

    @SerializedName(value = "apps")
    @Expose
    private ArrayList<RepostApp> apps;

    public ArrayList<RepostApp> getApps() {
        return apps;
    }
}
