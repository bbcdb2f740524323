/*
 * Tests the blackboard and courseware views by sending wall.* and room.changeScreen events through
 * a LiveRoomHarness. It reads pixels from the bitmaps the two ImageViews hold, which NATIVE
 * graphics mode makes real. The helpers build event bodies: line is a horizontal stroke at a
 * height fraction, undo an undo entry, wall a document with two page images, and wire a stored
 * history line. History reaches the client from server.eventFiles named in blackboardFiles or
 * documentFiles. An answer to a state query is only applied if its reqId matches.
 */
package com.weldemex.v3.eslive.ui

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.weldemex.eslive.R
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.LiveRoomHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocViewManagerTest {
    private val room = LiveRoomHarness()
    /**
     * Getters, so each use finds the view in the current activity.
     */
    private val board: ImageView get() = room.activity.findViewById(R.id.bv_blackboard)
    private val player: ImageView get() = room.activity.findViewById(R.id.resource_player)
    private fun view(id: Int): View = room.activity.findViewById(id)
    /**
     * The host and port of the server's HTTP URL, without scheme or path; used as the image domain
     * and in history URLs.
     */
    private val domain get() = room.server.httpUrl.removePrefix("http://").substringBefore("/")

    @Before
    fun setUp() {
        room.start()
    }

    @After
    fun tearDown() {
        room.stop()
    }

    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    /** A wall.draw body: a line across the board at height y. */
    private fun line(act: String, page: Int, color: Int, y: Float, no: String = "") = json(
        """{"act":"$act","no":"$no","shapeType":1,"page":$page,"thick":0.05,
        "color":"#${Integer.toHexString(color).substring(2)}","points":[{"x":0.1,"y":$y},{"x":0.9,"y":$y}]}"""
    )

    /**
     * Shape type 8 carries no points; it removes the latest stroke on that page.
     */
    private fun undo(act: String, page: Int, no: String = "") = json("""{"act":"$act","no":"$no","shapeType":8,"page":$page}""")

    /**
     * A document-open body. Its page images are read under images/<no>- on the server's domain,
     * and delta sets how the page is scaled.
     */
    private fun wall(no: String, page: Int, bottom: Float, delta: Float = 0.5f) = json(
        """{"act":"doc","no":"$no","page":$page,"pageTopPos":0,"pageBottomPos":$bottom,"delta":$delta,
        "playData":{"domain":"$domain","keyPrefix":"images/$no-","images":["p0.png","p1.png"]}}"""
    )

    /**
     * Field order: 3, 0, sender, timestamp, 0, op, JSON body.
     */
    private fun wire(time: Long, op: String, data: JsonObject) = "3|0|teacher|$time|0|$op|$data"

    /**
     * Samples the bitmap at its middle column and at fraction y of its height. y must be below 1,
     * or the row index falls outside the bitmap; a drawable that is not a BitmapDrawable fails the
     * cast.
     */
    private fun pixel(view: ImageView, y: Float): Int =
        (view.drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, (it.height * y).toInt()) }

    /**
     * Returns the page image so that a later check can tell by identity that another page replaced
     * it.
     */
    private fun openDocument(wall: JsonObject): Drawable {
        room.teacher("wall.opened", wall)
        room.waitUntil { player.background is BitmapDrawable && player.drawable != null }
        return player.background
    }

    @Test
    fun loginStateAndHistoryRedrawTheBoardAndTheOpenDocument() {
        // At login the document is primary with m1 open, and the blackboard shows page 1.
        room.server.roomState = json(
            """{"state":{"primaryScreen":"document","secondaryScreen":"camera","blackboard":{"act":"bb","page":1},
            "document":${wall("m1", 0, 0.5f)},"status":"live","mute":false}}"""
        )
        // kept by the server before this client joins: comes back in msgs
        room.teacher("wall.draw", line("bb", 1, Color.MAGENTA, 0.35f))
        // In order: red at 0.2 on page 1, then a clear of page 1, then an undo on page 0 with
        // nothing before it.
        room.server.eventFiles["bb"] = listOf(
            wire(100, "wall.draw", line("bb", 1, Color.RED, 0.2f)),
            wire(200, "wall.clear", json("""{"act":"bb","page":1,"no":""}""")),
            // the first entry of its page: nothing to undo
            wire(250, "wall.draw", undo("bb", 0))
        )
        // Blue at 0.5 and green at 0.8 on page 1; the undo removes green, the latest stroke on
        // page 1; yellow goes to page 0, which is not shown. Together with the magenta from msgs,
        // page 1 should show blue and magenta only.
        room.server.eventFiles["bb2"] = listOf(
            wire(300, "wall.draw", line("bb", 1, Color.BLUE, 0.5f)),
            wire(400, "wall.draw", line("bb", 1, Color.GREEN, 0.8f)),
            wire(500, "wall.draw", undo("bb", 1)),
            wire(600, "wall.draw", line("bb", 0, Color.YELLOW, 0.65f))
        )
        // Only m1 is open, so its red stroke shows at 0.5 and m2's blue is not drawn there.
        room.server.eventFiles["doc"] = listOf(
            wire(100, "wall.draw", line("doc", 0, Color.RED, 0.5f, "m1")),
            wire(200, "wall.draw", line("doc", 0, Color.BLUE, 0.5f, "m2"))
        )
        room.server.blackboardFiles.addAll(listOf("bb", "bb2"))
        room.server.documentFiles.add("doc")
        room.open()

        // The client has sent its state query, so the answer with the history is on its way.
        room.waitUntil { room.server.received.any { it.contains("|state.query|") } }
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals(View.INVISIBLE, board.visibility)
        room.waitUntil { pixel(board, 0.5f) == Color.BLUE }
        assertEquals(Color.MAGENTA, pixel(board, 0.35f))
        assertNotEquals(Color.RED, pixel(board, 0.2f))
        assertNotEquals(Color.GREEN, pixel(board, 0.8f))
        assertNotEquals(Color.YELLOW, pixel(board, 0.65f))
        room.waitUntil { player.background is BitmapDrawable && player.drawable != null && pixel(player, 0.5f) == Color.RED }

        // an answer to another query is dropped
        room.server.eventFiles["late"] = listOf(wire(700, "wall.draw", line("bb", 1, Color.CYAN, 0.5f)))
        val urls = JsonArray().apply { add("$domain/events/late") }
        // This answer carries a reqId the client did not send, so the cyan line in the late file
        // must not replace blue at 0.5.
        room.teacher("state.result", JsonObject().apply {
            addProperty("reqId", "an-older-query")
            add("result", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "blackboard")
                    add("data", JsonObject().apply { add("urls", urls); add("msgs", JsonArray()) })
                })
            })
        })
        room.run(500)
        assertEquals(Color.BLUE, pixel(board, 0.5f))
    }

    @Test
    fun brokenHistoryIsLoggedAndShown() {
        // a page that is not a number cannot be replayed
        room.server.eventFiles["bb"] = listOf(wire(100, "wall.draw", json("""{"act":"bb","page":"first"}""")))
        room.server.blackboardFiles.add("bb")
        room.open()
        // The error is reported both to the server log under this tag and as a toast.
        room.waitUntil { room.server.logs.any { it["logTag"].asString == "wall.bb_load_data_error" } }
        room.waitUntil { ShadowToast.getTextOfLatestToast() == room.activity.getString(R.string.load_blackboard_paint_data_error) }
    }

    @Test
    fun blackboardDrawsUndoesClearsAndTurnsPages() {
        // drawn before joining: comes with the history, which replaces what the board holds when it arrives
        room.teacher("wall.draw", line("bb", 0, Color.RED, 0.3f))
        room.open()
        // The red line drawn before joining arrives with the history.
        room.waitUntil { board.drawable != null && pixel(board, 0.3f) == Color.RED }
        // Blue goes to page 1 while page 0 is shown, so it stays off screen.
        room.teacher("wall.draw", line("bb", 1, Color.BLUE, 0.5f))
        room.teacher("wall.draw", line("bb", 0, Color.GREEN, 0.7f))
        room.waitUntil { board.drawable != null && pixel(board, 0.7f) == Color.GREEN }
        assertEquals(Color.RED, pixel(board, 0.3f))
        assertNotEquals(Color.BLUE, pixel(board, 0.5f))

        // The undo removes green, the latest stroke on page 0, and keeps the earlier red one.
        room.teacher("wall.draw", undo("bb", 0))
        room.waitUntil { pixel(board, 0.7f) != Color.GREEN }
        assertEquals(Color.RED, pixel(board, 0.3f))

        // Turning to page 1 shows its blue stroke in place of page 0's red.
        room.teacher("wall.goto", json("""{"act":"bb","page":1,"no":""}"""))
        room.waitUntil { pixel(board, 0.5f) == Color.BLUE }
        assertNotEquals(Color.RED, pixel(board, 0.3f))

        room.teacher("wall.clear", json("""{"act":"bb","page":1,"no":""}"""))
        room.waitUntil { pixel(board, 0.5f) != Color.BLUE }
    }

    @Test
    fun coursewareOpensDrawsScrollsAndTurnsPages() {
        room.open()
        val firstPage = openDocument(wall("m1", 0, 0.5f))
        // delta 0.5: the page fills the width (400x300 image -> 3/4 of the width high)
        assertEquals(player.resources.displayMetrics.widthPixels * 3 / 4, player.layoutParams.height)

        room.teacher("wall.draw", line("doc", 0, Color.RED, 0.5f, "m1"))
        // pixel() reads the stroke layer (drawable), not the page image (background), so a cleared
        // stroke reads as transparent.
        room.waitUntil { pixel(player, 0.5f) == Color.RED }
        room.teacher("wall.clear", json("""{"act":"doc","page":0,"no":"m1"}"""))
        room.waitUntil { pixel(player, 0.5f) == Color.TRANSPARENT }
        // Drawn on page 1 while page 0 is shown; it appears only after the later goto.
        room.teacher("wall.draw", line("doc", 1, Color.BLUE, 0.5f, "m1"))

        // same page: scrolls so that the page bottom shows
        room.teacher("wall.goto", json("""{"act":"doc","no":"m1","page":0,"pageTopPos":0.5,"pageBottomPos":1.0}"""))
        // Each poll advances the main looper 1 s so that the scroll animation can move the player
        // upward.
        room.waitUntil { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); player.y < 0f }
        assertTrue(player.y < -20f)

        // another page: its image is loaded and its strokes drawn
        room.teacher("wall.goto", json("""{"act":"doc","no":"m1","page":1,"pageTopPos":0,"pageBottomPos":0.5}"""))
        // A new background object means page 1's image was loaded; blue means its stored stroke
        // was drawn.
        room.waitUntil { player.background !== firstPage && pixel(player, 0.5f) == Color.BLUE }
    }

    @Test
    fun changeScreenSwitchesTheMainView() {
        room.open()
        val desktopLoading = view(R.id.ll_desktop_loading)
        // Document primary: the page player shows and the board hides.
        room.teacher("room.changeScreen", json("""{"primary":"document","secondary":"camera"}"""))
        room.waitUntil { player.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, board.visibility)

        room.teacher("room.changeScreen", json("""{"primary":"share","secondary":"camera"}"""))
        // Share primary: the desktop loading view shows.
        room.waitUntil { desktopLoading.visibility == View.VISIBLE }

        room.teacher("room.changeScreen", json("""{"primary":"blackboard","secondary":"camera"}"""))
        room.waitUntil { board.visibility == View.VISIBLE }
        // Back to the blackboard: the page player hides and the loading view goes away.
        assertEquals(View.INVISIBLE, player.visibility)
        assertEquals(View.GONE, desktopLoading.visibility)
    }

    @Test
    fun rotationAndDisplayModeRelayOutBoardAndPage() {
        room.open()
        openDocument(wall("m1", 0, 0.5f, delta = 1f))
        val res = room.activity.resources
        // delta 1: the whole page fits the container's height
        assertEquals(res.getDimensionPixelSize(R.dimen.live_video_height), player.layoutParams.height)
        assertEquals(res.displayMetrics.widthPixels, board.layoutParams.width)

        // the full screen button turns the screen; the system then reports the new configuration
        view(R.id.media_controller_full_screen).performClick()
        RuntimeEnvironment.setQualifiers("+land")
        // The configuration is copied from the application resources after the qualifier change
        // and delivered to the activity.
        room.controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        room.run(100)
        // landscape: the container is the real display turned (portrait width x height read at start)
        assertEquals(LiveDataManager.realDisplayMetrics.heightPixels, board.layoutParams.width)
        assertEquals(LiveDataManager.realDisplayMetrics.widthPixels, player.layoutParams.height)

        // the page moves to the floating window
        view(R.id.media_controller_screen_switch).performClick()
        room.run(100)
        // In the floating window, both the board width and the page height take the sub_view
        // sizes.
        assertEquals(res.getDimensionPixelSize(R.dimen.sub_view_width), board.layoutParams.width)
        assertEquals(res.getDimensionPixelSize(R.dimen.sub_view_height), player.layoutParams.height)
    }
}
