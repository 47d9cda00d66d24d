/*
 * Exact, case-sensitive lookup of a string in a raw list by linear scan.
 */
package app.util;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class EntryMatcher {
    public static final EntryMatcher INSTANCE = new EntryMatcher();

    private EntryMatcher() {
    }

    public static final boolean containsEntry(String entry, List entries) {
        Intrinsics.checkNotNullParameter(entry, "entry");
        // A null list holds nothing. A non-String element would throw ClassCastException on the
        // cast.
        if (entries == null) {
            return false;
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            if (Intrinsics.areEqual(entry, (String) it.next()))
                return true;
        }
        return false;
    }
}
