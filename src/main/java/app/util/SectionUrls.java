/*
 * Builds the section start URLs by appending fixed suffixes to a home URL with no separator, so
 * the home URL must end in "/". For example, a home of "h/" gives "h/audio/".
 */
package app.util;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class SectionUrls {
    public static final SectionUrls INSTANCE = new SectionUrls();

    private SectionUrls() {
    }

    public static final String audioUrl(String homeUrl) {
        Intrinsics.checkNotNullParameter(homeUrl, "homeUrl");
        return homeUrl + "audio/";
    }

    public static final String rootUrl(String homeUrl) {
        Intrinsics.checkNotNullParameter(homeUrl, "homeUrl");
        // Appending the empty string yields the home URL itself.
        return homeUrl + "";
    }

    public static final String magazineUrl(String homeUrl) {
        Intrinsics.checkNotNullParameter(homeUrl, "homeUrl");
        return homeUrl + "magazine";
    }

    public static final String sectionsMenuUrl(String homeUrl) {
        Intrinsics.checkNotNullParameter(homeUrl, "homeUrl");
        return homeUrl + "assets/app/sections-menu.html";
    }

    public static final boolean isSectionUrl(String homeUrl, String url) {
        Intrinsics.checkNotNullParameter(homeUrl, "homeUrl");
        // The magazine URL matches by prefix, and the other three match exactly and
        // case-sensitively. A null url matches none.
        return Intrinsics.areEqual(audioUrl(homeUrl), url) || ((url != null && StringsKt.startsWith(url, magazineUrl(homeUrl), false)) || Intrinsics.areEqual(rootUrl(homeUrl), url) || Intrinsics.areEqual(sectionsMenuUrl(homeUrl), url));
    }
}
