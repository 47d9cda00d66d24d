package app.util;

import y6.n_2;

import q6.m_2;

public final class SectionUrls {
    public static final SectionUrls INSTANCE = new SectionUrls();

    private SectionUrls() {
    }

    public static final String audioUrl(String homeUrl) {
        m_2.e(homeUrl, "homeUrl");
        return homeUrl + "audio/";
    }

    public static final String rootUrl(String homeUrl) {
        m_2.e(homeUrl, "homeUrl");
        return homeUrl + "";
    }

    public static final String magazineUrl(String homeUrl) {
        m_2.e(homeUrl, "homeUrl");
        return homeUrl + "magazine";
    }

    public static final String sectionsMenuUrl(String homeUrl) {
        m_2.e(homeUrl, "homeUrl");
        return homeUrl + "assets/app/sections-menu.html";
    }

    public static final boolean isSectionUrl(String homeUrl, String url) {
        m_2.e(homeUrl, "homeUrl");
        return m_2.a(audioUrl(homeUrl), url) || ((url != null && n_2.H(url, magazineUrl(homeUrl), false, 2, null)) || m_2.a(rootUrl(homeUrl), url) || m_2.a(sectionsMenuUrl(homeUrl), url));
    }
}
