/*
 * Keeps a short history of played audios, newest first, as one string set in shared preferences,
 * and turns that history into a media session queue. remember loads the stored entries, drops any
 * with the new audio's media ID or URL, and trims a full list. It then puts the new entry at index
 * 0, renumbers the positions and writes the whole set back. loadRecent parses each string and
 * sorts by the stored position. toQueue and getItem both read through loadRecent, so a queue ID
 * from toQueue is the same list index that getItem looks up.
 */
package app.auto;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import app.audio.AudioRequest;

import app.context.ContextChecks;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class RecentAudioStore {

    public static final RecentAudioStore INSTANCE = new RecentAudioStore();

    private RecentAudioStore() {}

    public final void remember(final AudioRequest audioRequest,
                               final MediaItemModel mediaItemData,
                               final Context context
    ) {
        List recentAudios = loadRecent(context, false);

        // See if any entry in the previous audios contains an AudioRequest or MediaItemModel whose
        // URL or media ID is the same, those list items are the audio that is currently playing.
        for (int i = recentAudios.size() - 1; i >= 0; i--) {
            String mediaId = ((RecentAudioEntry) recentAudios.get(i)).getMediaItem().getMediaId();
            String audioId = ((RecentAudioEntry) recentAudios.get(i)).getRequest().getUrl();

            // A match on either key removes the entry, so the same URL under a new media ID is
            // still dropped. Walking from the end means removing index i leaves the lower,
            // unvisited indices unchanged.
            if (Objects.equals(mediaId, mediaItemData.getMediaId()) || Objects.equals(audioId, audioRequest.getUrl())) {
                recentAudios.remove(i);
            }
        }

        // We limit the number of recently played audio items that we keep track of so we can queue.
        // At capacity, drop the last item, in order to make room for the new audio at the head.
        if (recentAudios.size() == 10) {
            // The last index holds the highest position because loadRecent sorted the list
            // ascending.
            recentAudios.remove(CollectionsKt.getLastIndex(recentAudios));
        }

        RecentAudioEntry entry = new RecentAudioEntry();
        entry.setRequest(audioRequest);
        entry.setMediaItem(mediaItemData);

        // Inserting at 0 shifts the older entries back, and the loop rewrites positions as 0..n-1
        // to match list order: a three-entry list ends up as 0 for the new audio, then 1 and 2.
        recentAudios.add(0, entry);
        for (int i = 0; i < recentAudios.size(); i++) {
            ((RecentAudioEntry) recentAudios.get(i)).setPosition(i);
        }

        // Write up to 10 of the most recently played audios to shared preferences,
        // identified by relatively simple strings of audio request properties.
        Set recentAudioStrings = new LinkedHashSet();
        for (RecentAudioEntry recentAudioEntry : (List<RecentAudioEntry>) recentAudios) {
            // Each string embeds its position, so two entries with otherwise identical fields
            // still stay separate elements of the set.
            recentAudioStrings.add(toStorageString(recentAudioEntry.getRequest(), recentAudioEntry.getMediaItem(), recentAudioEntry.getPosition()));
        }
        ContextChecks.prefs.putStringSet(recentAudioStrings, context);
    }

    public final List<MediaSessionCompat.QueueItem> toQueue(final Context context
    ) {
        // Loads with bundleiseDuration true, so buildSubtitle runs on each media item before its
        // subtitle is copied into the description.
        List recentAudios = loadRecent(context, true);

        List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
        for (int i = 0; i < recentAudios.size(); i++) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(((RecentAudioEntry) recentAudios.get(i)).getMediaItem().getMediaId());
            builder.setTitle(((RecentAudioEntry) recentAudios.get(i)).getMediaItem().getTitle());
            builder.setSubtitle(((RecentAudioEntry) recentAudios.get(i)).getMediaItem().getSubtitle());
            builder.setIconUri(((RecentAudioEntry) recentAudios.get(i)).getMediaItem().getIconUri());
            // Queue IDs are the list indices 0..n-1, which is the index getItem later uses.
            queueItems.add(new MediaSessionCompat.QueueItem(builder.build(), i));
        }
        return queueItems;
    }


    /**
     * Returns null for a queue ID outside 0..size-1, for example -1, or 10 when ten entries exist.
     * The long is cast to int only after that range check.
     */
    public final Pair<AudioRequest, MediaItemModel> getItem(final long queueId,
                             final Context context
    ) {
        List recentAudios = loadRecent(context, false);
        return queueId > -1 && queueId < recentAudios.size()
                ? new Pair<>(((RecentAudioEntry) recentAudios.get((int) queueId)).getRequest(), ((RecentAudioEntry) recentAudios.get((int) queueId)).getMediaItem())
                : null;
    }

    /**
     * Joins six request fields, six media item fields and the position with the -XxsxX- separator,
     * in the fixed order that parseEntry reads back by index 0..12. Null values become the text
     * "null" through string concatenation, and parseEntry turns that text back into null only for
     * the icon URI.
     */
    private String toStorageString(final AudioRequest audioRequest,
                                   final MediaItemModel mediaItemData,
                                   final long queuePosition
    ) {
        String storageString = audioRequest.getId() + "-XxsxX-"
                + audioRequest.getSource() + "-XxsxX-"
                + audioRequest.getPath() + "-XxsxX-"
                + audioRequest.getUrl() + "-XxsxX-"
                + audioRequest.getLanguage() + "-XxsxX-"
                + audioRequest.getSection() + "-XxsxX-"
                + mediaItemData.getMediaId() + "-XxsxX-"
                + mediaItemData.getTitle() + "-XxsxX-"
                + mediaItemData.getGenre() + "-XxsxX-"
                + mediaItemData.getCount() + "-XxsxX-"
                + mediaItemData.getDuration() + "-XxsxX-"
                + mediaItemData.getIconUri() + "-XxsxX-"
                + queuePosition;
        return storageString;
    }

    /**
     * A missing set yields an empty list. Strings that fail to parse are skipped, and the rest are
     * ordered by their stored position, not by the set's iteration order.
     */
    private List loadRecent(final Context context, final boolean bundleiseDuration) {
        Set recentAudioStrings = ContextChecks.prefs.getStringSet(context);
        if (recentAudioStrings == null) {
            recentAudioStrings = new LinkedHashSet();
        }
        List recentAudios = new ArrayList();
        for (String recentAudioString : (Set<String>) recentAudioStrings) {
            RecentAudioEntry recentAudioEntry = parseEntry(recentAudioString, bundleiseDuration);
            if (recentAudioEntry != null) {
                recentAudios.add(recentAudioEntry);
            }
        }
        if (recentAudios.size() > 1) {
            CollectionsKt.sortWith(recentAudios, new RecentAudioComparator());
        }
        return recentAudios;
    }

    /**
     * Returns null for empty input or for any exception, such as fewer than 13 parts or a
     * non-numeric count, duration or position, so one bad string drops only its own entry.
     */
    private RecentAudioEntry parseEntry(final String recentAudioString,
                                        final boolean bundleiseDuration
    ) {
        if (app.util2.StringUtils.isNullOrEmpty(recentAudioString)) {
            return null;
        }

        List split = StringsKt.split(recentAudioString, new String[]{"-XxsxX-"}, false, 0);
        try {
            AudioRequest audioRequest = new AudioRequest();
            audioRequest.setId((String) split.get(0));
            audioRequest.setSource((String) split.get(1));
            audioRequest.setPath((String) split.get(2));
            audioRequest.setUrl((String) split.get(3));
            audioRequest.setLanguage((String) split.get(4));
            // Boolean.parseBoolean never throws, so any text other than "true" in any letter case
            // becomes false.
            audioRequest.setSection(Boolean.parseBoolean((String) split.get(5)));

            MediaItemModel mediaItemData = new MediaItemModel((String) split.get(6), (String) split.get(7), null, null, 0);
            mediaItemData.setGenre((String) split.get(8));
            mediaItemData.setCount(Integer.parseInt((String) split.get(9)));
            mediaItemData.setDuration(Long.parseLong((String) split.get(10)));
            // buildSubtitle runs after genre, count and duration have been set, and before the
            // icon URI is restored.
            if (bundleiseDuration) {
                mediaItemData.buildSubtitle();
            }
            // The literal "null" that toStorageString writes for a missing icon maps back to null
            // instead of becoming Uri.parse("null").
            mediaItemData.setIconUri("null".equals(split.get(11)) ? null : Uri.parse((String) split.get(11)));
            long queuePosition = Long.parseLong((String) split.get(12));

            RecentAudioEntry recentAudioEntry = new RecentAudioEntry();
            recentAudioEntry.setRequest(audioRequest);
            recentAudioEntry.setMediaItem(mediaItemData);
            recentAudioEntry.setPosition(queuePosition);

            return recentAudioEntry;

        } catch (Exception e) {
            Log.e("logging_audio_auto", "Error parsing a recently played audio from shared preferences: " + e);
            return null;
        }
    }

    /**
     * Mutable holder for a request, its media item and its 0-based position in the recent list,
     * where 0 is the entry remembered most recently.
     */
    static final class RecentAudioEntry {
        private AudioRequest request;
        private MediaItemModel mediaItem;

        private long position;

        public final AudioRequest getRequest() {
            return this.request;
        }

        public final void setRequest(final AudioRequest audioRequest) {
            this.request = audioRequest;
        }

        public final MediaItemModel getMediaItem() {
            return this.mediaItem;
        }

        public final void setMediaItem(final MediaItemModel mediaItem) {
            this.mediaItem = mediaItem;
        }

        public final long getPosition() {
            return this.position;
        }

        public final void setPosition(final long queuePosition) {
            this.position = queuePosition;
        }
    }

}
