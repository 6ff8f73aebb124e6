/*
 * Gson model for one promoted app entry: its link, name, icon, a user id, button text and a list
 * of MediaUrls read from "items". It has only getters, so instances are filled by deserialization
 * and only read afterwards.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RepostApp {

    @SerializedName(value = "link")
    @Expose
    private String link;
    @SerializedName(value = "appName")
    @Expose
    private String appName;
    @SerializedName(value = "appIcon")
    @Expose
    private String appIcon;
    @SerializedName(value = "instaUserId")
    @Expose
    private String instaUserId;
    @SerializedName(value = "btnText")
    @Expose
    private String btnText;
    @SerializedName(value = "items")
    @Expose
    private ArrayList<MediaUrls> items;

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public ArrayList<MediaUrls> getItems() {
        return items;
    }

    public String getInstaUserId() {
        return instaUserId;
    }

    public String getBtnText() {
        return btnText;
    }

    /**
     * Returned exactly as read from the JSON; nothing here checks its form.
     */
    public String getLink() {
        return link;
    }
}
