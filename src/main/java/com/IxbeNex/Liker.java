/*
 * Holds one user's picture address, names, pk and follow flag. Every value is kept as given, with
 * no checks, so any string may be null.
 */
package com.IxbeNex;

public class Liker {

    private String profilePicUrl,fullName,username;
    private boolean following;
    private String userPk;

    /**
     * Argument order is profilePicUrl, username, fullName, so username comes before fullName,
     * unlike the field order. Only following can change after construction.
     */
    public Liker(String profilePicUrl,String username,String fullName,boolean isFollowing,String userPk)
    {
        this.following = isFollowing;
        this.profilePicUrl = profilePicUrl;
        this.username = username;
        this.fullName = fullName;
        this.userPk = userPk;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    /**
     * This is the only setter, so a follow or unfollow can be shown in place while the identity
     * fields stay fixed.
     */
    public void setFollowing(boolean following) {
        this.following = following;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public boolean isFollowing() {
        return following;
    }
    public String getUserPk() {
        return userPk;
    }
}
