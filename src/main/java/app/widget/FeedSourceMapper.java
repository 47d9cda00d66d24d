/*
 * Translates saved feed source names into their positions in the feed category key array, and
 * joins kept names back into a saved string. resolveSources keeps known names with their index and
 * flags the selection as changed when a name is unknown or when it must fall back to the first
 * key; joinSources rebuilds the saved value from the kept names.
 */
package app.widget;

import android.content.Context;

import de.tordevo.android.app.spon.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.Intrinsics;

public final class FeedSourceMapper {
    public static final FeedSourceMapper instance = new FeedSourceMapper();

    private FeedSourceMapper() {
    }

    /**
     * Linear search returning the first matching position, or -1; finds always equals i.
     */
    private final int indexOfSource(String[] sources, String source) {
        int finds = 0;
        int len = sources.length;
        int i = 0;
        while(i < len) {
            if(Intrinsics.areEqual(sources[i], source)) {
                return finds;
            }
            i++;
            finds++;
        }
        return -1;
    }

    /**
     * Keys ["a","b","c"] with sources ["c","x"] give sources ["2"], items ["c"] and changed true;
     * null sources or only unknown names give ["0"] and the first key. Duplicates are kept twice,
     * and the key array must be non-empty.
     */
    public final FeedSourceSelection resolveSources(String[] sources, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        FeedSourceSelection sourceSelection = new FeedSourceSelection();
        LinkedList<String> sourceIds = new LinkedList<String>();
        List<String> sourceNames = new LinkedList<String>();
        String[] sourceList = context.getResources().getStringArray(R.array.preference_feed_categories_keys);
        Intrinsics.checkNotNullExpressionValue(sourceList, "getStringArray(...)");

        if(sources != null) {
            Iterator iterator = ArrayIteratorKt.iterator(sources);
            while(iterator.hasNext()) {
                String source = (String)iterator.next();
                int index = instance.indexOfSource(sourceList, source);
                if(index > -1) {
                    sourceIds.add(String.valueOf(index));
                    Intrinsics.checkNotNull(source);
                    sourceNames.add(source);
                } else {
                    sourceSelection.setSourcesChanged(true);
                }
            }
        }

        if(sourceIds.size() == 0) {
            sourceIds.add("0");
            String source = sourceList[0];
            Intrinsics.checkNotNullExpressionValue(source, "get(...)");
            sourceNames.add(source);
            sourceSelection.setSourcesChanged(true);
        }

        sourceSelection.setSources((String[])sourceIds.toArray(new String[0]));
        sourceSelection.setItems(sourceNames);
        return sourceSelection;
    }

    /**
     * The separator goes only between entries, so ["a","b"] gives "a", the separator, then "b";
     * null or an empty list gives "".
     */
    public final String joinSources(List sources) {
        StringBuilder text = new StringBuilder();
        if(sources != null) {
            int i = 0;
            for(int len = ((Collection)sources).size(); i < len; ++i) {
                text.append((String)sources.get(i));
                if(i < sources.size() - 1) {
                    text.append("OV=I=XseparatorX=I=VO");
                }
            }
        }

        String result = text.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }
}
