/*
 * Gson model of a tag search reply. results starts as an empty list, so it stays non-null when the
 * results key is absent.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HashtagSearchResponse {
    @SerializedName("results")
    @Expose
    private List<HashtagResult> results = new ArrayList<>();

    public List<HashtagResult> getResults() {
        return results;
    }

}
