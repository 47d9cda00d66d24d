/*
 * PageContext's three-way toolbar scroll setting: leave the default, force scrolling, or forbid
 * it.
 */
package app.webview;

public enum ScrollOverrideBehavior {
    NO_BEHAVIOR_OVERRIDE,
    ENFORCE_SCROLL,
    ENFORCE_NO_SCROLL;

    private static final kotlin.enums.EnumEntries $entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
