package app.analytics2;

import android.content.Context;

import com.google.firebase.abt.AbtException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Keeps the analytics-backed trigger list for one origin under the limit that analytics reports
 * for that origin, evicting the oldest triggers first.
 */
public class AbtExperimentTrigger {
    private final String originName;
    private final a4.b_2 analyticsProvider;
    private Integer maxActiveTriggers;

    public AbtExperimentTrigger(Context context, a4.b_2 analyticsProvider, String originName) {
        this.analyticsProvider = analyticsProvider;
        this.originName = originName;
        this.maxActiveTriggers = null;
    }

    /**
     * The availability check runs before validation, so a missing Analytics SDK raises
     * AbtException even for an invalid event.
     */
    public void setTriggerEvent(ExperimentEvent event) throws AbtException {
        checkAnalyticsAvailable();
        ExperimentEvent.validate(event);

        List<ExperimentEvent> eventsToTrigger = new ArrayList<>();
        Map<String, String> eventMap = event.toMap();
        // Only a rebuilt event without the "triggerEvent" entry is replayed.
        eventMap.remove("triggerEvent");
        ExperimentEvent alertEvent = ExperimentEvent.fromMap(eventMap);
        eventsToTrigger.add(alertEvent);

        replayTriggers(eventsToTrigger);
    }

    private void replayTriggers(List<ExperimentEvent> eventsToTrigger) {
        // The queue is seeded with the triggers already active for originName, so eviction counts
        // them against the limit.
        Deque<l3.a_2.c_2> activeTriggerQueue = new ArrayDeque<>(this.getActiveTriggers());

        int maxTriggers = getMaxActiveTriggers();

        for (ExperimentEvent triggerEvent : eventsToTrigger) {
            // Evicts from the head until there is room. Example: limit 3 with 3 active triggers
            // clears the first one, then appends the new one.
            while (activeTriggerQueue.size() >= maxTriggers) {
                this.clearTriggerEvent((activeTriggerQueue.pollFirst()).b);
            }

            l3.a_2.c_2 conditionalUserProperty = triggerEvent.toProperty(originName);

            this.clearTrigger(conditionalUserProperty);
            activeTriggerQueue.offer(conditionalUserProperty);
        }

    }

    private List<l3.a_2.c_2> getActiveTriggers() {
        return ((l3.a_2) analyticsProvider.get()).e(originName, "");
    }

    /**
     * Fetched once per instance and reused afterwards.
     */
    private int getMaxActiveTriggers() {
        if (this.maxActiveTriggers == null) {
            this.maxActiveTriggers = ((l3.a_2) analyticsProvider.get()).c(originName);
        }

        return this.maxActiveTriggers;
    }

    private void clearTriggerEvent(String triggerEventName) {
        ((l3.a_2) analyticsProvider.get()).clearConditionalUserProperty(triggerEventName, null, null);
    }

    private void clearTrigger(l3.a_2.c_2 userProperty) {
        ((l3.a_2) analyticsProvider.get()).a(userProperty);
    }

    private void checkAnalyticsAvailable() throws AbtException {
        if (analyticsProvider.get() == null) {
            throw new AbtException("The Analytics SDK is not available. Please check that the Analytics SDK is included in your app dependencies.");
        }
    }
}
