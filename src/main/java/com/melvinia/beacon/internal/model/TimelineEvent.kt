package com.melvinia.beacon.internal.model

import org.threeten.bp.Instant

/**
 * Something the customer did before getting in touch (for example an article viewed), sent along
 * with a new conversation. timestamp is in epoch milliseconds.
 */
data class TimelineEvent(
    val type: String = "",
    val title: String = "",
    val url: String = "",
    val timestamp: Long = 0L
) {

    companion object {
        /**
         * The API takes the events oldest first with ISO-8601 times.
         */
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<TimelineEventApi> {
            // sortedBy is stable, so events with equal timestamps keep their order.
            // Instant.toString prints UTC, and 1500 ms prints with a ".500" fraction while whole
            // seconds print without one.
            return events
                .sortedBy { it.timestamp }
                .map { event ->
                    TimelineEventApi(
                        type = event.type,
                        title = event.title,
                        url = event.url,
                        createdAt = Instant.ofEpochMilli(event.timestamp).toString()
                    )
                }
        }
    }
}

data class TimelineEventApi(
    val type: String = "",
    val title: String = "",
    val url: String = "",
    val createdAt: String = ""
)
