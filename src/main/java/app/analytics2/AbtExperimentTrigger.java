/*
 * Registers an experiment trigger event as a conditional user property in the analytics connector,
 * keeping this origin's properties within the connector's limit. setTriggerEvent checks that the
 * provider yields a connector and validates the event, then rebuilds the event without its
 * trigger-event entry and passes it to replayTriggers. replayTriggers copies the active properties
 * into a queue and clears from its head by name until a slot is free, then sets the new property.
 * Each connector call asks the provider again, while the limit is fetched once and kept.
 */
package app.analytics2;

import android.content.Context;

import com.google.firebase.abt.AbtException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class AbtExperimentTrigger {
    /**
     * Origin passed to every connector call, so only this origin's properties are listed, counted
     * and limited.
     */
    private final String originName;
    private final com.google.firebase.inject.Provider analyticsProvider;
    private Integer maxActiveTriggers;

    public AbtExperimentTrigger(Context context, com.google.firebase.inject.Provider analyticsProvider, String originName) {
        this.analyticsProvider = analyticsProvider;
        this.originName = originName;
        this.maxActiveTriggers = null;
    }

    public void setTriggerEvent(ExperimentEvent event) throws AbtException {
        checkAnalyticsAvailable();
        ExperimentEvent.validate(event);

        List<ExperimentEvent> eventsToTrigger = new ArrayList<>();
        Map<String, String> eventMap = event.toMap();
        eventMap.remove("triggerEvent");
        ExperimentEvent alertEvent = ExperimentEvent.fromMap(eventMap);
        eventsToTrigger.add(alertEvent);

        replayTriggers(eventsToTrigger);
    }

    private void replayTriggers(List<ExperimentEvent> eventsToTrigger) {
        // The queue head is the first property the connector lists, and it is the first to be
        // evicted.
        Deque<com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty> activeTriggerQueue = new ArrayDeque<>(this.getActiveTriggers());

        int maxTriggers = getMaxActiveTriggers();

        for (ExperimentEvent triggerEvent : eventsToTrigger) {
            // With a limit of 3 and 3 active properties, one is cleared before the new one is set,
            // which leaves 3.
            while (activeTriggerQueue.size() >= maxTriggers) {
                this.clearTriggerEvent((activeTriggerQueue.pollFirst()).name);
            }

            com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty conditionalUserProperty = triggerEvent.toProperty(originName);

            // clearTrigger sets the property on the connector; queuing it counts it against the
            // limit for later events in the same list.
            this.clearTrigger(conditionalUserProperty);
            activeTriggerQueue.offer(conditionalUserProperty);
        }

    }

    private List<com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty> getActiveTriggers() {
        return ((com.google.firebase.analytics.connector.AnalyticsConnector) analyticsProvider.get()).getConditionalUserProperties(originName, "");
    }

    /**
     * Asks the connector only on the first call and caches the answer, so this instance never sees
     * later changes to the limit.
     */
    private int getMaxActiveTriggers() {
        if (this.maxActiveTriggers == null) {
            this.maxActiveTriggers = ((com.google.firebase.analytics.connector.AnalyticsConnector) analyticsProvider.get()).getMaxUserProperties(originName);
        }

        return this.maxActiveTriggers;
    }

    private void clearTriggerEvent(String triggerEventName) {
        ((com.google.firebase.analytics.connector.AnalyticsConnector) analyticsProvider.get()).clearConditionalUserProperty(triggerEventName, null, null);
    }

    private void clearTrigger(com.google.firebase.analytics.connector.AnalyticsConnector.ConditionalUserProperty userProperty) {
        ((com.google.firebase.analytics.connector.AnalyticsConnector) analyticsProvider.get()).setConditionalUserProperty(userProperty);
    }

    /**
     * Throws before any validation or connector call when the provider yields null.
     */
    private void checkAnalyticsAvailable() throws AbtException {
        if (analyticsProvider.get() == null) {
            throw new AbtException("The Analytics SDK is not available. Please check that the Analytics SDK is included in your app dependencies.");
        }
    }
}
