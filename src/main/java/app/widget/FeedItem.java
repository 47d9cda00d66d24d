/*
 * Holds one feed entry for the widgets and derives its display text. The source label may carry a
 * "prefix: headline" pair that extractSource, getDisplayLabel and getHeadline split apart, and
 * setPublishedDate turns raw date text into a relative age label plus the date used for ordering.
 * Items sort newest first with undated items last, and equality rests on itemId alone, which the
 * merge in FeedItemsCache uses to drop duplicates.
 */
package app.widget;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util2.DateUtils;
import app.util2.StringUtils;

public class FeedItem implements Comparable<FeedItem> {
    /**
     * May hold "prefix: headline"; only the first colon splits it, so later colons stay in the
     * headline.
     */
    private String sourceLabel = null;
    private String categoryLabel = null;
    private String author = null;
    private String summary = null;
    private String itemId = null;
    private String guid = null;
    /**
     * Raw date text until setPublishedDate replaces it with a relative label; buildSubtitle reads
     * it.
     */
    private String displayDate = null;
    private String mediaType = null;
    /**
     * Compared with "video", "gallery" and "audio" by the type checks.
     */
    private String mediaKind;
    private String credit = null;
    private int rank = 0;
    /**
     * Set only when the date text parses; null dates sort after dated ones.
     */
    private Date publishDate = null;
    private String imageUrl = null;
    private String fallbackImageUrl = null;
    /**
     * Clock time of the parsed date, set only when every earlier step of setPublishedDate
     * succeeds.
     */
    private String timeLabel = null;
    private boolean locked;


    /**
     * "Politik: Wahl: Ergebnis" gives "Politik"; a label without a colon, or a null or empty one,
     * gives "".
     */
    private String extractSource() {
        if(!StringUtils.isNullOrEmpty(sourceLabel) && sourceLabel.contains(":")) {
            return sourceLabel.split(":", 2)[0].trim();
        }

        return "";
    }

    /**
     * Returns the first non-empty of the label prefix, author, category label and credit, or ""
     * when all are empty.
     */
    public String getDisplayLabel() {
        String subtitle;
        subtitle = extractSource();
        if(!StringUtils.isNullOrEmpty(subtitle)) {
            return subtitle;
        }
        subtitle = author;
        if(!StringUtils.isNullOrEmpty(subtitle)) {
            return subtitle;
        }
        subtitle = categoryLabel;
        if(!StringUtils.isNullOrEmpty(subtitle)) {
            return subtitle;
        }
        subtitle = credit;
        return !StringUtils.isNullOrEmpty(subtitle) ? subtitle : "";
    }

    /**
     * "Politik: Wahl: Ergebnis" gives "Wahl: Ergebnis"; "Politik:" gives "" because the split
     * limit keeps the trailing empty part; a label without a colon is returned whole.
     */
    public String getHeadline() {
        String headline = sourceLabel;
        if(!StringUtils.isNullOrEmpty(headline)) {
            if(headline.contains(":")) {
                return headline.split(":", 2)[1].trim();
            }
            return headline;
        }
        return "";
    }

    /**
     * Credit wins over media type: date "2 min ago" with credit "dpa" gives "2 min ago • dpa", and
     * without a date just "dpa".
     */
    public String buildSubtitle() {
        String subtitle = "";
        if(!StringUtils.isNullOrEmpty(getDisplayDate())) {
            subtitle += getDisplayDate();
        }
        if(!StringUtils.isNullOrEmpty(getCredit()) || !StringUtils.isNullOrEmpty(getMediaType())) {
            if(!StringUtils.isNullOrEmpty(subtitle)) {
                subtitle += " \u2022 ";
            }
            subtitle += (!StringUtils.isNullOrEmpty(getCredit())) ? getCredit() : getMediaType();
        }
        return subtitle;
    }

    /**
     * The fallback is used only when imageUrl is null; an empty imageUrl is returned as it is.
     */
    public String getBestImageUrl() {
        return (imageUrl != null) ? imageUrl : fallbackImageUrl;
    }

    public void setMediaKind(String mediaKind) {
        this.mediaKind = mediaKind;
    }

    public int compareByDate(FeedItem other) {
        // Exactly one date is null here, and that item goes after the other.
        if(publishDate == null ^ other.publishDate == null) {
            // different ones are null
            if(publishDate == null) {
                // put 'publishDate' at the end...
                return 1;
            }
            else {
                // put 'other' at the end...
                return -1;
            }
        }

        if(publishDate == null) {
            // both are null
            return 0;
        }

        // Negating the date comparison puts later dates first.
        return publishDate.compareTo(other.publishDate) * (-1);
    }

    @Override
    public int compareTo(FeedItem other) {
        return compareByDate(other);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The raw text is stored first so it survives when parsing throws; any exception is swallowed,
     * leaving publishDate and timeLabel as they were.
     */
    public void setPublishedDate(String displayDate) {
        this.displayDate = displayDate;
        try {
            Date dateTemp = new Date(displayDate);
            // Each age branch below overwrites this absolute format, so it remains only if loading
            // a label throws.
            this.displayDate = (new SimpleDateFormat("E, dd.MM.yyyy - HH:mm")).format(dateTemp);
            this.publishDate = dateTemp;
            long now = System.currentTimeMillis();
            long age = now - dateTemp.getTime();
            // Ages in milliseconds are compared against one minute, one hour, one day, 31 days
            // (2678400000) and 365 days (31536000000); a date in the future has a negative age and
            // takes the first branch.
            if(age < 60000L) {
                this.displayDate = MainApplication.getInstance().getString(R.string.load_time_seconds_ago);
            } else if(age < 3600000L) {
                // Division truncates, so an age of 150000 ms reads as 2 minutes.
                this.displayDate = MainApplication.getInstance().getString(R.string.load_time_minutes_ago, new Object[]{Long.toString(age / 60000L)});
            } else if(age < 86400000L) {
                this.displayDate = MainApplication.getInstance().getString(R.string.load_time_hours_ago, new Object[]{Long.toString(age / 3600000L)});
            } else if(age < 2678400000L) {
                long ageDays = DateUtils.daysBetween(dateTemp.getTime(), now);
                // Day, month and year counts of one or less take the singular string.
                if(ageDays > 1L) {
                    this.displayDate = MainApplication.getInstance().getString(R.string.load_time_days_ago, new Object[]{Long.toString(ageDays)});
                } else {
                    this.displayDate = MainApplication.getInstance().getString(R.string.load_time_day_ago, new Object[]{Long.toString(ageDays)});
                }
            } else if(age < 31536000000L) {
                int ageMonth = DateUtils.monthsBetween(dateTemp.getTime(), now);
                if(ageMonth > 1) {
                    this.displayDate = MainApplication.getInstance().getString(R.string.load_time_months_ago, new Object[]{Long.toString(ageMonth)});
                } else {
                    this.displayDate = MainApplication.getInstance().getString(R.string.load_time_month_ago, new Object[]{Long.toString(ageMonth)});
                }
            } else {
                long ageYear = DateUtils.yearsBetween(dateTemp.getTime(), now);
                if(ageYear > 1L) {
                    this.displayDate = MainApplication.getInstance().getString(R.string.load_time_years_ago, new Object[]{Long.toString(ageYear)});
                } else {
                    this.displayDate = MainApplication.getInstance().getString(R.string.load_time_year_ago, new Object[]{Long.toString(ageYear)});
                }
            }

            this.timeLabel = (new SimpleDateFormat("HH:mm")).format(dateTemp);
        } catch(Exception ignored) {
        }
    }

    public boolean isLocked() {
        return this.locked;
    }

    public boolean isVideo() {
        // True when the media type is "Video" or the kind is "video"; the two fields use different
        // casing.
        return "Video".equals(this.getMediaType()) || "video".equals(this.mediaKind);
    }

    public boolean isGallery() {
        return "gallery".equals(this.mediaKind);
    }

    public boolean isAudio() {
        return "audio".equals(this.mediaKind);
    }

    public String getDisplayDate() {
        return this.displayDate;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public String getCredit() {
        return this.credit;
    }

    public String getSummary() {
        return this.summary;
    }

    public int getRank() {
        return this.rank;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setFallbackImageUrl(String imageUrl) {
        this.fallbackImageUrl = imageUrl;
    }

    public void setSourceLabel(String sourceLabel) {
        this.sourceLabel = sourceLabel;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategoryLabel(String categoryLabel) {
        this.categoryLabel = categoryLabel;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String toString() {
        return this.rank + ": " + this.displayDate + " (" + this.mediaType + ") - " + this.sourceLabel + ": " + this.author + ", " + this.summary;
    }

    /**
     * Items with a null itemId are equal only to themselves; others match on itemId whatever their
     * other fields hold.
     */
    public boolean equals(Object other) {
        if(other == null) {
            return false;
        } else if(other == this) {
            return true;
        } else if(!(other instanceof FeedItem)) {
            return false;
        } else {
            FeedItem otherFeedItem = (FeedItem)other;
            if(this.itemId != null) {
                if(this.itemId.equals(otherFeedItem.getItemId())) {
                    return true;
                }
            }

            return false;
        }
    }

    public int hashCode() {
        // Equal items share an itemId, so that alone gives their hash. Items without one are
        // equal only to themselves.
        if(this.itemId != null) {
            return this.itemId.hashCode();
        }
        // Reached only without an itemId, so the itemId term is always 0 here; the other fields
        // can be changed by setters, which changes this hash.
        int hash = 42;
        hash = 29 * hash + (this.itemId == null ? 0 : this.itemId.hashCode());
        hash = 29 * hash + (this.publishDate == null ? 0 : this.publishDate.hashCode());
        hash = 29 * hash + (this.sourceLabel == null ? 0 : this.sourceLabel.hashCode());
        hash = 29 * hash + (this.categoryLabel == null ? 0 : this.categoryLabel.hashCode());
        hash = 29 * hash + (this.author == null ? 0 : this.author.hashCode());
        hash = 29 * hash + (this.summary == null ? 0 : this.summary.hashCode());
        hash = 29 * hash + (this.guid == null ? 0 : this.guid.hashCode());
        hash = 29 * hash + (this.mediaType == null ? 0 : this.mediaType.hashCode());
        hash = 29 * hash + (this.credit == null ? 0 : this.credit.hashCode());
        hash = 29 * hash + (this.mediaKind == null ? 0 : this.mediaKind.hashCode());
        hash = 29 * hash + Boolean.valueOf(this.locked).hashCode();
        hash += this.rank;
        return hash;
    }
}
