/*
 * Base for the room's screen parts. A subclass registers handlers by op in init.
 * receiveServerEvent subscribes to an event stream and runs the handler matching each event's op,
 * and isSupportEvent reports whether an op has one. Outgoing events are wrapped in a one-item
 * Observable and handed to the single listener from setEventListener. They are dropped while no
 * listener is set.
 */
package com.weldemex.v3.eslive.ui

import android.content.res.Resources
import android.util.Log
import android.view.View
import com.weldemex.v3.eslive.Api
import com.weldemex.v3.eslive.event.Event
import com.weldemex.v3.eslive.service.LogService
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent
import rx.Observable

/**
 * One part of the live room's screen: it handles the server events named in eventHandlers and
 * raises its own through the event listener.
 */
abstract class ViewManager(
    val view: View,
    val resources: Resources,
    val api: Api,
    val lifecycleProvider: LifecycleProvider<ActivityEvent>
) {
    var logService: LogService? = null

    protected val eventHandlers = mutableMapOf<String, (Event) -> Unit>()

    /**
     * Only one listener is kept; a second setEventListener replaces the first.
     */
    private var eventListener: ((Observable<Event>) -> Unit)? = null

    fun setEventListener(listener: (Observable<Event>) -> Unit) {
        eventListener = listener
    }

    open fun onCreate() {}

    open fun onResume() {}

    open fun onDestroy() {}

    open fun onServerConnected() {}

    open fun onServerDisconnected() {}

    open fun onScreenOrientationChange(orientation: Int) {}

    open fun onDisplayModeChanged() {}

    open fun isSupportEvent(event: Event): Boolean = eventHandlers.containsKey(event.op)

    open fun receiveServerEvent(observable: Observable<Event>) {
        // Events whose op has no handler pass through with no effect. An error in the stream or a
        // handler is logged under TAG.
        observable.subscribe({ eventHandlers[it.op]?.invoke(it) }, { Log.e(TAG, "event failed", it) })
    }

    protected fun sendEventToServer(event: Event) {
        eventListener?.invoke(Observable.just(event))
    }

    /**
     * This does the same as sendEventToServer. The listener gets the event with no mark of which
     * method sent it.
     */
    protected fun sendEventToLocal(event: Event) {
        eventListener?.invoke(Observable.just(event))
    }

    companion object {
        const val TAG = "ViewManager"
    }
}
