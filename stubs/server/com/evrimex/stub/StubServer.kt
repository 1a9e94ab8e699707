/*
 * Stand-in for the app's backend (the mobile API under /api/mobile/v1/ and its tus upload
 * endpoint), which cannot be had here. One HTTP server on 127.0.0.1, all state in memory, every
 * answer computed from what was stored. It answers in the envelope ApiClient.parse reads: the
 * success flag under the key "", the payload under "data", failures under
 * "error" {code, message, fields}.
 */
package com.evrimex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** An error answer: HTTP status, error code, message and per-field messages. */
class Fail(val status: Int, val code: String, override val message: String, val fields: Map<String, String> = emptyMap()) : Exception(message)

/** One request as the routes see it. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val raw: ByteArray,
    val params: List<String>,
    val server: StubServer,
) {
    val json: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(raw)) as JsonObject }.getOrElse { throw Fail(400, "bad_request", "The body is not a JSON object.") }
    }

    fun str(key: String): String? = (json[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

    fun header(name: String): String? = headers[name.lowercase()]

    /** The signed-in session of the bearer token; fails as the real API does. */
    val session: Session by lazy { server.state.authenticate(header("authorization")) }
    val user: User get() = server.state.user(session.userId)
}

/** A raw answer, for the routes that are not JSON (tus). */
class RawReply(val status: Int, val headers: Map<String, String> = emptyMap(), val body: ByteArray = ByteArray(0))

private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any?)

class StubServer(port: Int = 0, val state: StubState = StubState()) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = mutableListOf<Route>()
    /** Every request as "METHOD path", oldest first. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        state.server = this
        http.executor = Executors.newFixedThreadPool(8)
        http.createContext("/") { exchange -> exchange.use { serve(it) } }
        installAuth(this)
        installLibrary(this)
        installUploads(this)
        installCatalog(this)
        installManage(this)
    }

    /** Adds a route; `{}` in [path] matches one path segment, handed to the handler in order. */
    fun route(method: String, path: String, handler: (Call) -> Any?) {
        val pattern = Regex(path.split("{}").joinToString("([^/]+)") { Regex.escape(it) })
        routes += Route(method, pattern, handler)
    }

    fun start(): StubServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val uri = exchange.requestURI
        val full = uri.rawPath
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
        val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val raw = exchange.requestBody.readBytes()
        log += "$method $full" + (uri.rawQuery?.let { "?$it" } ?: "")
        val reply: Any? = try {
            val path = when {
                full.startsWith(API) -> full.removePrefix(API)
                full.startsWith(TUS) -> full.removePrefix("/")
                else -> throw Fail(404, "not_found", "No such endpoint.")
            }
            if (full.startsWith(API)) state.gate(path, headers["x-app-version"])
            val match = routes.firstNotNullOfOrNull { r -> if (r.method != method) null else r.pattern.matchEntire(path)?.let { r to it } }
                ?: throw Fail(if (routes.any { it.pattern.matches(path) }) 405 else 404, "not_found", "No such endpoint.")
            val call = Call(method, path, query, headers, raw, match.second.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, this)
            synchronized(state) { match.first.handler(call) }
        } catch (f: Fail) {
            f
        } catch (e: Exception) {
            Fail(500, "server_error", e.toString())
        }
        when (reply) {
            is RawReply -> {
                reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
            }
            is Fail -> send(exchange, reply.status, buildJsonObject {
                put("", false)
                put("error", buildJsonObject {
                    put("code", reply.code)
                    put("message", reply.message)
                    if (reply.fields.isNotEmpty()) put("fields", JsonObject(reply.fields.mapValues { JsonPrimitive(it.value) }))
                })
            })
            else -> send(exchange, 200, buildJsonObject {
                put("", true)
                put("data", reply as? JsonElement ?: JsonObject(emptyMap()))
            })
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val API = "/api/mobile/v1/"
        const val TUS = "/tus/"

        /** Starts a server on the port named by the system property stub.port (0 or unset: a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(System.getProperty("stub.port", "0").toInt()).start()
            println("Stub API at ${server.baseUrl}")
        }
    }
}

fun newId(): String = UUID.randomUUID().toString()

fun now(): Instant = Instant.now()

fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
