/*
 * Gson fills the three fields from the comments, next_max_id and has_more_comments keys; there are
 * no setters.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a post's comments. nextMaxId is the cursor of the next page.
 */
public class CommentsResponse {
    /**
     * Unlike the list fields of the other response models, comments has no initializer, so it is
     * null when the key is absent.
     */
    @SerializedName("comments")
    @Expose
    private List<Comment> comments;
    @SerializedName("next_max_id")
    @Expose
    private String nextMaxId;
    @SerializedName("has_more_comments")
    @Expose
    private boolean hasMoreComments;

    public List<Comment> getComments() {
        return comments;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }

    public boolean hasMoreComments() {
        return hasMoreComments;
    }
}
