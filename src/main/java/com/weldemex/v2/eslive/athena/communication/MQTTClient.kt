/*
 * Wraps a Paho MqttClient for a live session. connect opens a blocking connection to a tcp broker
 * built from url and port, using a clean session, a 20 s keep-alive and automatic reconnect. It
 * then publishes the auth token from LiveDataManager.connectParams at QoS 1 and subscribes to that
 * object's chat and signal topics. Outgoing events go out as their toString bytes on the signal
 * topic (send, login, logout) or the chat topic (sendChat). Broker callbacks pass through an inner
 * handler to an optional MQTTClientListener, so setListener must come before connect for connect
 * failures to be reported.
 */
package com.weldemex.v2.eslive.athena.communication

import android.util.Log
import com.weldemex.v3.eslive.LiveDataManager
import com.weldemex.v3.eslive.event.Event
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

class MQTTClient(val url: String, val port: Int, val clientId: String) : Client {

    private val TAG = "MQTTClient"
    /**
     * The backslash stops Kotlin string templating, so these are literal topic names that start
     * with a dollar sign.
     */
    private val TOKEN_UPLOAD = "\$SYS/uploadToken"
    private val TOKEN_EXPIRE_NOTICE = "\$SYS/tokenExpireNotice"
    private val TOKEN_INVALID_NOTICE = "\$SYS/tokenInvalidNotice"

    /**
     * Stays null until connect, so disconnect, close and the publish methods do nothing before
     * that.
     */
    private var mMqttClient: MqttClient? = null
    private val mMqttCallback: MqttCallbackExtended = MQTTCallbackHandler()
    /**
     * One options object is kept for the whole client. init fills in the fixed settings, and each
     * connect sets only the server URI.
     */
    private val mConnectOption = MqttConnectOptions()
    private var mListener: MQTTClientListener? = null

    init {
        mConnectOption.apply {
            this.isCleanSession = true
            // The keep-alive interval is in seconds.
            this.keepAliveInterval = 20
            this.isAutomaticReconnect = true
        }
    }

    fun setListener(listener: MQTTClientListener) {
        this.mListener = listener
    }

    override fun connect() {
        val brokerUri = "tcp://$url:$port"
        // The options hold the same single URI passed to the client, so there is exactly one
        // broker to try.
        mConnectOption.serverURIs = arrayOf(brokerUri)
        // MemoryPersistence keeps in-flight QoS state only in memory, so that state does not
        // survive the process.
        mMqttClient = MqttClient(brokerUri, clientId, MemoryPersistence())
        mMqttClient?.apply {
            setCallback(mMqttCallback)
            try {
                // This is a blocking connect. On MqttException the listener gets onConnectionLost
                // with the exception, and the token upload and subscriptions are skipped.
                connect(mConnectOption)
            } catch (e: MqttException) {
                e.printStackTrace()
                mListener?.onConnectionLost(e)
                return
            }

            val tokenJson = JSONObject().apply {
                this.put("token", LiveDataManager.connectParams.im.authToken)
                this.put("type", "RW")
            }.toString()

            val message = MqttMessage(tokenJson.toByteArray()).apply {
                qos = 1
            }

            // waitForCompletion blocks until the QoS 1 publish finishes, so the token is delivered
            // before the subscriptions are made.
            getTopic(TOKEN_UPLOAD).publish(message).waitForCompletion()

            // Both topics are subscribed at QoS 0.
            subscribe(arrayOf(LiveDataManager.connectParams.im.chatTopic, LiveDataManager.connectParams.im.signalTopic), intArrayOf(0,0))
        }
    }

    override fun disconnect() {
        mMqttClient?.disconnect()
    }

    override fun login(event: Event) {
        send(event)
    }

    override fun logout(event: Event) {
        send(event)
    }

    override fun send(event: Event) {
        mMqttClient?.apply {
            // MqttMessage is built without setting qos, so Paho's default QoS applies. The payload
            // uses the platform default charset.
            publish(LiveDataManager.connectParams.im.signalTopic, MqttMessage(event.toString().toByteArray()))
        }
    }

    override fun sendChat(event: Event) {
        mMqttClient?.apply {
            publish(LiveDataManager.connectParams.im.chatTopic, MqttMessage(event.toString().toByteArray()))
        }
    }

    override fun close() {
        mMqttClient?.close()
    }

    /**
     * This is an inner class, so it reads the outer mListener at callback time and also reaches a
     * listener set after construction.
     */
    private inner class MQTTCallbackHandler : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            mListener?.onConnectSuccess(reconnect, serverURI)
        }

        override fun messageArrived(topic: String, message: MqttMessage) {
            // The two token notice topics are only logged here and never reach the listener. Every
            // other topic is forwarded.
            when (topic) {
                TOKEN_INVALID_NOTICE -> Log.d(TAG, "mqtt token is valid")
                TOKEN_EXPIRE_NOTICE -> Log.d(TAG, "mqtt token expire notice")
                else -> mListener?.onMessageArrived(topic, message)
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            mListener?.onDeliveryComplete(token)
        }

        override fun connectionLost(cause: Throwable?) {
            mListener?.onConnectionLost(cause)
        }
    }

}
