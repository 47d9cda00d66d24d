package app.auto;

import java.util.Comparator;

import comparison.a_2;

public final class RecentAudioComparator implements Comparator {

    /**
     * Compares two entries by their stored queue positions alone.
     */
    @Override
    public final int compare(final Object first, final Object second) {
        return a_2.a(((RecentAudioStore.RecentAudioEntry) first).getPosition(), ((RecentAudioStore.RecentAudioEntry) second).getPosition());
    }

}
