/*
 * Broadcast receiver base that reads an integer action code from the intent extras and dispatches
 * it to one of four abstract callbacks. A connect code calls onReconnected when the RECONNECT flag
 * is set, and onConnected otherwise. A lost code calls onDisconnected. An arrived code parses the
 * MESSAGE string with Event.fromString. Other codes, such as delivered or none, are ignored.
 */
package com.weldemex.v3.eslive.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.weldemex.v3.eslive.event.Event

abstract class EventReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_CONNECT = 2
        const val ACTION_ARRIVED = 1
        const val ACTION_LOST = 0
        const val ACTION_DELIVERED = 3
        const val ACTION_NONE = -1

        const val RECONNECT = "reconnect"

        const val ACTION_NAME = "com.weldemex.eslive.athena.receiver.MqttReceiver"
        const val ACTION = "action"
        const val TOPIC = "topic"
        const val MESSAGE = "message"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // The intent must carry extras; arrivals must also carry a MESSAGE string.
        when (intent.extras!![ACTION]) {
            ACTION_CONNECT -> {
                if (intent.extras!!.getBoolean(RECONNECT)) onReconnected()
                else onConnected()
            }
            ACTION_LOST -> {
                onDisconnected()
            }
            ACTION_ARRIVED -> {
                onEventReceived(Event.fromString(intent.extras!!.getString(MESSAGE)!!))
            }
        }
    }

    abstract fun onReconnected()

    abstract fun onConnected()

    abstract fun onEventReceived(event: Event)

    abstract fun onDisconnected()
}
