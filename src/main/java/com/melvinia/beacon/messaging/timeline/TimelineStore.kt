package com.melvinia.beacon.messaging.timeline

import com.melvinia.beacon.internal.model.TimelineEvent

internal object TimelineStore {
    // A LinkedHashSet maintains insertion order while still avoiding duplicates
    private val events = mutableSetOf<TimelineEvent>()

    fun clear() {
        events.clear()
    }

    fun addEvent(activity: TimelineEvent) {
        events.add(activity)
    }

    fun getRecentEvents(): List<TimelineEvent> {
        // Return the 15 most recent events - events is currently sorted in order from oldest to newest.
        return if (events.size > 15) {
            // With 20 events this drops the oldest 5, leaving the newest 15 in oldest-to-newest
            // order.
            events.drop(events.size - 15)
        } else {
            events.toList()
        }
    }
}
