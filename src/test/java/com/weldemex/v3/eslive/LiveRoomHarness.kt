package com.weldemex.v3.eslive

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.gson.JsonObject
import com.weldemex.kuozhi.v3.plugin.appview.ESLivePlayerAction
import com.weldemex.stub.LiveServerStandIn
import com.weldemex.v3.eslive.service.EventService
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.io.File
import java.net.ServerSocket
import java.util.Properties
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * A live room for tests and starts: an MQTT broker and the stand-in live server on 127.0.0.1, and
 * LiveActivity opened the way the host app opens it.
 */
class LiveRoomHarness(private val brokerPort: Int = freePort(), private val httpPort: Int = 0) {
    /**
     * Created with the harness but started only in start().
     */
    val broker = Server()
    lateinit var server: LiveServerStandIn
    lateinit var controller: ActivityController<LiveActivity>
    /**
     * Rebuilt on each open() after the previous binding has ended.
     */
    private lateinit var service: ServiceController<EventService>
    /**
     * Reads the current controller on each access, so it switches to the new activity after
     * another open().
     */
    val activity: LiveActivity get() = controller.get()

    fun start(): LiveRoomHarness {
        val config = Properties()
        config["host"] = "127.0.0.1"
        config["port"] = brokerPort.toString()
        config["allow_anonymous"] = "true"
        config["persistence_enabled"] = "false"
        config["telemetry_enabled"] = "false"
        broker.startServer(MemoryConfig(config))
        server = LiveServerStandIn("127.0.0.1", brokerPort, httpPort).start()
        return this
    }

    /**
     * The ticket keys are the ones the plug-in action takes; only the token varies between tests.
     */
    fun ticket(token: String) =
        hashMapOf("httpUrl" to server.httpUrl, "token" to token, "role" to "student", "nickname" to "Ann")

    /** The host's part: the plug-in action, then the system's (the started activity, its bound service). */
    fun open(token: String = STUDENT_TOKEN, waitForLogin: Boolean = true): LiveActivity {
        val app = RuntimeEnvironment.getApplication()
        // Ends the old binding first, so the previous client leaves before a new service is built.
        endBinding()
        service = Robolectric.buildService(EventService::class.java).create()
        // The shadow hands the activity's bindService for EventService the binder from this
        // service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, EventService::class.java), service.get().onBind(null)
        )
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ESLivePlayerAction(host).startLive(ticket(token), TITLE, false)
        // nextStartedActivity is the intent the plug-in action started; with waitForLogin, open
        // waits up to 15 s for the chat fragment.
        controller = Robolectric.buildActivity(LiveActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        if (waitForLogin) waitUntil(15000) { activity.supportFragmentManager.findFragmentByTag("im_container") != null }
        return activity
    }

    fun teacher(op: String, data: JsonObject, syncTime: Long = 0L) = server.teacher(op, data, syncTime)

    fun otherClientChat(name: String, role: String, text: String) = server.chatFrom(
        "client-other",
        JsonObject().apply { addProperty("name", name); addProperty("role", role); addProperty("content", text) }
    )

    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) = Companion.waitUntil(timeoutMs, condition)

    /** Lets the room run for a while, processing what arrives. */
    fun run(ms: Long) {
        // Uses wall-clock time, and sleeps between looper runs so that broker and HTTP threads can
        // deliver.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The system's part once the activity is gone and has unbound: the service's binding ends (its client leaves). */
    private fun endBinding() {
        // Unbinds only once the activity is destroyed and has unbound; otherwise the service stays
        // bound.
        val unbound = shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.isNotEmpty()
        if (::controller.isInitialized && activity.isDestroyed && unbound) service.unbind()
    }

    fun stop() {
        if (::controller.isInitialized) {
            if (!activity.isDestroyed) controller.pause().stop().destroy()
            endBinding()
            // Keeps the looper running briefly so that work started by destroy can finish before
            // the server stops.
            run(300)
        }
        server.stop()
        // runCatching keeps a stopServer that throws, for example after a test already stopped the
        // broker, from failing the teardown.
        runCatching { broker.stopServer() }
    }

    companion object {
        const val STUDENT_TOKEN = LiveServerStandIn.STUDENT_TOKEN
        const val TITLE = "Live lesson"

        /** Saves what the view shows as a PNG. */
        fun save(view: View, file: File) {
            // Width and height are raised to at least 1, because createBitmap rejects zero sizes,
            // as for a view that was never laid out.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Creates target/ when it does not exist yet.
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        /**
         * Returns the port the OS assigned to a socket that is closed again at once.
         */
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** Idles the main looper until the condition holds; fails after the timeout. */
        fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
            // The condition is checked after each looper run before the timeout is tested, so it
            // is checked at least once; the assert fails once the deadline passes.
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                ShadowLooper.idleMainLooper()
                if (condition()) return
                assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
                Thread.sleep(20)
            }
        }
    }
}
