/*
 * Moves a stored font-size class one step along the scale typo-xs, typo-s, typo-m, typo-l,
 * typo-xl. It saves the new class in PushPreferences and pushes it to each given WebView through a
 * JavaScript bridge call. Both public step methods return false and change nothing at the end of
 * the scale.
 */
package app.util;

import android.webkit.WebView;

import java.util.List;

import app.session.PushPreferences;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class FontSizeController {
    public static final FontSizeController INSTANCE = new FontSizeController();

    private FontSizeController() {
    }

    /**
     * Any unrecognised value, and typo-xs itself, maps to typo-xs.
     */
    private final String smallerFontSize(String fontSize) {
        switch (fontSize) {
            case "typo-xl":
                return "typo-l";
            case "typo-l":
                return "typo-m";
            case "typo-m":
                return "typo-s";
            default:
                return "typo-xs";
        }
    }

    /**
     * Any unrecognised value, and typo-xl itself, maps to typo-xl.
     */
    private final String largerFontSize(String fontSize) {
        return switch (fontSize) {
            case "typo-xs" -> "typo-s";
            case "typo-s" -> "typo-m";
            case "typo-m" -> "typo-l";
            default -> "typo-xl";
        };
    }

    private final void applyFontSize(String fontSize, List webViews) {
        // The preference is saved before the views are told, and the list elements must be
        // WebViews. For example, typo-l loads a call ending in globalFontsize('typo-l').
        PushPreferences.setFontSize(fontSize);
        for (Object obj : webViews) {
            ((WebView) obj).loadUrl(
                    "javascript:window.navigator.webBridge.globalFontsize('%1s')".replace("%1s", fontSize));
        }
    }

    public final boolean decreaseFontSize(List webViews) {
        Intrinsics.checkNotNullParameter(webViews, "webViews");
        String currentFontSize = getCurrentFontSize();
        String newFontSize = smallerFontSize(currentFontSize);
        // Equal old and new values mean the end of the scale has been reached. For example,
        // typo-xs stays typo-xs, so nothing is saved or sent.
        if (Intrinsics.areEqual(currentFontSize, newFontSize))
            return false;
        applyFontSize(newFontSize, webViews);
        return true;
    }

    public final String getCurrentFontSize() {
        String fontSize = PushPreferences.getFontSize();
        // null or empty stored values count as typo-m.
        return (fontSize == null || fontSize.length() == 0) ? "typo-m" : fontSize;
    }

    public final boolean increaseFontSize(List webViews) {
        Intrinsics.checkNotNullParameter(webViews, "webViews");
        String currentFontSize = getCurrentFontSize();
        String newFontSize = largerFontSize(currentFontSize);
        if (Intrinsics.areEqual(currentFontSize, newFontSize))
            return false;
        applyFontSize(newFontSize, webViews);
        return true;
    }
}
