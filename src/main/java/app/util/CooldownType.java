/*
 * Keys for CooldownTracker; each constant has its own separate one-second window.
 */
package app.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CooldownType {
    AUDIO,
    DOWNLOAD_PUBLICATION,
    IN_APP_PURCHASE,
    OPEN_OR_NAVIGATE_TO_UI,
    PERIODIC_PUSH_API_SCHEDULING,
    SHOW_DIALOG;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
