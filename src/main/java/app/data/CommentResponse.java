/*
 * Gson model for a comment reply: the posted comment, a status string and the JSON
 * "feedback_message" text, each read through a getter and null when absent from the JSON.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentResponse {
    @SerializedName("comment")
    @Expose
    private Comment comment;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("feedback_message")
    @Expose
    private String feedbackMessage;

    public String getStatus() {
        return status;
    }

    public Comment getComment() {
        return comment;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }
}
