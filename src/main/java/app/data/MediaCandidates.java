/*
 * Gson target holding the list found under the candidates key; the getter returns null when that
 * key is missing.
 */
package app.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaCandidates {
    @Expose
    @SerializedName("candidates")
    private List<UrlWrapper> candidates;

    public List<UrlWrapper> getCandidates() {
        return candidates;
    }
}
