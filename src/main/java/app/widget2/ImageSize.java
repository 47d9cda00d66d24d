/*
 * Maps a configured image-size string to one of three sizes by comparing it against entries of an
 * app string-array resource, either through the companion's find method or the static parse
 * shortcut.
 */
package app.widget2;

import de.tordevo.android.app.spon.application.MainApplication;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum ImageSize {
    LARGE, SMALL, NONE;

    private static final EnumEntries<ImageSize> lookup = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ImageSize> getLookup() {
        return lookup;
    }

    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {}
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Compares value with entries 1 and 2 of the resource array. Entry 1 gives LARGE and entry
         * 2 gives NONE; anything else, including entry 0, falls through to SMALL, so an unknown
         * value never fails. The array must hold at least three entries.
         */
        public final ImageSize find(String value) {
            String[] stringArray = MainApplication.Companion.getAppContext().getResources().getStringArray(2130903041);
            Intrinsics.checkNotNullExpressionValue(stringArray, "getStringArray(...)");
            if (Intrinsics.areEqual(stringArray[1], value)) {
                return LARGE;
            }
            if (Intrinsics.areEqual(stringArray[2], value)) {
                return NONE;
            }
            return SMALL;
        }
    }

    public static final ImageSize parse(String value) {
        return companion.find(value);
    }
}
