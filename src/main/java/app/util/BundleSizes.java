package app.util;

import android.os.Bundle;
import android.os.Parcel;

import r6.a_2;

import q6.m_2;

public final class BundleSizes {
    public static final BundleSizes INSTANCE = new BundleSizes();

    private BundleSizes() {
    }

    public final String formatKilobytes(int size) {
        double kilobytes = (double) size / 1024;
        return kilobytes < 1.0d ? "" : a_2.a(kilobytes) + "";
    }

    public final int measureBundleSize(Bundle bundle) {
        m_2.e(bundle, "bundle");
        Parcel parcel = Parcel.obtain();
        m_2.d(parcel, "obtain(...)");
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }
}
