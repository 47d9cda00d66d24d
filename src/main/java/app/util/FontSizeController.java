package app.util;

import android.webkit.WebView;

import java.util.List;

import app.session.PushPreferences;

import y6.n_2;

import q6.m_2;

public final class FontSizeController {
    public static final FontSizeController INSTANCE = new FontSizeController();

    private FontSizeController() {
    }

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

    private final String largerFontSize(String fontSize) {
        return switch (fontSize) {
            case "typo-xs" -> "typo-s";
            case "typo-s" -> "typo-m";
            case "typo-m" -> "typo-l";
            default -> "typo-xl";
        };
    }

    private final void applyFontSize(String fontSize, List webViews) {
        PushPreferences.setFontSize(fontSize);
        for (Object obj : webViews) {
            ((WebView) obj).loadUrl(n_2.D(
                    "javascript:window.navigator.webBridge.globalFontsize('%1s')", "", fontSize, false, 4, null));
        }
    }

    public final boolean decreaseFontSize(List webViews) {
        m_2.e(webViews, "webViews");
        String currentFontSize = getCurrentFontSize();
        String newFontSize = smallerFontSize(currentFontSize);
        if (m_2.a(currentFontSize, newFontSize))
            return false;
        applyFontSize(newFontSize, webViews);
        return true;
    }

    public final String getCurrentFontSize() {
        String fontSize = PushPreferences.getFontSize();
        return (fontSize == null || fontSize.length() == 0) ? "typo-m" : fontSize;
    }

    public final boolean increaseFontSize(List webViews) {
        m_2.e(webViews, "webViews");
        String currentFontSize = getCurrentFontSize();
        String newFontSize = largerFontSize(currentFontSize);
        if (m_2.a(currentFontSize, newFontSize))
            return false;
        applyFontSize(newFontSize, webViews);
        return true;
    }
}
