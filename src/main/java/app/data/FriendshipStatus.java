/*
 * Maps a relationship JSON object through Gson: the following, is_private and outgoing_request
 * keys fill three boolean fields, each left false when its key is absent.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FriendshipStatus {
    @Expose
    @SerializedName("following")
    private boolean following;

    @Expose
    @SerializedName("is_private")
    private boolean privateAccount;

    @Expose
    @SerializedName("outgoing_request")
    private boolean outgoingRequest;

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setOutgoingRequest(boolean outgoingRequest) {
        this.outgoingRequest = outgoingRequest;
    }

    public boolean isOutgoingRequest() {
        return outgoingRequest;
    }

    /**
     * No setter exists, so this value comes only from deserialization.
     */
    public boolean isPrivate() {
        return privateAccount;
    }
}
