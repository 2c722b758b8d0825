/*
 * STAND-IN for the SDK's own backend, which cannot be had on this machine. A small working HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver + Gson) that serves only the endpoints XenoApi
 * calls and checks the credentials AuthInterceptor sends: merchant API keys it was started with,
 * merchant tokens and user tokens it issued itself. What it receives is kept in the lists below so
 * that the code that started it (tests, the example) can read it. The SDK reaches it through the
 * system property com.ralnotec.sdk.baseUrl (see RetrofitInstance).
 */
package com.ralnotec.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

/**
 * Each POST is routed by the end of its path, and every GET on any path returns the same 16×16
 * PNG. sdk/authenticate issues a merchant token when the body's apiKey matches a constructor key;
 * an unknown key still gets status 200, with success false. user/authenticate needs that merchant
 * token as bearer and issues a user token: guests get a fresh customer id from 5001 upward, while
 * a merchant, phone and email seen before gets its earlier id again. The events endpoint takes the
 * x-api-key header instead, screens need a merchant token, and the rest need a user token, which
 * user/unset removes.
 */
class StubBackend(vararg apiKeys: String) : AutoCloseable {

    /** A merchant known by its API key, with the in-app setup that user/inapp/fetch returns. */
    class Merchant(val apiKey: String, val id: Long) {
        @Volatile var campaigns: JsonArray = JsonArray()
        @Volatile var formats: JsonObject? = null
        @Volatile var globalMinDelay: Int = 0
        @Volatile var globalMinDelayUnit: String = "seconds"
        /** How long user/inapp/fetch takes to answer, with the campaigns it had when asked. */
        @Volatile var fetchDelayMs: Long = 0
    }

    data class Customer(val merchant: Merchant, val customerId: Long, val isAnonymous: Boolean)
    data class Stored(val merchant: Merchant, val customerId: Long, val body: JsonObject)

    val merchants: Map<String, Merchant> =
        apiKeys.mapIndexed { i, key -> key to Merchant(key, 100L + i) }.toMap()

    // What the stub received
    val userAuths = CopyOnWriteArrayList<Stored>()
    val deviceInfos = CopyOnWriteArrayList<Stored>()
    val unsets = CopyOnWriteArrayList<Customer>()
    val fetches = CopyOnWriteArrayList<Customer>()
    val dlrs = CopyOnWriteArrayList<Stored>()
    val events = CopyOnWriteArrayList<Stored>()
    val screens = CopyOnWriteArrayList<String>()
    val imageRequests = CopyOnWriteArrayList<String>()

    private val merchantTokens = ConcurrentHashMap<String, Merchant>()
    private val userTokens = ConcurrentHashMap<String, Customer>()
    private val knownCustomers = ConcurrentHashMap<String, Long>()
    private val nextCustomerId = AtomicLong(5000)
    private val nextEventId = AtomicLong(1)
    private val gson = Gson()
    private val placeholderPng: ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, 0x3366CC)
        ImageIO.write(image, "png", out)
    }.toByteArray()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, envelope(false, e.toString(), null))
            }
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun imageUrl(name: String): String = "${baseUrl}images/$name.png"

    /** Makes every user token issued so far invalid, as an expired session would be. */
    fun expireUserTokens() = userTokens.clear()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET") {
            imageRequests += exchange.requestURI.toString()
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, placeholderPng.size.toLong())
            exchange.responseBody.use { it.write(placeholderPng) }
            return
        }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

        when {
            path.endsWith("/sdk/authenticate") -> {
                val merchant = body.text("apiKey")?.let { merchants[it] }
                    ?: return reply(exchange, 200, envelope(false, "unknown api key", null))
                val token = "mt-" + UUID.randomUUID()
                merchantTokens[token] = merchant
                reply(exchange, 200, envelope(true, "ok", JsonObject().apply {
                    addProperty("merchantToken", token)
                    addProperty("sessionId", "s-" + UUID.randomUUID())
                }))
            }
            path.endsWith("/user/authenticate") -> {
                val merchant = bearer?.let { merchantTokens[it] } ?: return unauthorized(exchange)
                val phone = body.text("phone").orEmpty()
                val email = body.text("email").orEmpty()
                val guest = phone.isEmpty() && email.isEmpty()
                val customerId = if (guest) nextCustomerId.incrementAndGet()
                else knownCustomers.getOrPut("${merchant.apiKey}|$phone|$email") { nextCustomerId.incrementAndGet() }
                val token = "ut-" + UUID.randomUUID()
                userTokens[token] = Customer(merchant, customerId, guest)
                userAuths += Stored(merchant, customerId, body)
                reply(exchange, 200, envelope(true, "ok", JsonObject().apply {
                    addProperty("userToken", token)
                    addProperty("customerId", customerId)
                    addProperty("isAnonymous", guest)
                }))
            }
            path.endsWith("/events/v1/bulk/add") -> {
                val merchant = exchange.requestHeaders.getFirst("x-api-key")?.let { merchants[it] }
                    ?: return unauthorized(exchange)
                val customerId = body.getAsJsonObject("customerData")?.get("xenoCmmId")?.asLong ?: 0L
                val ids = JsonArray()
                body.getAsJsonArray("events")?.forEach { event ->
                    events += Stored(merchant, customerId, event.asJsonObject)
                    ids.add("e-" + nextEventId.getAndIncrement())
                }
                reply(exchange, 200, envelope(true, "ok", JsonObject().apply { add("eventIds", ids) }))
            }
            path.endsWith("/sdk/screens/bulk/add") -> {
                bearer?.let { merchantTokens[it] } ?: return unauthorized(exchange)
                body.getAsJsonArray("screenNames")?.forEach { screens += it.asString }
                reply(exchange, 200, envelope(true, "ok", message("registered")))
            }
            else -> {
                val customer = bearer?.let { userTokens[it] } ?: return unauthorized(exchange)
                val stored = Stored(customer.merchant, customer.customerId, body)
                when {
                    path.endsWith("/user/update-device-info") -> deviceInfos += stored
                    path.endsWith("/user/unset") -> {
                        userTokens.remove(bearer!!)
                        unsets += customer
                    }
                    path.endsWith("/user/inapp/fetch") -> return fetch(exchange, customer)
                    path.endsWith("/user/inapp/dlr") ->
                        body.getAsJsonArray("events")?.forEach {
                            dlrs += Stored(customer.merchant, customer.customerId, it.asJsonObject)
                        }
                    else -> return reply(exchange, 404, envelope(false, "no such endpoint", null))
                }
                reply(exchange, 200, envelope(true, "ok", message("done")))
            }
        }
    }

    private fun fetch(exchange: HttpExchange, customer: Customer) {
        fetches += customer
        val merchant = customer.merchant
        val campaigns = merchant.campaigns
        Thread.sleep(merchant.fetchDelayMs)
        reply(exchange, 200, envelope(true, "ok", JsonObject().apply {
            addProperty("customerId", customer.customerId)
            addProperty("merchantId", merchant.id)
            addProperty("fetchedAt", System.currentTimeMillis().toString())
            addProperty("globalMinDelay", merchant.globalMinDelay)
            addProperty("globalMinDelayUnit", merchant.globalMinDelayUnit)
            merchant.formats?.let { add("formats", it) }
            add("campaigns", campaigns)
        }))
    }

    private fun JsonObject.text(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private fun envelope(success: Boolean, message: String, data: JsonElement?) = JsonObject().apply {
        addProperty("success", success)
        addProperty("message", message)
        add("data", data)
    }

    private fun unauthorized(exchange: HttpExchange) =
        reply(exchange, 401, envelope(false, "unauthorized", null))

    private fun reply(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
