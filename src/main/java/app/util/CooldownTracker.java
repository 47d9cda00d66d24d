/*
 * Allows each CooldownType at most once per 1000 ms, keeping the last accepted time per type in
 * one shared static map.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CooldownTracker {
    public static final CooldownTracker INSTANCE = new CooldownTracker();
    private static final Map lastTriggerTimes = new LinkedHashMap();

    private CooldownTracker() {
    }

    public final boolean tryAcquire(CooldownType cooldownType) {
        Intrinsics.checkNotNullParameter(cooldownType, "cooldownType");
        long currentTimeMillis = System.currentTimeMillis();
        Map map = lastTriggerTimes;
        long longValue = map.containsKey(cooldownType)
                ? ((Number) map.get(cooldownType)).longValue()
                : 0L;
        // Rejected calls leave the stored time alone. So after a call accepted at 5000, a call at
        // 5999 is refused and one at 6000 passes. An absent type counts as 0, so its first call
        // passes.
        if (currentTimeMillis - longValue < 1000) {
            return false;
        }
        map.put(cooldownType, Long.valueOf(currentTimeMillis));
        return true;
    }
}
