/*
 * Callbacks an MQTT connection reports through: connect success or loss, arriving messages with
 * their topic, and completed deliveries.
 */
package com.weldemex.v2.eslive.athena.communication

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttMessage

interface MQTTClientListener {
    fun onConnectSuccess(reconnect: Boolean, serverURI: String?)
    fun onMessageArrived(topic: String, message: MqttMessage)
    fun onDeliveryComplete(token: IMqttDeliveryToken?)
    fun onConnectionLost(cause: Throwable?)
}
