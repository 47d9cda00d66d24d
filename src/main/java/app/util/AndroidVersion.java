/*
 * Reports whether the device runs API level 35 or higher, through a static check, with an instance
 * method giving the negation.
 */
package app.util;

import android.os.Build;

public final class AndroidVersion {

    public static final AndroidVersion INSTANCE = new AndroidVersion();

    private AndroidVersion() {
    }

    public static final boolean isAtLeastSdk35() {
        if (Build.VERSION.SDK_INT < 35) {
            return false;
        }
        return true;
    }

    public final boolean isBelowSdk35() {
        return !isAtLeastSdk35();
    }
}
