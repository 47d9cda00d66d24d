package app.util;

import kotlin.jvm.internal.Intrinsics;

public final class StringTable {
    public static final StringTable INSTANCE = new StringTable();

    private StringTable() {
    }

    public final String getPrimaryValue() {
        int[] codes = {};
        StringBuilder builder = new StringBuilder();
        // Characters are stored in reverse order and shifted by a fixed offset.
        for (int i = 11; -1 < i; i--)
            builder.append((char) (codes[i] + 3));
        String string = builder.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    public final String getSecondaryValue() {
        int[] codes = {};
        StringBuilder builder = new StringBuilder();
        // Characters are stored in reverse order and shifted by a fixed offset.
        for (int i = 10; -1 < i; i--)
            builder.append((char) (codes[i] - 5));
        String string = builder.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }
}
