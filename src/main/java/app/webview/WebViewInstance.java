/*
 * Names the app's six web view slots: five top-level ones numbered 1 to 5, and one lower-level one
 * numbered -1. Each carries a state name, and getEntries returns the constants in declaration
 * order.
 */
package app.webview;

public enum WebViewInstance {
    TOP_LEVEL_WEB_VIEW_01("topWebView01State", true, 1),
    TOP_LEVEL_WEB_VIEW_02("topWebView02State", true, 2),
    TOP_LEVEL_WEB_VIEW_03("topWebView03State", true, 3),
    TOP_LEVEL_WEB_VIEW_04("topWebView04State", true, 4),
    TOP_LEVEL_WEB_VIEW_05("topWebView05State", true, 5),
    /**
     * The lower-level slot is the only one with topLevel false.
     */
    LOWER_LEVEL_WEB_VIEW("lowerWebViewState", false, -1);

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    private final boolean topLevel;

    private final String stateName;
    private final int number;

    WebViewInstance(String stateName, boolean topLevel, int number) {
        this.stateName = stateName;
        this.topLevel = topLevel;
        this.number = number;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return entries;
    }

    public final String getStateName() {
        return this.stateName;
    }

    public final int getNumber() {
        return this.number;
    }

    public final boolean isTopLevel() {
        return this.topLevel;
    }
}
