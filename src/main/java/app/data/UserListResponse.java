/*
 * Gson model of one page of users. hasMore and rankToken come from has_more and rank_token, and
 * status is the reply's status string as sent.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserListResponse {

    @SerializedName("rank_token")
    @Expose
    private String rankToken;

    @SerializedName("has_more")
    @Expose
    private boolean hasMore;

    /**
     * Starts as an empty list, so getUsers is non-null when the users key is absent.
     */
    @SerializedName("users")
    @Expose
    private List<UserProfile> users = new ArrayList<>();

    @SerializedName("status")
    @Expose
    private String status;

    public boolean hasMore() {
        return hasMore;
    }

    public String getStatus() {
        return status;
    }

    public List<UserProfile> getUsers() {
        return users;
    }

    public String getRankToken() {
        return rankToken;
    }
}
