/*
 * Builds the app's URLs from a home URL and a customer-management base URL taken from
 * configuration, each of which a developer URL can replace, and sorts URLs into page types.
 * classifyUrl is the main path: it strips the query or fragment, then runs the home, section,
 * account, issue article, article, onboarding and channel tests in a fixed order, ending in
 * MISCELLANEOUS. getContentUrlOrDefault relies on that result to replace unusable URLs with a
 * fallback or the home page. Builders append a configured relative path to the home or base URL,
 * and the split helper provides the part lists used for parsing.
 */
package app.util;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import de.tordevo.android.app.spon.application.MainApplication;

import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

import r5.ContentUrlExposer;

import v4.LoginDomain;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * All state lives in the static caches below; each is filled on first use and kept until
 * resetCachedUrls clears it, even if the developer home or customer URL changes meanwhile.
 */
public final class UrlUtils {

    public static final UrlUtils INSTANCE = new UrlUtils();

    private static String cachedHomeUrl;

    private static String cachedAccountUrl;

    private static String cachedLogoutUrl;

    private static String cachedPlenigoAddUrl;

    /**
     * Holds only a host, which isCustomerManagementHost uses as a suffix to match against.
     */
    private static String cachedCustomerHost;

    private static String cachedOnboardingUrl;

    private UrlUtils() {
    }

    private final boolean isArticleUrl(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        if (StringsKt.contains(str, "?", false)) {
            str = str.substring(0, StringsKt.indexOf(str, "?", 0, false));
        } else if (StringsKt.contains(str, "#", false)) {
            str = str.substring(0, StringsKt.indexOf(str, "#", 0, false));
        }
        String[] segments = split("/", str);
        if (segments.length <= 1) {
            return false;
        }
        String lastSegment = segments[segments.length - 1];
        // The non-short-circuit OR runs every test and gives the same result as ||. Dashed markers
        // may appear anywhere in the segment; bare ones must start it.
        boolean hasArticleMarker = StringsKt.contains(lastSegment, "-a-", false) | StringsKt.contains(lastSegment, "-fotostrecke-", false) | StringsKt.contains(lastSegment, "-video-", false) | StringsKt.startsWith(lastSegment, "a-", false) | StringsKt.startsWith(lastSegment, "fotostrecke-", false) | StringsKt.startsWith(lastSegment, "video-", false);
        if (StringsKt.startsWith(lastSegment, "d-", false)) {
            hasArticleMarker = true;
        }
        if (isHomeHost(str) && hasArticleMarker) {
            return true;
        }
        if (isOutbrainUrl(str)) {
            return true;
        }
        return UrlChecker.isBoersenUrl(str);
    }

    /**
     * isArticleUrl also accepts other hosts, so only home-host URLs can return true here.
     */
    private final boolean isChannelUrl(String str) {
        if (isHomeHost(str) && !isArticleUrl(str)) {
            return true;
        }
        return false;
    }

    /**
     * Suffix match on the lower-cased hosts, so subdomains also match: "login.c.example" ends with
     * "c.example".
     */
    private final boolean isCustomerManagementHost(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        String host = Uri.parse(str).getHost();
        String customerHost = getCustomerHost();
        if (host != null) {
            Locale locale = Locale.getDefault();
            String lowerCase = host.toLowerCase(locale);
            Locale locale2 = Locale.getDefault();
            String lowerCase2 = customerHost.toLowerCase(locale2);
            if (StringsKt.endsWith(lowerCase, lowerCase2, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hosts are compared ignoring case; a relative path has no host and never matches.
     */
    private final boolean isHomeHost(String str) {
        if (str != null) {
            String host = Uri.parse(str).getHost();
            if (host != null && StringsKt.equals(getHomeHost(), host, true)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private final boolean isHomeUrl(String str) {
        if (str == null || (!Intrinsics.areEqual(str, getHomeUrl()) && !Intrinsics.areEqual(str + "/", getHomeUrl()))) {
            if (Intrinsics.areEqual(str, getHomeUrl() + "#")) {
                return true;
            }
            return false;
        }
        return true;
    }

    private final boolean isIssueArticleUrl(String str) {
        if (isArticleUrl(str)) {
            // The parameter is searched for anywhere in the string, so the caller must pass the
            // URL with its query still attached.
            if (StringsKt.contains(str, "context=issue", false)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the part of the last path segment that follows the article marker, without a file extension. */
    private final String extractArticleId(String str) {
        if (str != null && str.length() != 0) {
            String path = str;
            if (StringsKt.contains(str, "?", false)) {
                path = str.substring(0, StringsKt.indexOf(str, "?", 0, false));
            } else if (StringsKt.contains(str, "#", false)) {
                path = str.substring(0, StringsKt.indexOf(str, "#", 0, false));
            }
            // Example: ".../politik/title-a-1234.html?x=1" loses the query, its last segment
            // "title-a-1234.html" has marker "-a-", the text after it is "1234.html", and the
            // result is "1234".
            String[] segments = split("/", path);
            if (segments.length > 1) {
                String lastSegment = segments[segments.length - 1];
                String marker = findArticleMarker(lastSegment);
                // With no marker, fewer than two segments or empty input, the result is "" and
                // never null; getTitleFromUrl depends on this when it checks the length.
                if (marker != null && marker.length() != 0) {
                    String afterMarker = lastSegment.substring(StringsKt.indexOf(lastSegment, marker, 0, false) + marker.length());
                    if (StringsKt.contains(afterMarker, ".", false)) {
                        return afterMarker.substring(0, StringsKt.indexOf(afterMarker, ".", 0, false));
                    }
                    return afterMarker;
                }
                return "";
            }
            return "";
        }
        return "";
    }

    /** Returns the first article marker found in the given text, or null. */
    private final String findArticleMarker(String str) {
        if (str != null && str.length() != 0) {
            // The first match in this order wins. Each dashed marker is tested before the bare
            // form it contains, so "x-a-1" yields "-a-", not "a-". Bare forms use contains here,
            // unlike the prefix tests in isArticleUrl.
            if (StringsKt.contains(str, "-a-", false)) {
                return "-a-";
            }
            if (StringsKt.contains(str, "-fotostrecke-", false)) {
                return "-fotostrecke-";
            }
            if (StringsKt.contains(str, "-video-", false)) {
                return "-video-";
            }
            if (StringsKt.contains(str, "a-", false)) {
                return "a-";
            }
            if (StringsKt.contains(str, "fotostrecke-", false)) {
                return "fotostrecke-";
            }
            if (StringsKt.contains(str, "video-", false)) {
                return "video-";
            }
            if (StringsKt.contains(str, "d-", false)) {
                return "d-";
            }
        }
        return null;
    }

    public static final String getHomeUrl() {
        // A non-empty developer home URL is returned as the home URL and is never cached. Only the
        // configured home_url is cached.
        String devHomeUrl = MainApplication.INSTANCE.getInstance().getDevHomeUrl();
        if (!(devHomeUrl == null || devHomeUrl.length() == 0)) {
            return devHomeUrl;
        }
        // A null configuration value leaves the cache empty, so the lookup repeats on each call.
        if (cachedHomeUrl == null) {
            cachedHomeUrl = MainApplication.INSTANCE.getInstance().getConfigProperty("home_url");
        }
        return cachedHomeUrl;
    }

    /** The account's service menu, which the toolbar's forward item opens in the lower web view. */
    public static final String getServiceUrl() {
        return INSTANCE.getAccountUrl();
    }

    /** The page a finished purchase returns to: the page's redirect path under the home URL, or the home page. */
    public static final String getPurchaseRedirectUrl(Activity activity, String redirectPath) {
        if (redirectPath == null || redirectPath.length() == 0) {
            return getHomeUrl();
        }
        return redirectPath.contains("://") ? redirectPath : getHomeUrl() + StringsKt.removePrefix(redirectPath, "/");
    }

    /** The page that shows the account's subscription status after a purchase. */
    public static final String getAccountStatusUrl(Activity activity) {
        return INSTANCE.getAccountUrl();
    }

    /** Host and path of a URL ("news.example/politics"), without scheme, query and fragment; null for none. */
    public static final String getHostAndPath(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // getPath can return null; it is replaced by "" so that only the host remains.
        String path = uri.getPath() == null ? "" : uri.getPath();
        return uri.getHost() + path;
    }

    /** Host and path of the home page. */
    public static final String getHomePath() {
        return getHostAndPath(getHomeUrl());
    }

    public final String getAccountUrl() {
        if (cachedAccountUrl == null) {
            // Built from whatever getHomeUrl returns on the first call, so a developer home URL
            // present then stays in the cached value until reset.
            cachedAccountUrl = getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("account_menu_relative_url");
        }
        return cachedAccountUrl;
    }

    /**
     * These Android Auto endpoints are built anew on every call, so they follow a changed
     * developer home URL without a reset, unlike the cached account and onboarding URLs.
     */
    public final String getAndroidAutoCurrentEntriesUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_current_entries_relative_url");
    }

    public final String getAndroidAutoLatestAudiosUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_latest_audios");
    }

    public final String getAndroidAutoLatestIssuesUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_latest_issues");
    }

    public final String getAndroidAutoPeriodicalsUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_periodicals_relative_url");
    }

    public final String getAndroidAutoPeriodicalsVolumesIssuesUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_periodicals_volumes_issues_relative_url");
    }

    public final String getAndroidAutoPodcastsUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_podcasts_relative_url");
    }

    public final String getAndroidAutoSingleIssueUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_single_issue_relative_url");
    }

    public final String getAndroidAutoTtsArticlesUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("android_auto_current_tts_articles_relative_url");
    }

    public final String getAuthenticateUrl(String loginDomainCode) {
        String configProperty;
        // The login domain selects which configured prefix goes between the base URL and the
        // authenticate path. An enum value outside the four cases throws
        // NoWhenBranchMatchedException.
        LoginDomain loginDomain = LoginDomain.INSTANCE.fromCode(loginDomainCode);
        switch (loginDomain) {
            case SPIEGEL:
                configProperty = MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_authenticate_domain_prefix_spiegel");
                break;
            case MANAGER:
                configProperty = MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_authenticate_domain_prefix_manager");
                break;
            case ELF_FREUNDE:
                configProperty = MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_authenticate_domain_prefix_elf_freunde");
                break;
            case EFFILEE:
                configProperty = MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_authenticate_domain_prefix_effilee");
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The base URL is not cached, so the current developer customer URL applies.
        return getCustomerManagementBaseUrl() + configProperty + MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_authenticate_relative_url");
    }

    public final String getContentUrl(ContentUrlExposer contentUrlExposer) {
        // Passing null skips the first step, so the result is the exposer's fallback URL or the
        // home URL.
        return getContentUrlOrDefault(contentUrlExposer, null);
    }

    public final String getContentUrlOrDefault(ContentUrlExposer contentUrlExposer, String str) {
        // Works in two steps: the given URL if it is non-empty and not miscellaneous, otherwise
        // the exposer's fallback under the same test, otherwise the home URL. isMiscellaneous runs
        // classifyUrl without home-page detection.
        if (str == null || str.length() == 0 || isMiscellaneous(str)) {
            String fallbackContentUrl = contentUrlExposer.getFallbackContentUrl();
            if (fallbackContentUrl == null || fallbackContentUrl.length() == 0 || isMiscellaneous(fallbackContentUrl)) {
                return getHomeUrl();
            }
            return fallbackContentUrl;
        }
        return str;
    }

    private final String getCustomerHost() {
        // Caches whichever host is computed first, from the developer customer URL or from the
        // configured base URL. A developer customer URL set later is ignored until resetCachedUrls.
        // A null host is stored as null, so the lookup repeats on the next call.
        String str = cachedCustomerHost;
        if (str != null) {
            return str;
        }
        String devCustomerUrl = MainApplication.INSTANCE.getInstance().getDevCustomerUrl();
        if (devCustomerUrl == null || devCustomerUrl.length() == 0) {
            String host = Uri.parse(MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_base_url")).getHost();
            cachedCustomerHost = host;
            return host;
        }
        String host2 = Uri.parse(devCustomerUrl).getHost();
        cachedCustomerHost = host2;
        return host2;
    }

    public final String getCustomerManagementBaseUrl() {
        String devCustomerUrl = MainApplication.INSTANCE.getInstance().getDevCustomerUrl();
        // A non-empty developer customer URL replaces the configured base URL.
        if (devCustomerUrl == null || devCustomerUrl.length() == 0) {
            return MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_base_url");
        }
        return devCustomerUrl;
    }

    private final String getHomeHost() {
        // Parsed anew on each call, so it follows the developer home URL through getHomeUrl.
        return Uri.parse(getHomeUrl()).getHost();
    }

    public final String getLogoutUrl() {
        if (cachedLogoutUrl == null) {
            // The base URL is captured on the first call, so a developer customer URL set
            // afterwards only applies after resetCachedUrls.
            cachedLogoutUrl = getCustomerManagementBaseUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_logout_relative_url");
        }
        return cachedLogoutUrl;
    }

    public final String getOnboardingUrl() {
        // Cached like the account URL. classifyUrl treats any URL that starts with it as an
        // onboarding page.
        if (cachedOnboardingUrl == null) {
            cachedOnboardingUrl = getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("onboarding_relative_url");
        }
        return cachedOnboardingUrl;
    }

    /**
     * Returns the last slash-separated segment, cut at its first dot: ".../a/title-a-12.html"
     * gives "title-a-12". Null or empty input comes back unchanged.
     */
    public static final String getPathEnding(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        String pathEnding;
        try {
            // "/" splits into no parts, so indexing throws and the whole URL is returned. A
            // segment of only dots likewise makes the second step return the segment.
            if (StringsKt.contains(url, "/", false)) {
                String[] segments = split("/", url);
                pathEnding = segments[segments.length - 1];
            } else {
                pathEnding = url;
            }
        } catch (Exception e) {
            Log.e("UrlUtils", "error getting path ending for url " + url + ", " + e);
            return url;
        }
        try {
            if (StringsKt.contains(pathEnding, ".", false)) {
                return split("\\.", pathEnding)[0];
            }
            return pathEnding;
        } catch (Exception e) {
            Log.e("UrlUtils", "error getting path ending for url " + url + ", " + e);
            return pathEnding;
        }
    }

    public final String getPlaylistSyncUrl() {
        return getHomeUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("playlist_sync");
    }

    public final String getPlenigoAddUrl() {
        // Cached like the logout URL, so the base URL in effect at the first call stays until
        // resetCachedUrls.
        if (cachedPlenigoAddUrl == null) {
            cachedPlenigoAddUrl = getCustomerManagementBaseUrl() + MainApplication.INSTANCE.getInstance().getConfigProperty("customer_management_plenigo_add_endpoint");
        }
        return cachedPlenigoAddUrl;
    }

    /**
     * The fallback title is a string resource plus the extracted article ID. For article URLs the
     * slug before the first marker is used instead: ".../politik/grosse-wahl-a-123.html" gives
     * "Grosse wahl". Any exception, for example from an empty slug, returns the fallback.
     */
    public final String getTitleFromUrl(String url) {
        String title;
        String defaultTitle = MainApplication.INSTANCE.getInstance().getApplicationContext().getString(2131886628);
        String articleId = extractArticleId(url);
        if (articleId.length() > 0) {
            title = defaultTitle + " " + articleId;
        } else {
            title = defaultTitle;
        }
        if (isArticleUrl(url)) {
            try {
                String marker = findArticleMarker(url);
                if (marker != null && marker.length() != 0) {
                    // The marker is used as a regex, but it holds only letters and dashes, so it
                    // matches literally.
                    String beforeMarker = split(marker, url)[0];
                    // A marker right after a slash leaves no slug, so the fallback title is kept.
                    if (!StringsKt.endsWith(beforeMarker, "/", false)) {
                        String[] segments = split("/", beforeMarker);
                        String lastSegment = segments[segments.length - 1];
                        String words = new Regex("-").replace(lastSegment, " ");
                        String firstLetter = words.substring(0, 1);
                        Locale locale = Locale.getDefault();
                        String upperCase = firstLetter.toUpperCase(locale);
                        String rest = words.substring(1);
                        return upperCase + rest;
                    }
                    return title;
                }
                return title;
            } catch (Exception e) {
                Log.e("UrlUtils", "error trying to extract title from url: " + url + ", " + e);
                return title;
            }
        }
        return title;
    }

    public final boolean hasHost(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        // Relative paths and opaque URIs such as "mailto:x" have no host and give false.
        String host = Uri.parse(str).getHost();
        return host != null && host.length() != 0;
    }

    /** Clears all cached URLs and hosts so they are read again from the configuration. */
    public final void resetCachedUrls() {
        cachedHomeUrl = null;
        cachedAccountUrl = null;
        cachedLogoutUrl = null;
        cachedPlenigoAddUrl = null;
        cachedCustomerHost = null;
        cachedOnboardingUrl = null;
    }

    public final boolean hostEquals(String str, String host) {
        if (str == null || str.length() == 0) {
            return false;
        }
        // Case-insensitive. A URL without a host gives false, unless host is also null, since two
        // nulls compare equal.
        return StringsKt.equals(host, Uri.parse(str).getHost(), true);
    }

    public final boolean isMailto(String str) {
        boolean isMailto;
        if (str == null || str.length() == 0) {
            return false;
        }
        try {
            // The scheme is compared ignoring case, so "MAILTO:x" also counts.
            String scheme = Uri.parse(str).getScheme();
            if (scheme == null || !StringsKt.equals(scheme, "mailto", true)) {
                isMailto = false;
            } else {
                isMailto = true;
            }
            return isMailto;
        } catch (Exception e) {
            Log.e("UrlUtils", "Exception when attempting to check for mailto scheme: " + str + ", " + e);
            return false;
        }
    }

    public final boolean isMiscellaneous(String url) {
        // Home and section detection are off, so those URLs go through the later tests.
        return classifyUrl(url, false) == PageType.MISCELLANEOUS;
    }

    public final boolean isOutbrainUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        // Suffix match against the fixed traffic host, so its subdomains match too; isArticleUrl
        // treats these URLs as articles.
        String host = Uri.parse(url).getHost();
        if (host != null) {
            Locale locale = Locale.getDefault();
            String lowerCase = host.toLowerCase(locale);
            Locale locale2 = Locale.getDefault();
            String lowerCase2 = "traffic.outbrain.com".toLowerCase(locale2);
            if (StringsKt.endsWith(lowerCase, lowerCase2, false)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isShopUrl(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        // Exact host match ignoring case; unlike the suffix tests above, subdomains do not match.
        return StringsKt.equals("shop.newsportal.example", Uri.parse(str).getHost(), true);
    }

    public final String stripQueryOrFragment(String str) {
        if (str != null && StringsKt.contains(str, "?", false)) {
            return split("\\?", str)[0];
        }
        if (str != null && StringsKt.contains(str, "#", false)) {
            str = split("#", str)[0];
        }
        return str;
    }

    public final String toAbsoluteUrl(String url) {
        if (url != null && url.length() != 0) {
            String lowerCase = url.toLowerCase(Locale.getDefault());
            if (!StringsKt.startsWith(lowerCase, "https://", false) && !StringsKt.startsWith(lowerCase, "http://", false)) {
                // avoid a double slash when both the home URL and the path carry one
                int trimLength = StringsKt.endsWith(getHomeUrl(), "/", false) && StringsKt.startsWith(url, "/", false) ? 1 : 0;
                String prefix = getHomeUrl().substring(0, getHomeUrl().length() - trimLength);
                url = prefix + url;
            }
        }
        return url;
    }

    /**
     * Order decides the type. Home and section tests run only when detectHomePages is set. An
     * account URL or customer-management host then wins over the article tests, issue articles are
     * tested before plain articles because they pass that test too, and onboarding and channel
     * follow.
     */
    public final PageType classifyUrl(String str, boolean detectHomePages) {
        String stripped = stripQueryOrFragment(str);
        if (detectHomePages && isHomeUrl(stripped)) {
            return PageType.CENTER;
        }
        if (detectHomePages && SectionUrls.isSectionUrl(getHomeUrl(), stripped)) {
            return PageType.LANDING;
        }
        if (!StringsKt.equals(getAccountUrl(), stripped, true) && !isCustomerManagementHost(stripped)) {
            // This test gets the raw input because it looks for "context=issue" in the query,
            // which stripping removed.
            if (isIssueArticleUrl(str)) {
                return PageType.ISSUE_ARTICLE;
            }
            if (isArticleUrl(stripped)) {
                return PageType.ARTICLE;
            }
            if (stripped != null && StringsKt.startsWith(stripped, getOnboardingUrl(), false)) {
                return PageType.ONBOARDING;
            }
            if (isChannelUrl(stripped)) {
                return PageType.CHANNEL;
            }
            return PageType.MISCELLANEOUS;
        }
        return PageType.ACCOUNT;
    }

    /** Splits the input by the given pattern and drops trailing empty parts. */
    private static String[] split(String pattern, String input) {
        // Kotlin's Regex.split with limit 0 keeps trailing empty parts, so the loop walks back to
        // the last non-empty part and keeps everything up to it. "a/b/" gives ["a", "b"]; input
        // made only of separators gives an empty array.
        List list = new Regex(pattern).split(input, 0);
        if (!list.isEmpty()) {
            ListIterator iterator = list.listIterator(list.size());
            while (iterator.hasPrevious()) {
                if (((String) iterator.previous()).length() != 0) {
                    List kept = CollectionsKt.take((Iterable) list, iterator.nextIndex() + 1);
                    return (String[]) ((Collection) kept).toArray(new String[0]);
                }
            }
        }
        List empty = CollectionsKt.emptyList();
        return (String[]) ((Collection) empty).toArray(new String[0]);
    }
}
