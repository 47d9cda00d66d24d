/*
 * Maps one specific menu item ID or either of two issue types to the tag "bottom_print"; any other
 * input gives null.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public final class BottomPrintMapper {

    public static final BottomPrintMapper INSTANCE = new BottomPrintMapper();

    private BottomPrintMapper() {
    }

    public final String fromMenuItemId(int menuItemId) {
        if (menuItemId == 2131296381) {
            return "bottom_print";
        }
        return null;
    }

    public final String fromIssueType(String issueType) {
        if (Intrinsics.areEqual("mmo_mm_issue", issueType) || Intrinsics.areEqual("mmo_hbm_issue", issueType)) {
            return "bottom_print";
        }
        return null;
    }
}
