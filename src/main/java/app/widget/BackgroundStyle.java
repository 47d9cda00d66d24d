/*
 * Maps a stored background preference value to one of four widget background styles by comparing
 * it with a string-array resource. fromName delegates to the shared parser, which reads the array
 * from the application's resources on every call.
 */
package app.widget;

import de.tordevo.android.app.spon.R;
import de.tordevo.android.app.spon.application.MainApplication;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum BackgroundStyle {
    CLASSIC,
    MILKGLASS,
    TRANSPARENT,
    SHADED;

    private static final EnumEntries<BackgroundStyle> ALL_STYLES = EnumEntriesKt.enumEntries(values());
    public static final BackgroundStyleParser parser = new BackgroundStyleParser(null);


    public static BackgroundStyle fromName(String name) {
        return parser.parse(name);
    }

    public static final class BackgroundStyleParser {
        public BackgroundStyleParser(DefaultConstructorMarker marker) {
            this();
        }

        private BackgroundStyleParser() {
        }

        /**
         * Positions 1, 2 and 3 of the array map to MILKGLASS, TRANSPARENT and SHADED; the value at
         * position 0, null or any unknown text yields CLASSIC. With fewer than four entries the
         * lookup throws for values not matched earlier.
         */
        public BackgroundStyle parse(String name) {
            String[] backgroundNames = MainApplication.Companion.getInstance().getResources().getStringArray(R.array.preference_back_values);

            if(Intrinsics.areEqual(backgroundNames[1], name)) {
                return MILKGLASS;
            }
            if(Intrinsics.areEqual(backgroundNames[2], name)) {
                return TRANSPARENT;
            }
            if(Intrinsics.areEqual(backgroundNames[3], name)) {
                return SHADED;
            }
            return BackgroundStyle.CLASSIC;
        }
    }
}
