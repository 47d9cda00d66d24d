package app.push;

/**
 * One received push message as the notifier shows it. Java, so that the notifier's Kotlin reads
 * the fields the service may have left null as platform values.
 */
public final class PushNotification {
    private String title;
    private String text;
    private String url;
    private String imageUrl;
    private String iconUrl;
    private String category;
    private boolean silent;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
}
