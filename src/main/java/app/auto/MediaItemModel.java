/*
 * Holds one media-browser entry: id, title, flags, description and artist are fixed at
 * construction, while genre, duration, count, icon, group title and browsable state are set
 * afterwards. buildSubtitle composes a subtitle from count, genre and duration, and toMediaItem
 * packs id, title, subtitle and icon into a MediaBrowserCompat.MediaItem carrying the stored
 * flags. Both read fields at call time, so setters should run before buildSubtitle, and
 * buildSubtitle or setSubtitle before toMediaItem.
 */
package app.auto;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import kotlin.jvm.internal.Intrinsics;
import app.util2.DateUtils;
import app.util2.StringUtils;

public final class MediaItemModel {
    private final String mediaId;
    private final String title;
    private final int flags;
    private final String description;
    private final String artist;

    /**
     * Starts empty rather than null, so buildSubtitle skips the genre part until a non-empty genre
     * is set.
     */
    private String genre = "";
    private long duration;
    private boolean browsable;
    private String groupTitle;
    private Uri iconUri;
    private String subtitle;
    private int count;

    public MediaItemModel(String mediaId, String title, String description, String artist, int flags) {
        // Kotlin's Intrinsics check throws on a null mediaId or title; description and artist may
        // be null.
        Intrinsics.checkNotNullParameter(mediaId, "mediaId");
        Intrinsics.checkNotNullParameter(title, "title");
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.flags = flags;
    }

    public final boolean getBrowsable() {
        return browsable;
    }

    public final String getGroupTitle() {
        return groupTitle;
    }

    public final long getDuration() {
        return duration;
    }

    public final String getGenre() {
        return genre;
    }

    public final Uri getIconUri() {
        return iconUri;
    }

    public final String getMediaId() {
        return mediaId;
    }

    public final String getArtist() {
        return artist;
    }

    public final int getCount() {
        return count;
    }

    public final String getDescription() {
        return description;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getTitle() {
        return title;
    }

    // Joins count, genre and duration (in whole minutes, at least 1) with bullet separators.
    public final void buildSubtitle() {
        String sub = "";

        if (count > 0) {
            // The count is handed to DateUtils for formatting rather than printed as a number.
            String timestamp = DateUtils.INSTANCE.formatRelativeTimestamp(count);
            sub += timestamp;
        }
        if (!StringUtils.isNullOrEmpty(genre)) {
            if (count > 0) sub += " • ";
            sub += genre;
        }
        if (duration > 0) {
            // A separator is added only when an earlier part was written, so the subtitle never
            // starts with a bullet.
            if (count > 0 || !StringUtils.isNullOrEmpty(genre)) sub += " • ";
            // Treats duration as seconds: 150 gives 2.5, which rounds to 3 Min.; 20 gives 0.33,
            // which rounds to 0 and is raised to 1 Min.
            long min = Math.max(1, Math.round((float) duration / 60f));
            sub += min + " Min.";
        }
        subtitle = sub;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final void setBrowsable(boolean browsable) {
        this.browsable = browsable;
    }

    public final void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public final void setGenre(String genre) {
        this.genre = genre;
    }

    public final void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setSubtitle(String s) {
        subtitle = s;
    }

    public final MediaBrowserCompat.MediaItem toMediaItem() {
        MediaDescriptionCompat.Builder descBuilder = new MediaDescriptionCompat.Builder();

        descBuilder.setMediaId(mediaId);
        descBuilder.setTitle(title);
        // Stays null if neither buildSubtitle nor setSubtitle has run.
        descBuilder.setSubtitle(subtitle);
        descBuilder.setIconUri(iconUri);

        // The extras bundle is built only when at least one hint applies; otherwise the
        // description has no extras.
        if (groupTitle != null || browsable) {
            Bundle extras = new Bundle();

            if (groupTitle != null)
                extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupTitle);
            if (browsable)
                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);

            descBuilder.setExtras(extras);
        }
        return new MediaBrowserCompat.MediaItem(descBuilder.build(), flags);
    }
}
