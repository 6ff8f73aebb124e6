/*
 * Maps a user's JSON object to public fields that Gson fills through their SerializedName keys,
 * with getters over the same fields. Code can also build a profile by hand from the identity
 * constructor plus setVerified. Only friendshipStatus is private and is reachable through
 * getFriendshipStatus. Because the other fields are public, callers can change them directly as
 * well as through the setter.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a user profile. The counts are boxed Long, so a missing field stays null rather
 * than 0.
 */
public class UserProfile {

    @SerializedName("username")
    @Expose
    public String username;
    @SerializedName("profile_pic_url")
    @Expose
    public String profilePicUrl;
    @SerializedName("full_name")
    @Expose
    public String fullName;
    /**
     * Kept as a String; Gson reads a numeric JSON value into a String field as its text.
     */
    @SerializedName("pk")
    @Expose
    public String pk;
    /**
     * A primitive, so an absent "is_verified" reads as false.
     */
    @SerializedName("is_verified")
    @Expose
    public boolean verified;
    @SerializedName("follower_count")
    @Expose
    public Long followerCount;
    @SerializedName("media_count")
    @Expose
    public Long mediaCount;
    @SerializedName("following_count")
    @Expose
    public Long followingCount;
    @SerializedName("biography")
    @Expose
    public String biography;
    /**
     * Typed as Object, so Gson hands back its own generic map or list structure here.
     */
    @SerializedName("hd_profile_pic_url_info")
    @Expose
    public Object hdProfilePicInfo;
    @SerializedName("friendship_status")
    @Expose
    private FriendshipStatus friendshipStatus;

    /**
     * Sets only the identity fields. Counts, biography and friendship status stay null, and
     * verified stays false until setVerified.
     */
    public UserProfile(String username, String profilePicUrl, String fullName, String pk) {
        this.username = username;
        this.pk = pk;
        this.fullName = fullName;
        this.profilePicUrl = profilePicUrl;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public FriendshipStatus getFriendshipStatus() {
        return friendshipStatus;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPk() {
        return pk;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Unboxing this without a null check throws NullPointerException for a profile built through
     * the constructor.
     */
    public Long getFollowerCount() {
        return followerCount;
    }

    public Long getMediaCount() {
        return mediaCount;
    }

    public Long getFollowingCount() {
        return followingCount;
    }

    public String getBiography() {
        return biography;
    }

    public Object getHdProfilePicInfo() {
        return hdProfilePicInfo;
    }
}
