/*
 * Measures a Bundle by writing it to a pooled Parcel, and formats byte counts as rounded
 * kilobytes.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;

import kotlin.math.MathKt;

import kotlin.jvm.internal.Intrinsics;

public final class BundleSizes {
    public static final BundleSizes INSTANCE = new BundleSizes();

    private BundleSizes() {
    }

    public final String formatKilobytes(int size) {
        double kilobytes = (double) size / 1024;
        // Below 1024 bytes the result is empty. For example, 1536 gives 1.5, which rounds to "2".
        return kilobytes < 1.0d ? "" : MathKt.roundToInt(kilobytes) + "";
    }

    public final int measureBundleSize(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        Parcel parcel = Parcel.obtain();
        Intrinsics.checkNotNullExpressionValue(parcel, "obtain(...)");
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize();
        } finally {
            // Recycling in finally returns the Parcel even if writeBundle throws.
            parcel.recycle();
        }
    }
}
