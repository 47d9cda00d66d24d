/*
 * Page categories; the private ENTRIES holds all eight constants in declaration order.
 */
package app.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PageType {
    CENTER,
    LANDING,
    ACCOUNT,
    CHANNEL,
    ISSUE_ARTICLE,
    ARTICLE,
    ONBOARDING,
    MISCELLANEOUS;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
