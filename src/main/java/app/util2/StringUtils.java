/*
 * Small string helpers for null checks, log formatting, set lookup, random codes, and caps at 100
 * characters.
 */
package app.util2;

import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class StringUtils {
    public static final StringUtils INSTANCE = new StringUtils();

    private StringUtils() {
    }

    public static final boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * A value as a log shows it: quoted, or null.
     */
    public static final String toLogString(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }

    public final boolean containsString(Set stringSet, String value) {
        Intrinsics.checkNotNullParameter(stringSet, "stringSet");
        Iterator it = stringSet.iterator();
        while (it.hasNext()) {
            String entry = (String) it.next();
            // Null entries are skipped, so a null value is never found.
            if (entry != null && Intrinsics.areEqual(entry, value)) {
                return true;
            }
        }
        return false;
    }

    public final String randomString(int count) {
        int remaining = count;
        StringBuilder sb = new StringBuilder();
        while (true) {
            // remaining runs one step ahead of count: count = 3 appends three characters, then
            // count reaches 0 and the loop returns.
            remaining--;
            if (count == 0) {
                String result = sb.toString();
                Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                return result;
            }
            // Math.random() * 36 truncates to an index from 0 to 35, which picks one of 26
            // uppercase letters or 10 digits.
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt((int) (Math.random() * 36)));
            count = remaining;
        }
    }

    public final String trimToMaxLength(String value) {
        if (!isNullOrEmpty(value)) {
            Intrinsics.checkNotNull(value);
            // Keeps the first 100 characters; shorter strings, null and empty come back unchanged.
            value = value.substring(0, RangesKt.coerceAtMost(value.length(), 100));
            Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
        }
        return value;
    }

    public static final String trimToTailLength(String value) {
        if (!isNullOrEmpty(value)) {
            Intrinsics.checkNotNull(value);
            // Keeps the last 100 characters, so a 150-character string loses its first 50.
            value = value.substring(RangesKt.coerceAtLeast(0, value.length() - 100));
            Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
        }
        return value;
    }
}
