package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("logged_in_user")
    @Expose
    private UserProfile loggedInUser;

    @SerializedName("status")
    @Expose
    private String status;

    public UserProfile getLoggedInUser() {
        return loggedInUser;
    }

    public String getStatus() {
        return status;
    }
}
