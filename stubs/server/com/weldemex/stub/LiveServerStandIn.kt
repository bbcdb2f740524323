// Stand-in for the v3 live server (it can't be had here): its HTTP API and its side of the room's MQTT topics.
package com.weldemex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * HTTP (127.0.0.1, [httpPort], 0 = any free port), under /api/v3: server_time (JSONP), connect_params?token=,
 * /log/logs (kept in [logs]; the log service's URL names it over HTTPS, on a port of its own), /events/<name>
 * (the lines of [eventFiles], CRLF-separated), /images/<name> (a solid placeholder PNG), and
 * POST /teacher?op=..&syncTime=.. whose body is the data of a teacher's event.
 * MQTT (the broker at [brokerHost]:[brokerPort]): each client has its own signal topic live/<room>/signal/<clientId>
 * and the room one chat topic live/<room>/chat; on a client's signal topic it answers user.login
 * (user.loginSuccess with [roomState] and the client, or user.loginFailed for a token not in [tokens]) and
 * state.query (state.result from the wall events it kept and the event files named in [blackboardFiles] /
 * [documentFiles]), and passes each teacher's event on to every logged-in client.
 * Events travel as "3|0|senderId|timestamp|syncTime|op|data".
 */
class LiveServerStandIn(
    private val brokerHost: String,
    private val brokerPort: Int,
    private val httpPort: Int = 0,
    val room: String = "1024"
) {
    val tokens = mutableMapOf(STUDENT_TOKEN to "Ann")
    var roomState: JsonObject = JsonParser.parseString(
        """{"state":{"primaryScreen":"blackboard","secondaryScreen":"camera","blackboard":{"act":"bb","page":0},
        "status":"live","mute":false}}"""
    ).asJsonObject
    val eventFiles = ConcurrentHashMap<String, List<String>>()
    val blackboardFiles = CopyOnWriteArrayList<String>()
    val documentFiles = CopyOnWriteArrayList<String>()
    val logs = CopyOnWriteArrayList<JsonObject>()
    val received = CopyOnWriteArrayList<String>()
    private val wallEvents = CopyOnWriteArrayList<String>()
    private val clients = ConcurrentHashMap<String, String>()
    private lateinit var http: HttpServer
    private lateinit var https: HttpsServer
    private lateinit var mqtt: MqttClient

    val httpUrl: String get() = "http://127.0.0.1:${http.address.port}/api"
    val chatTopic: String get() = "live/$room/chat"

    fun start(): LiveServerStandIn {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(tlsContext())
        https.createContext("/") { exchange -> exchange.use { handle(it) } }
        https.start()
        mqtt = MqttClient("tcp://$brokerHost:$brokerPort", "live-server-$room", MemoryPersistence())
        mqtt.connect(MqttConnectOptions().apply { isCleanSession = true })
        mqtt.subscribe("live/$room/signal/+") { topic, message -> onSignal(topic, String(message.payload)) }
        mqtt.subscribe(chatTopic) { _, message -> received.add(String(message.payload)) }
        return this
    }

    fun stop() {
        if (mqtt.isConnected) mqtt.disconnect()
        mqtt.close()
        http.stop(0)
        https.stop(0)
    }

    /** A teacher's event: kept when it is a wall event, passed on to every logged-in client. */
    fun teacher(op: String, data: JsonObject, syncTime: Long = 0L) {
        val message = wire("teacher", op, data, syncTime)
        if (op.startsWith("wall.")) wallEvents.add(message)
        clients.values.forEach { publish(it, message) }
    }

    /** Another client of the room chatting: its event goes straight to the room's chat topic. */
    fun chatFrom(clientId: String, data: JsonObject) = publish(chatTopic, wire(clientId, "chat.send", data, 0))

    private fun wire(sender: String, op: String, data: JsonObject, syncTime: Long) =
        "3|0|$sender|${System.currentTimeMillis()}|$syncTime|$op|$data"

    // through the topic: waits only until sent, not for the callback thread, so it may publish from inside a
    // message callback (MqttClient.publish waits for a completion that thread would deliver: a deadlock)
    private fun publish(topic: String, message: String) =
        mqtt.getTopic(topic).publish(MqttMessage(message.toByteArray()).apply { qos = 0 })

    private fun onSignal(topic: String, message: String) {
        val parts = message.split("|", limit = 7)
        if (parts.size < 7 || parts[2] == SERVER) return
        received.add(message)
        val clientId = topic.substringAfterLast('/')
        val data = JsonParser.parseString(parts[6]).asJsonObject
        when (parts[5]) {
            "user.login" -> {
                val name = tokens[data["token"]?.asString]
                if (name == null) {
                    val error = JsonObject().apply { addProperty("code", 401); addProperty("message", "登录失败：令牌无效") }
                    publish(topic, wire(SERVER, "user.loginFailed", error, 0))
                    return
                }
                clients[clientId] = topic
                val success = roomState.deepCopy()
                success.add("client", JsonObject().apply {
                    addProperty("id", clientId); addProperty("name", name); addProperty("currentRole", "student")
                })
                publish(topic, wire(SERVER, "user.loginSuccess", success, 0))
            }
            "user.logout" -> clients.remove(clientId)
            "state.query" -> publish(topic, wire(SERVER, "state.result", stateResult(data["reqId"].asString), 0))
        }
    }

    private fun stateResult(reqId: String): JsonObject {
        fun part(type: String, act: String, files: List<String>) = JsonObject().apply {
            addProperty("type", type)
            add("data", JsonObject().apply {
                add("urls", JsonArray().apply { files.forEach { add("127.0.0.1:${http.address.port}/events/$it") } })
                add("msgs", JsonArray().apply {
                    wallEvents.filter { JsonParser.parseString(it.split("|", limit = 7)[6]).asJsonObject["act"]?.asString == act }
                        .forEach { add(it) }
                })
            })
        }
        return JsonObject().apply {
            addProperty("reqId", reqId)
            add("result", JsonArray().apply {
                add(part("blackboard", "bb", blackboardFiles))
                add(part("document", "doc", documentFiles))
            })
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        when {
            path == "/api/v3/server_time" ->
                reply(exchange, 200, "getTimeJson(${System.currentTimeMillis() / 1000.0});".toByteArray())
            path == "/api/v3/connect_params" && query["token"] != null -> {
                val clientId = "client-${query["token"]}"
                val im = JsonObject().apply {
                    addProperty("server", brokerHost); addProperty("port", brokerPort)
                    addProperty("connectId", clientId); addProperty("authToken", query["token"])
                    addProperty("chatTopic", chatTopic); addProperty("signalTopic", "live/$room/signal/$clientId")
                }
                val params = JsonObject().apply {
                    addProperty("clientId", clientId)
                    addProperty("logReportUrl", "127.0.0.1:${https.address.port}/log")
                    add("im", im)
                }
                reply(exchange, 200, params.toString().toByteArray())
            }
            path == "/log/logs" && exchange.requestMethod == "POST" -> {
                logs.add(JsonParser.parseString(String(body)).asJsonObject.apply {
                    addProperty("token", exchange.requestHeaders.getFirst("X-JWT-Token"))
                })
                reply(exchange, 200, "{}".toByteArray())
            }
            path.startsWith("/events/") && eventFiles.containsKey(path.removePrefix("/events/")) ->
                reply(exchange, 200, eventFiles[path.removePrefix("/events/")]!!.joinToString("\r\n").toByteArray())
            path.startsWith("/images/") -> reply(exchange, 200, placeholderPng())
            path == "/teacher" && exchange.requestMethod == "POST" && query["op"] != null -> {
                teacher(query["op"]!!, JsonParser.parseString(String(body)).asJsonObject, query["syncTime"]?.toLong() ?: 0L)
                reply(exchange, 200, "{}".toByteArray())
            }
            else -> reply(exchange, 404, "{}".toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // a page of courseware: one solid light rectangle, 4:3
    private fun placeholderPng(): ByteArray {
        val image = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(0xF5, 0xF0, 0xDC)
        graphics.fillRect(0, 0, 400, 300)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        const val SERVER = "server"
        const val STUDENT_TOKEN = "student-token"
        private const val KEY_PASSWORD = "stand-in"

        /**
         * The log service's key and certificate for 127.0.0.1, made by the JDK's keytool once a JVM (each test
         * sandbox loads this class anew, and the JVM's TLS keeps what it trusted first); this JVM trusts it.
         */
        private val keyStore: File by lazy {
            val file = System.getProperty("stand-in.logKeyStore")?.let(::File)
                ?: File.createTempFile("log-service", ".p12").also {
                    it.delete()
                    it.deleteOnExit()
                    System.setProperty("stand-in.logKeyStore", it.path)
                    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                    ProcessBuilder(keytool, "-genkeypair", "-alias", "log", "-keyalg", "RSA", "-validity", "2",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", it.path, "-storepass", KEY_PASSWORD).inheritIO().start().waitFor()
                }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            file
        }

        private fun tlsContext(): SSLContext {
            val store = KeyStore.getInstance("PKCS12")
            keyStore.inputStream().use { store.load(it, KEY_PASSWORD.toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(store, KEY_PASSWORD.toCharArray())
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
