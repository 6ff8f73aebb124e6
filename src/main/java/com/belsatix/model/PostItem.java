/*
 * Holds one post's fields as plain strings plus a row type. The fields are filled through setters
 * and read by the list adapters when they bind rows. It implements Serializable, so a whole item
 * can be written through Java serialization.
 */
package com.belsatix.model;

import java.io.Serializable;

public class PostItem implements Serializable {

    /**
     * Row kind read by PostListAdapter: 0, the default, is a post row and 1 is a loading
     * placeholder.
     */
    public int type = 0;

    String username;
    String display_src;
    String postId;
    String caption;
    String PostUrl;
    /**
     * The adapters treat the value "Not Video" as a photo and show the video icon for anything
     * else. It must be non-null when the preview loads, since equals is called on it.
     */
    String video_url;
    String profile_pic;
    /**
     * Boxed, so it is null until setNewer runs.
     */
    Boolean newer;

    public PostItem() {
    }

    /**
     * Used for rows that carry only a type, such as a placeholder with type 1; all text fields
     * stay null.
     */
    public PostItem(int type) {
        this.type = type;

    }

    public Boolean getNewer() {
        return newer;
    }

    public void setNewer(Boolean newer) {
        this.newer = newer;
    }

    public void setPostUrl(String PostUrl) {
        this.PostUrl = PostUrl;
    }

    public String getPostUrl() {
        return PostUrl;
    }

    public void setProfilePic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getProfilePic() {
        return profile_pic;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setVideoUrl(String video_url) {
        this.video_url = video_url;
    }

    public String getVideoUrl() { return video_url; }

    public void setDisplaySrc(String display_src) {
        this.display_src = display_src;
    }

    public String getDisplaySrc() {
        return display_src;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
