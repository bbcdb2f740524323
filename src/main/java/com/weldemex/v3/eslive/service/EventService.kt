package com.weldemex.v3.eslive.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.weldemex.v2.eslive.athena.communication.MQTTClient
import com.weldemex.v2.eslive.athena.communication.MQTTClientListener
import com.weldemex.v3.eslive.event.Event
import com.weldemex.v3.eslive.receiver.EventReceiver
import java.util.concurrent.Executors
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Keeps the room's MQTT connection and tells the live room what happens on it by broadcast.
 */
class EventService : Service() {

    private val binder = EventServiceBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onUnbind(intent: Intent?): Boolean {
        binder.disconnect()
        return false
    }

    inner class EventServiceBinder : Binder(), MQTTClientListener {
        // the client blocks while it connects and publishes, so it works on its own thread, in order
        private val executor = Executors.newSingleThreadExecutor()
        private var client: MQTTClient? = null

        fun connect(server: String, port: Int, connectId: String) {
            executor.execute {
                client = MQTTClient(server, port, connectId).also { it.setListener(this) }
            }
            // a connection that drops while the token is sent throws here; the lost connection is told too
            execute { it.connect() }
        }

        fun login(event: Event) = execute { it.login(event) }

        fun logout(event: Event) = execute { it.logout(event) }

        fun send(event: Event) = execute { it.send(event) }

        fun sendChat(event: Event) = execute { it.sendChat(event) }

        fun disconnect() {
            // a client that has lost its connection can't disconnect; it is closed all the same, or it reconnects
            execute {
                client = null
                try {
                    it.disconnect()
                } finally {
                    it.close()
                }
            }
        }

        private fun execute(task: (MQTTClient) -> Unit) {
            executor.execute {
                try {
                    client?.let(task)
                } catch (e: Exception) {
                    Log.e(TAG, "mqtt failed", e)
                }
            }
        }

        override fun onConnectSuccess(reconnect: Boolean, serverURI: String?) {
            broadcast(EventReceiver.ACTION_CONNECT) { it.putExtra(EventReceiver.RECONNECT, reconnect) }
        }

        override fun onMessageArrived(topic: String, message: MqttMessage) {
            broadcast(EventReceiver.ACTION_ARRIVED) {
                it.putExtra(EventReceiver.TOPIC, topic)
                it.putExtra(EventReceiver.MESSAGE, String(message.payload))
            }
        }

        override fun onDeliveryComplete(token: IMqttDeliveryToken?) {
            broadcast(EventReceiver.ACTION_DELIVERED) {}
        }

        override fun onConnectionLost(cause: Throwable?) {
            broadcast(EventReceiver.ACTION_LOST) {}
        }

        private fun broadcast(action: Int, extras: (Intent) -> Unit) {
            val intent = Intent(EventReceiver.ACTION_NAME)
            intent.putExtra(EventReceiver.ACTION, action)
            extras(intent)
            sendBroadcast(intent)
        }
    }

    companion object {
        const val TAG = "EventService"
    }
}
