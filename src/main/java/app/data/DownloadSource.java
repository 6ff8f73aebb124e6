/*
 * Holds the URLs and file name for one downloadable item, plus a progress value that starts at 0.
 * The constructor sets every field except videoUrl, which stays null until assigned.
 */
package app.data;

public class DownloadSource {
    public String imageUrl;
    public String videoUrl;
    public String thumbnailUrl;
    public String fileName;
    public boolean isVideo;
    private int progress = 0;

    public DownloadSource(String imageUrl, String thumbnailUrl, boolean isVideo, String fileName) {
        this.imageUrl = imageUrl;
        this.isVideo = isVideo;
        this.thumbnailUrl = thumbnailUrl;
        this.fileName = fileName;
    }
    public int getProgress() {
        return progress;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
