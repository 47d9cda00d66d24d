/*
 * Caches widget feed items in PushPreferences as one JSON string per slot, with separate lists for
 * large and small widgets and at most 50 slots each. Loading reads slots from 0 until the first
 * empty one, skips entries that fail to parse or don't match the source filter, and truncates to
 * the requested count. The merge methods load up to 50 cached items, combine them with fresh ones,
 * save the result and return it.
 */
package app.widget;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.session.PushPreferences;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.Intrinsics;

public final class FeedItemsCache {
    public static final FeedItemsCache instance = new FeedItemsCache();

    private FeedItemsCache() {
    }

    public static List loadLargeItems(int maxItems, String[] sources) {
        return instance.loadItems(maxItems, sources, WidgetSize.LARGE);
    }

    public static List loadSmallItems(int maxItems, String[] sources) {
        return instance.loadItems(maxItems, sources, WidgetSize.SMALL);
    }

    public static void saveLargeItems(List<FeedItem> feedItems) {
        Intrinsics.checkNotNullParameter(feedItems, "items");
        instance.saveItems(feedItems, WidgetSize.LARGE);
    }

    public static void saveSmallItems(List<FeedItem> feedItems) {
        Intrinsics.checkNotNullParameter(feedItems, "items");
        instance.saveItems(feedItems, WidgetSize.SMALL);
    }

    public static List mergeLargeItems(List items, int limit, String[] sources) {
        Intrinsics.checkNotNullParameter(items, "items");
        // The cache is read with the same source filter, so only matching cached items can join
        // the merged list.
        List cachedItems = loadLargeItems(50, sources);
        List mergedItems = FeedItemsCache.instance.mergeItems(items, cachedItems, limit);
        saveLargeItems(mergedItems);
        return mergedItems;
    }

    public static List mergeSmallItems(List items, int limit, String[] sources) {
        Intrinsics.checkNotNullParameter(items, "items");
        List cachedItems = loadSmallItems(50, sources);
        List mergedItems = instance.mergeItems(items, cachedItems, limit);
        saveSmallItems(mergedItems);
        return mergedItems;
    }

    private List loadItems(int maxItems, String[] sources, WidgetSize subscriptionType) {
        List feedItems = (List) (new ArrayList());

        // A null slot ends the scan, so a gap hides every later slot; any other exception also
        // stops it and keeps what was read so far.
        for (int i = 0; i < 50; ++i) {
            try {
                Gson gson = new Gson();
                String serializedItem = subscriptionType == WidgetSize.SMALL ? PushPreferences.getSmallWidgetFeedItem(i) : PushPreferences.getLargeWidgetFeedItem(i);
                if (serializedItem != null) {
                    FeedItem item = null;

                    try {
                        item = gson.fromJson(serializedItem, FeedItem.class);
                    } catch (JsonSyntaxException ex) {
                        Log.e(FeedItemsCache.class.getSimpleName(), "Error de-serializing FeedItem");
                    }

                    if (item != null) {
                        FeedItemsCache cache = instance;
                        if (cache.matchesSources(sources, item)) {
                            feedItems.add(item);
                        }
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                Log.e(FeedItemsCache.class.getSimpleName(), "Error getting items from preferences: " + e.getMessage());
                break;
            }
        }

        // A view of the first maxItems items: 30 matches with maxItems 10 gives the first 10. A
        // negative maxItems makes subList throw.
        List<?> returnList = feedItems.subList(0, kotlin.ranges.RangesKt.coerceAtMost(feedItems.size(), maxItems));
        return returnList;
    }

    private void saveItems(List<FeedItem> feedItems, WidgetSize subscriptionType) {
        // Only the first 50 items are written, and an empty list writes an empty list.
        int listSize = kotlin.ranges.RangesKt.coerceAtMost(50, feedItems.size());
        int lastIndex = listSize - 1;

        try {
            List<String> serializedItems = new ArrayList<String>();
            if (0 <= lastIndex) {
                int i = 0;

                while (true) {
                    Gson gson = new Gson();
                    String gsonString = gson.toJson(feedItems.get(i));
                    Intrinsics.checkNotNull(gsonString);
                    serializedItems.add(gsonString);
                    if (i == lastIndex) {
                        break;
                    }
                    ++i;
                }
            }

            if(subscriptionType == WidgetSize.SMALL) {
                PushPreferences.setSmallWidgetFeedItems(serializedItems);
            } else {
                PushPreferences.setLargeWidgetFeedItems(serializedItems);
            }
        } catch (Exception ex) {
            Log.e(FeedItemsCache.class.getSimpleName(), "Error saving items to preferences: " + ex.getMessage());
        }

    }

    /**
     * Fresh items are all kept, in front, even beyond maxItems; cached items not already present
     * by itemId fill the remaining room. With 8 fresh items, maxItems 10 and cached A, a duplicate
     * B, then C, only A and C are added.
     */
    private List<FeedItem> mergeItems(List<FeedItem> currentItems, List<FeedItem> cachedItems, int maxItems) {
        List<FeedItem> mergedItems = new ArrayList<FeedItem>(currentItems);
        int size = cachedItems.size();

        boolean breakWhileLoop = false;
        for (int i = 0; i < size && !breakWhileLoop && mergedItems.size() < maxItems; ++i) {
            FeedItem cachedItem = cachedItems.get(i);
            if (!mergedItems.contains(cachedItem)) {
                mergedItems.add(cachedItem);
            }
            if (mergedItems.size() == maxItems) {
                breakWhileLoop = true;
            }
        }

        // Sorting uses compareTo, so the result is newest first with undated items last, whatever
        // the input order.
        kotlin.collections.CollectionsKt.sort(mergedItems);

        return mergedItems;
    }

    /**
     * Null sources accept every item. Otherwise the item's media type, where the controllers store
     * the feed title, must equal one of the sources, so an empty array rejects every item.
     */
    private boolean matchesSources(String[] sources, FeedItem feedItem) {
        if (sources != null) {
            Iterator iterator = ArrayIteratorKt.iterator(sources);

            do {
                // Running out of sources means no match; the loop exits, and true is returned, at
                // the first source equal to the media type.
                if (!iterator.hasNext()) {
                    return false;
                }
            } while (!Intrinsics.areEqual((String) iterator.next(), feedItem.getMediaType()));

        }
        return true;
    }
}
