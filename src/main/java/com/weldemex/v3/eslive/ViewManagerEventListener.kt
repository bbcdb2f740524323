package com.weldemex.v3.eslive

import com.weldemex.v3.eslive.event.Event
import rx.Observable

/**
 * Events the view managers raise: local ones go to the live room, chat to the chat topic, the rest
 * to the server's signal topic.
 */
class ViewManagerEventListener(private val activity: LiveActivity) : (Observable<Event>) -> Unit {
    override fun invoke(events: Observable<Event>) {
        events.subscribe({
            when (it.op) {
                "video_toast" -> activity.onToastInfo(it)
                "desktop_share_start" -> activity.onDesktopShareStart()
                "desktop_share_end" -> activity.onDesktopShareEnd()
                "chat.send" -> activity.eventServiceBinder?.sendChat(it)
                else -> activity.eventServiceBinder?.send(it)
            }
        }, { it.printStackTrace() })
    }
}
