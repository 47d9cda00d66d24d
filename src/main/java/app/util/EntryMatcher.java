package app.util;

import java.util.Iterator;
import java.util.List;

import q6.m_2;

public final class EntryMatcher {
    public static final EntryMatcher INSTANCE = new EntryMatcher();

    private EntryMatcher() {
    }

    public static final boolean containsEntry(String entry, List entries) {
        m_2.e(entry, "entry");
        if (entries == null) {
            return false;
        }
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            if (m_2.a(entry, (String) it.next()))
                return true;
        }
        return false;
    }
}
