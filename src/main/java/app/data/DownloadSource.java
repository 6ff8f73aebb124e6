package app.data;

public class DownloadSource {
    public String name;
    public String videoUrl;
    public String link;
    public String imageUrl;
    public boolean isVideo;
    private int progress = 0;

    public DownloadSource(String name, String url, boolean isVideo, String imageUrl) {
        this.name = name;
        this.isVideo = isVideo;
        this.link = url;
        this.imageUrl = imageUrl;
    }
    public int getProgress() {
        return progress;
    }
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
