/*
 * Loads typefaces from the app's assets and keeps them in a static map keyed by asset path. Each
 * path is read once per process, and later calls reuse the same Typeface whatever Context they
 * pass.
 */
package app.util2;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class FontUtils {
    public static final FontUtils INSTANCE = new FontUtils();
    private static final HashMap typefaceCache = new HashMap();

    private FontUtils() {
    }

    public static final Typeface loadTypeface(Context context, String fontPath) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fontPath, "fontPath");
        HashMap hashMap = typefaceCache;
        if (!hashMap.containsKey(fontPath)) {
            hashMap.put(fontPath, Typeface.createFromAsset(context.getAssets(), fontPath));
        }
        return (Typeface) hashMap.get(fontPath);
    }
}
