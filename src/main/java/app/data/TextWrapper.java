/*
 * Gson model reading a single "text" string from JSON and exposing it through getText.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextWrapper {
    @SerializedName("text")
    @Expose
    private String text;

    public String getText() {
        return text;
    }
}
