/*
 * Gson model of the signed-in account, read from the JSON keys pk, profile_pic_url, username and
 * full_name; it has getters only, so it is read-only after parsing.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoggedInUser {
    /**
     * Mapped from pk, so getUserId returns the account's pk value.
     */
    @SerializedName("pk")
    @Expose
    private String userId;
    @SerializedName("profile_pic_url")
    @Expose
    private String profilePicUrl;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("full_name")
    @Expose
    private String fullName;

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserId() {
        return userId;
    }
}
