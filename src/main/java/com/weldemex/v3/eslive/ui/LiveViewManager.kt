/*
 * Plays the room's video stream and shows a status text over it. It copies the server's stream
 * time into LiveStreamTimer and turns main-screen moves into and out of the share screen into
 * local desktop_share_start and desktop_share_end events. On connect it takes the status, stream
 * and main screen from the login state. After that, stream.create, stream.updateTime and
 * room.changeScreen events keep them current.
 */
package com.weldemex.v3.eslive.ui

import android.content.res.Resources
import android.util.Log
import android.view.View
import android.widget.TextView
import com.weldemex.eslive.R
import com.weldemex.eslive.athena.player.IjkVideoView
import com.weldemex.v3.eslive.Api
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.RoomStatus
import com.weldemex.v3.eslive.ScreenType
import com.weldemex.v3.eslive.data.LiveStreamTimer
import com.weldemex.v3.eslive.event.Event
import com.google.gson.JsonObject
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent

class LiveViewManager(
    view: View,
    resources: Resources,
    api: Api,
    lifecycleProvider: LifecycleProvider<ActivityEvent>
) : ViewManager(view, resources, api, lifecycleProvider) {
    private val videoView: IjkVideoView = view.findViewById(R.id.video_view)
    private val statusView: TextView = view.findViewById(R.id.tv_video_status)

    // The main screen as this manager last saw it, so a change away from "share" is noticed
    // whatever order the managers handle room.changeScreen in.
    private var primaryScreen: String? = null

    init {
        eventHandlers["stream.create"] = ::onStreamCreate
        eventHandlers["stream.updateTime"] = ::onStreamUpdateTime
        eventHandlers["room.changeScreen"] = ::onChangeScreen
    }

    /**
     * This seeds primaryScreen so later changeScreen events compare against the state at connect.
     * A room already sharing raises desktop_share_start here, because no change event will report
     * it.
     */
    override fun onServerConnected() {
        val state = LiveDataManager.roomData.state
        primaryScreen = state.primaryScreen
        if (primaryScreen == ScreenType.SHARE) sendEventToLocal(Event(0, 0, "desktop_share_start"))
        showStatus(state.status)
        val stream = state.stream
        if (state.status == RoomStatus.LIVE && stream != null) {
            play(stream)
        }
    }

    /**
     * Unknown statuses and LIVE map to 0, which hides the text. For example, PAUSE shows
     * live_no_pause.
     */
    private fun showStatus(status: String) {
        val textId = when (status) {
            RoomStatus.UN_START -> R.string.live_no_start
            RoomStatus.PAUSE -> R.string.live_no_pause
            RoomStatus.CLOSED -> R.string.live_end
            else -> 0
        }
        if (textId == 0) {
            statusView.visibility = View.GONE
        } else {
            statusView.setText(textId)
            statusView.visibility = View.VISIBLE
        }
    }

    /**
     * The event carries only the stream, so the room is taken as live and the status text is
     * hidden before playing.
     */
    private fun onStreamCreate(event: Event) {
        showStatus(RoomStatus.LIVE)
        play(event.data.asJsonObject)
    }

    private fun play(stream: JsonObject) {
        // A stream object without url is skipped and nothing plays.
        val url = stream["url"]?.asString ?: return
        Log.d(TAG, "play stream $url")
        videoView.setVideoPath(url)
        videoView.start()
    }

    private fun onStreamUpdateTime(event: Event) {
        // The event must carry time. The field is @Volatile, so readers on other threads see the
        // new value.
        LiveStreamTimer.time = event.data.asJsonObject["time"].asLong
    }

    /**
     * Only a move across share raises an event. For example, blackboard to share raises start and
     * share to doc raises end, while share to share or doc to blackboard raises nothing.
     */
    private fun onChangeScreen(event: Event) {
        val primary = event.data.asJsonObject["primary"].asString
        if (primary == ScreenType.SHARE && primaryScreen != ScreenType.SHARE) {
            sendEventToLocal(Event(0, 0, "desktop_share_start"))
        } else if (primary != ScreenType.SHARE && primaryScreen == ScreenType.SHARE) {
            sendEventToLocal(Event(0, 0, "desktop_share_end"))
        }
        primaryScreen = primary
    }

    companion object {
        const val TAG = "LiveViewManager"
    }
}
