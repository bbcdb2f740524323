package com.weldemex.v3.eslive.event

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventLooperTest {
    private fun event() = Event(timestamp = 0, op = "wall.draw", senderId = "teacher")

    /** Pushing into a looper that has ended must not block. */
    private fun assertPushReturns(looper: EventLooper) {
        val push = Thread { looper.pushEvent(event()) }.apply { start(); join(2000) }
        assertFalse("pushEvent blocked", push.isAlive)
    }

    @Test
    fun anEndedLooperLetsPushesThrough() {
        // stopped while it waits on an empty queue
        val stopped = EventLooper().apply { listener = {}; requestStart() }
        stopped.requestStop()
        stopped.join(2000)
        assertPushReturns(stopped)

        // its listener failed
        val failed = EventLooper().apply { listener = { throw IllegalStateException("listener failed") }; requestStart() }
        failed.pushEvent(event())
        failed.join(2000)
        assertFalse(failed.isAlive)
        assertPushReturns(failed)
    }
}
