/*
 * Links the chat fragment to room events. Text typed in the fragment goes out as a chat.send event
 * and is shown at once, while incoming chat.send events are appended as received messages. Muting
 * is tracked in two flags: room.mute and room.unmute set one, and user.mute and user.unmute set
 * the other only when they name this client. applyMuteState turns the two flags into one fragment
 * state, and onServerConnected reloads the room flag from the login state.
 */
package com.weldemex.v3.eslive.ui

import android.content.res.Resources
import android.view.View
import com.weldemex.eslive.athena.entity.IMChatMessage
import com.weldemex.v3.eslive.Api
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.NetworkState
import com.weldemex.v3.eslive.event.Event
import com.google.gson.JsonObject
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent

/**
 * 聊天区：发送与接收聊天消息，处理全员禁言和个人禁言
 *
 * chat.send 的 data: {"name": 发送者名字, "role": 发送者角色, "content": 消息内容}
 * user.mute / user.unmute 的 data: {"clientId": 被禁言的客户端 id}
 */
class ChatViewManager(
    view: View,
    resources: Resources,
    api: Api,
    lifecycleProvider: LifecycleProvider<ActivityEvent>
) : ViewManager(view, resources, api, lifecycleProvider) {

    /**
     * Setting a fragment gives it sendListener, so sends from that fragment pass through this
     * manager. A property initializer doesn't call the setter, so the initial null assigns
     * nothing.
     */
    var mChatFragment: ChatFragment? = null
        set(value) {
            field = value
            value?.listener = sendListener
        }

    // 全员禁言与个人禁言分别记录，解除其中一个时另一个仍然有效
    private var roomMuted = false
    private var userMuted = false

    /**
     * This is declared after mChatFragment but only read in its setter, which can't run before
     * construction ends, so it is already set by then.
     */
    private val sendListener = object : ChatFragment.SendListener {
        override fun onChatSend(message: IMChatMessage) {
            val data = JsonObject()
            data.addProperty("name", message.name)
            data.addProperty("role", message.role)
            data.addProperty("content", message.content)
            sendEventToServer(Event(op = "chat.send", data = data))
            // 自己的消息从服务器返回时会被丢弃，这里直接显示
            mChatFragment?.appendChat(message)
        }
    }

    /**
     * receiveServerEvent looks up handlers by op, and isSupportEvent is true for these five ops
     * only.
     */
    init {
        eventHandlers["chat.send"] = ::onChatReceived
        eventHandlers["room.mute"] = ::onRoomMute
        eventHandlers["room.unmute"] = ::onRoomUnmute
        eventHandlers["user.mute"] = ::onUserMute
        eventHandlers["user.unmute"] = ::onUserUnmute
    }

    /**
     * Each connect or reconnect takes the room mute from the login state. userMuted keeps whatever
     * the last user event set.
     */
    override fun onServerConnected() {
        mChatFragment?.networkState = NetworkState.CONNECTED
        roomMuted = LiveDataManager.roomData.state.mute
        applyMuteState()
    }

    override fun onServerDisconnected() {
        mChatFragment?.networkState = NetworkState.DISCONNECTED
    }

    /**
     * A field missing from data gives null in the message. A data that isn't a JSON object throws
     * in asJsonObject.
     */
    private fun onChatReceived(event: Event) {
        val data = event.data.asJsonObject
        mChatFragment?.appendChat(
            IMChatMessage(
                false,
                data.get("name")?.asString,
                data.get("role")?.asString,
                data.get("content")?.asString
            )
        )
    }

    private fun onRoomMute(event: Event) {
        roomMuted = true
        applyMuteState()
    }

    private fun onRoomUnmute(event: Event) {
        roomMuted = false
        applyMuteState()
    }

    /**
     * A mute aimed at another client changes nothing here.
     */
    private fun onUserMute(event: Event) {
        if (isThisClient(event)) {
            userMuted = true
            applyMuteState()
        }
    }

    private fun onUserUnmute(event: Event) {
        if (isThisClient(event)) {
            userMuted = false
            applyMuteState()
        }
    }

    /**
     * A data without clientId yields null, which never equals the non-null client id, so such an
     * event is ignored.
     */
    private fun isThisClient(event: Event): Boolean {
        return event.data.asJsonObject.get("clientId")?.asString == LiveDataManager.roomData.client.id
    }

    /**
     * Room mute outranks user mute. For example, with roomMuted and userMuted both true the
     * fragment gets muteRoom. A room.unmute then gives muteUser, and a later user.unmute gives
     * cancelMute. Without a fragment nothing is applied.
     */
    private fun applyMuteState() {
        val fragment = mChatFragment ?: return
        when {
            roomMuted -> fragment.muteRoom()
            userMuted -> fragment.muteUser()
            else -> fragment.cancelMute()
        }
    }
}
