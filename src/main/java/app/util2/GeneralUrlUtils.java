/*
 * Edits the query string inside a URL string without parsing it as a URI. Both public methods cut
 * off any fragment at the first '#', work on the part before it, and reattach the fragment
 * unchanged at the end. appendParams adds the given pieces as they stand. removeParam drops a key,
 * using hasParamKey to compare the text before '=' with it. A null URL gives an empty string.
 */
package app.util2;

import android.util.Log;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class GeneralUrlUtils {
    public static final GeneralUrlUtils INSTANCE = new GeneralUrlUtils();

    private GeneralUrlUtils() {
    }

    // Appends the parameters before any fragment, starting with '?' or '&'
    public static final String appendParams(String url, String[] params) {
        String separator;
        String base;
        String fragment;
        if (url == null || url.length() == 0 || params == null || params.length == 0) {
            // Null becomes ""; an empty URL or an empty or null params array returns the URL
            // unchanged.
            return url == null ? "" : url;
        }
        boolean hasFragment = StringsKt.contains(url, "#", false);
        boolean hasQuery = StringsKt.contains(url, "?", false);
        if (hasFragment) {
            int fragmentIndex = StringsKt.indexOf(url, "#", 0, false);
            base = url.substring(0, fragmentIndex);
            Intrinsics.checkNotNullExpressionValue(base, "substring(...)");
            fragment = url.substring(fragmentIndex);
            Intrinsics.checkNotNullExpressionValue(fragment, "substring(...)");
        } else {
            base = url;
            fragment = "";
        }
        // Example: "a?x=1#f" with ["y=2", "z=3"] gives "a?x=1&y=2&z=3#f"; without "?x=1" the first
        // piece starts with '?'.
        String firstSeparator = hasQuery ? "&" : "?";
        int length = params.length;
        String result = base;
        for (int i = 0; i < length; i++) {
            if (i == 0) {
                separator = firstSeparator;
            } else {
                separator = "&";
            }
            result = (result + separator) + params[i];
        }
        return result + fragment;
    }

    private final boolean hasParamKey(String param, String key) {
        // Compares the text before the first '='; a param with no '=' is compared whole, so "k"
        // matches the key "k".
        return Intrinsics.areEqual((String) StringsKt.split(param, new String[]{"="}, false, 0).get(0), key);
    }

    public final String removeParam(String url, String parameterKey) {
        String fragment;
        String newQuery;
        String rebuiltQuery;
        String base;
        // This check runs before the try, so a null key throws instead of reaching the catch
        // below.
        Intrinsics.checkNotNullParameter(parameterKey, "parameterKey");
        try {
            if (StringUtils.isNullOrEmpty(url) || StringUtils.isNullOrEmpty(parameterKey)) {
                return url == null ? "" : url;
            }
            if (StringsKt.contains(url, "#", false)) {
                int fragmentIndex = StringsKt.indexOf(url, "#", 0, false);
                base = url.substring(0, fragmentIndex);
                Intrinsics.checkNotNullExpressionValue(base, "substring(...)");
                fragment = url.substring(fragmentIndex);
                Intrinsics.checkNotNullExpressionValue(fragment, "substring(...)");
            } else {
                fragment = "";
                base = url;
            }
            Intrinsics.checkNotNull(base);
            // Without a query there is nothing to remove, so the URL comes back as is.
            if (!StringsKt.contains(base, "?", false)) {
                return url;
            }
            List urlParts = StringsKt.split(base, new String[]{"?"}, false, 0);
            String path = (String) urlParts.get(0);
            String queryString = (String) urlParts.get(1);
            if (StringsKt.contains(queryString, "&" + parameterKey + "=", false)) {
                // key is not the first parameter: keep every other non-empty parameter
                List queryParams = StringsKt.split(queryString, new String[]{"&"}, false, 0);
                // The first parameter is kept as is; later ones that match the key or are empty
                // (from "&&") are left out. Example: "p?a=1&k=2&b=3" with key k gives "p?a=1&b=3".
                rebuiltQuery = "?" + queryParams.get(0);
                int size = queryParams.size();
                newQuery = rebuiltQuery;
                for (int i = 0; i < size; i++) {
                    if (i > 0 && !INSTANCE.hasParamKey((String) queryParams.get(i), parameterKey) && !StringUtils.isNullOrEmpty((String) queryParams.get(i))) {
                        newQuery = newQuery + "&" + queryParams.get(i);
                    }
                }
            } else if (INSTANCE.hasParamKey(queryString, parameterKey)) {
                // key is the first parameter: drop it and keep the rest
                if (StringsKt.contains(queryString, "&", false)) {
                    List queryParams = StringsKt.split(queryString, new String[]{"&"}, false, 0);
                    rebuiltQuery = "";
                    int size = queryParams.size();
                    for (int i = 0; i < size; i++) {
                        // Index 0 holds the removed key; index 1 opens the new query with '?' and
                        // later indexes join with '&'. Example: "p?k=2&b=3" gives "p?b=3".
                        if (i == 1) {
                            rebuiltQuery = rebuiltQuery + "?";
                        } else if (i > 1) {
                            rebuiltQuery = rebuiltQuery + "&";
                        }
                        if (i > 0) {
                            rebuiltQuery = rebuiltQuery + queryParams.get(i);
                        }
                    }
                    newQuery = rebuiltQuery;
                } else {
                    // The key was the only parameter, so the '?' goes too: "p?k=2" becomes "p".
                    newQuery = "";
                }
            } else {
                // The key is absent, so the query is rebuilt unchanged.
                newQuery = "?" + queryString;
            }
            return path + newQuery + fragment;
        } catch (Exception e) {
            // Any failure is logged with the key and the URL, and the URL comes back unmodified.
            Log.e("GeneralUrlUtils", "Exception encountered when trying to remove parameter from url: " + parameterKey + " | " + url + " | " + e);
            return url == null ? "" : url;
        }
    }
}
