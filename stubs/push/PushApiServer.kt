package stubs.push

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the two push hosts the app talks to, which can't be had here: the push API
 * (POST push-api/list|set|reg|ureg with {deviceId, tagSourceId[]}; it keeps each device's topic
 * subscriptions) and the push-config host (push/config.json, push/teams.json, push/matches.json:
 * the JSON it is given). It listens on 127.0.0.1 only and stops by itself after [lifetimeSeconds].
 */
class PushApiServer(
    var config: String,
    private val teams: String = "[]",
    private val matches: String = "[]",
    lifetimeSeconds: Long = 120,
) : AutoCloseable {
    /** Each device's subscribed topics, by device id (the FCM token). */
    val subscriptions: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "push-api-stub").apply { isDaemon = true } }

    /** The base URL to set as the app's home URL. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/push-api/") { handleApi(it) }
        server.createContext("/push/") { exchange ->
            when (exchange.requestURI.path) {
                "/push/config.json" -> respond(exchange, if (config.isEmpty()) 500 else 200, config)
                "/push/teams.json" -> respond(exchange, 200, teams)
                "/push/matches.json" -> respond(exchange, 200, matches)
                else -> respond(exchange, 404, "")
            }
        }
        server.executor = executor
        server.start()
        executor.schedule({ server.stop(0) }, lifetimeSeconds, TimeUnit.SECONDS)
    }

    fun tagsOf(deviceId: String): Set<String> = subscriptions[deviceId]?.toSet() ?: emptySet()

    private fun handleApi(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val device = body.getString("deviceId")
        val ids = body.optJSONArray("tagSourceId")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        val tags = subscriptions.getOrPut(device) { Collections.synchronizedSet(LinkedHashSet()) }
        when (exchange.requestURI.path.substringAfterLast('/')) {
            "list" -> {
                val rows = JSONArray()
                tags.toList().forEach { rows.put(JSONObject().put("sourceId", it)) }
                return respond(exchange, 200, rows.toString())
            }
            "set" -> { tags.clear(); tags.addAll(ids ?: emptyList()) }
            "reg" -> tags.addAll(ids ?: emptyList())
            "ureg" -> if (ids == null) tags.clear() else tags.removeAll(ids.toSet())
            else -> return respond(exchange, 404, "")
        }
        respond(exchange, 200, "OK")
    }

    private fun respond(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }
}
