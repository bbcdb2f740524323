/*
 * Runs a background thread that holds pushed events until LiveStreamTimer.time reaches their
 * syncTime. Due events are then passed to listener as one batch wrapped in an Observable.
 * Producers call pushEvent or pushEvents, which add under the shared lock and signal the
 * condition. The loop waits while the list is empty, removes due events, and sleeps 100 ms between
 * passes. listener must be set before requestStart, because run calls it on this thread.
 * requestStop wakes any waiter and interrupts the thread, ending the loop.
 */
package com.weldemex.v3.eslive.event

import android.util.Log
import com.weldemex.v3.eslive.data.LiveStreamTimer
import java.util.concurrent.locks.ReentrantLock
import rx.Observable

class EventLooper : Thread() {

    lateinit var listener: (Observable<List<Event>>) -> Unit

    private val TAG = "Signal Event Looper"
    private val delay = 100L
    private val events = mutableListOf<Event>()
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var lastIndex = 0

    fun requestStart() {
        this.name = TAG
        this.start()
    }

    fun requestStop() {
        lock.lock()
        condition.signalAll()
        lock.unlock()
        this.interrupt()
    }

    override fun run() {
        while (true) {
            try {
                lock.lock()
                if (events.isEmpty()) {
                    // A woken wait rescans the list even when it is still empty, for example after
                    // the signal from requestStop.
                    condition.await()
                }
                val temp = mutableListOf<Event>()
                events.iterator().also {
                    while (it.hasNext()) {
                        // An event with syncTime 500 stays queued while the timer reads 400, and
                        // it is released on the first pass at or after 500.
                        it.next().let { e ->
                            if (e.syncTime <= LiveStreamTimer.time) {
                                temp.add(e)
                                it.remove()
                            }
                        }
                    }
                }
                if (temp.isNotEmpty()) {
                    listener(Observable.just(temp))
                }
                // Unlocked before sleeping so producers can add events during the delay.
                lock.unlock()
                sleep(delay)
            } catch (it: InterruptedException) {
                Log.d(TAG, "信令事件循环结束")
                break
            } finally {
                // Releases the lock if await or a later step threw while it was held.
                if (lock.isHeldByCurrentThread) lock.unlock()
            }
        }
    }

    @Synchronized
    fun pushEvent(event: Event) {
        if (isInterrupted) return
        lock.lock()
        events.add(event)
        condition.signalAll()
        lock.unlock()
    }

    @Synchronized
    fun pushEvents(events: List<Event>) {
        if (isInterrupted) return
        lock.lock()
        try {
            this.events.addAll(events)
            // Sorting by syncTime keeps batches in sync order; pushEvent appends without sorting.
            if (this.events.size > 1) {
                this.events.sortBy { it.syncTime }
            }
            this.condition.signalAll()
        } finally {
            lock.unlock()
        }
    }

}
