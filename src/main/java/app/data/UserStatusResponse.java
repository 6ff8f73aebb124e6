/*
 * Gson model for a reply carrying a "status" string and a "user" object parsed into UserProfile;
 * either is null when absent from the JSON.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserStatusResponse {

    @SerializedName(value = "status")
    @Expose
    private String status;

    @SerializedName(value = "user")
    @Expose
    private UserProfile user;

    public String getStatus() {
        return status;
    }

    public UserProfile getUser() {
        return user;
    }
}
