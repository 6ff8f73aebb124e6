/*
 * Gson maps each JSON key named in @SerializedName onto a private field. The setters for text,
 * user, like count and liked flag let a caller change a parsed comment in place, while pk and
 * createdAt stay as parsed.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one comment on a post. createdAt is in seconds.
 */
public class Comment {
    @SerializedName("pk")
    @Expose
    private String pk;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("user")
    @Expose
    private UserProfile user;
    @SerializedName("created_at")
    @Expose
    private long createdAt;
    @SerializedName("comment_like_count")
    @Expose
    private int commentLikeCount;
    @SerializedName("has_liked_comment")
    @Expose
    private boolean hasLikedComment;

    /**
     * The empty constructor leaves every field at its default: null strings and user, zero time
     * and count, and a false liked flag.
     */
    public Comment() {
    }

    public String getPk() {
        return pk;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    /**
     * Returns the raw created_at value; multiply it by 1000 to get a millisecond timestamp.
     */
    public long getCreatedAtSeconds() {
        return createdAt;
    }

    public int getCommentLikeCount() {
        return commentLikeCount;
    }

    public void setCommentLikeCount(int commentLikeCount) {
        this.commentLikeCount = commentLikeCount;
    }

    public boolean isHasLikedComment() {
        return hasLikedComment;
    }

    public void setHasLikedComment(boolean hasLikedComment) {
        this.hasLikedComment = hasLikedComment;
    }
}
