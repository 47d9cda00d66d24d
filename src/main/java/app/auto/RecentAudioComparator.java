/*
 * Sorts recent-audio entries by ascending stored position, so position 0, the newest, comes first.
 * Both arguments must be RecentAudioEntry or the casts throw.
 */
package app.auto;

import java.util.Comparator;

import comparison.ComparisonsKt;

public final class RecentAudioComparator implements Comparator {

    @Override
    public final int compare(final Object first, final Object second) {
        return ComparisonsKt.compareValues(((RecentAudioStore.RecentAudioEntry) first).getPosition(), ((RecentAudioStore.RecentAudioEntry) second).getPosition());
    }

}
