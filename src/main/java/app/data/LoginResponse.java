/*
 * Gson model of a login reply holding the "status" string and the logged-in user object, each null
 * when the JSON lacks that field.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("logged_in_user")
    @Expose
    private LoggedInUser loggedInUser;

    @SerializedName("status")
    @Expose
    private String status;

    public LoggedInUser getLoggedInUser() {
        return loggedInUser;
    }

    public String getStatus() {
        return status;
    }
}
