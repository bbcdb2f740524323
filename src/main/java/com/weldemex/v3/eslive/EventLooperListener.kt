package com.weldemex.v3.eslive

import com.weldemex.v3.eslive.event.Event
import rx.Observable

/**
 * Hands each batch of events the looper releases to the live room.
 */
class EventLooperListener(private val activity: LiveActivity) : (Observable<List<Event>>) -> Unit {
    override fun invoke(events: Observable<List<Event>>) {
        events.subscribe({ it.forEach { event -> activity.processEvent(event) } }, { it.printStackTrace() })
    }
}
