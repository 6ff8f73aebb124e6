package com.IxbeNex;

public class DownloadOption {

    private String title,subtitle,url;
    private boolean checked;
    private String extra;

    /**
     * Argument order is title, url, subtitle, so url comes before subtitle, unlike the field
     * order. Only checked can change after construction.
     */
    public DownloadOption(String title,String url,String subTitle,boolean isChecked,String extra)
    {
        this.checked = isChecked;
        this.title = title;
        this.url = url;
        this.subtitle = subTitle;
        this.extra = extra;
    }

    public String getTitle() {
        return title;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getUrl() {
        return url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isChecked() {
        return checked;
    }
    public String getExtra() {
        return extra;
    }
}
