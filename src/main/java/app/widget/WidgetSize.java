/*
 * Defines the two widget sizes and keeps a Kotlin entries list over them.
 */
package app.widget;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WidgetSize {
    SMALL,
    LARGE;

    private static final EnumEntries<WidgetSize> entries = EnumEntriesKt.enumEntries(values());
}
