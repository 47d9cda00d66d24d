package app.util;

import app.util2.GeneralUrlUtils;
import app.util2.StringUtils;

import de.tordevo.android.app.spon.application.MainApplication;

import kotlin.jvm.internal.Intrinsics;

public final class UrlAppTagger {
    public static final UrlAppTagger INSTANCE = new UrlAppTagger();

    private UrlAppTagger() {
    }

    // Adds a random "d" query parameter identifying the app, if enabled
    public final String addAppParam(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // about:blank, and every URL while the cache buster is off, is returned unchanged with
        // no "d" parameter.
        if (Intrinsics.areEqual(url, "about:blank") ||
                !MainApplication.Companion.getInstance().isCacheBusterEnabled()) {
            return url;
        }
        // Replace any existing "d" parameter
        return GeneralUrlUtils.appendParams(
                GeneralUrlUtils.INSTANCE.removeParam(url, "d"),
                new String[]{"d=android-app-" + StringUtils.INSTANCE.randomString(8)});
    }
}
