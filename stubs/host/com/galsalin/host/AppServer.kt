// Stand-in for the app's server (auth, readings and boards), which this host cannot reach. One
// HTTPS server on 127.0.0.1:443 answers every host name the code uses; the build's hosts file and
// trust store (see pom.xml) point those names at it, so the code's URLs stay as they are.
//
// It keeps what is posted and computes each day's summary from that input:
//   effort   = sum over the day's heart-rate readings, in time order, of
//              max(0, bpm - 90) / 30 * (minutes until the next reading, at most 10; the last counts 1),
//              divided by 30, rounded to one decimal and capped at 21.
//   recovery = 40 * min(1, sleep minutes / 480) + 40 * min(1, HRV ms / 80)
//              + 20 * clamp((80 - resting HR) / 40, 0, 1), rounded; present once recovery is posted.
// Boards come from standin/boards.json, newest updatedAt first; pictures from standin/images/.
// Every endpoint but /refresh and the pictures needs a bearer token that this server issued.
package com.galsalin.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object AppServer {
  private class Day(val readings: MutableMap<Long, Double> = sortedMapOf()) {
    var recovery: JSONObject? = null
  }

  private val days = ConcurrentHashMap<String, Day>()
  private val accessTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
  private val refreshTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Each request as "METHOD host path body", in arrival order. */
  val received = CopyOnWriteArrayList<String>()
  private val activities = CopyOnWriteArrayList<JSONObject>()
  val boards = CopyOnWriteArrayList<JSONObject>()

  private var server: HttpsServer? = null

  @Synchronized
  fun start() {
    if (server != null) return
    val password = System.getProperty("standin.password").toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("standin.keystore")).use { keyStore.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
    val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    server =
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
          httpsConfigurator = HttpsConfigurator(ssl)
          createContext("/") { exchange -> exchange.use { handle(it) } }
          start()
        }
  }

  fun reset() {
    days.clear()
    accessTokens.clear()
    refreshTokens.clear()
    received.clear()
    activities.clear()
    boards.clear()
    val file = javaClass.classLoader!!.getResource("standin/boards.json")!!.readText()
    JSONArray(file).let { list -> (0 until list.length()).forEach { boards.add(list.getJSONObject(it)) } }
  }

  /** Signs a user in: a new access token and refresh token, as the app's login would receive. */
  fun signIn(): Pair<String, String> {
    val access = UUID.randomUUID().toString()
    val refresh = UUID.randomUUID().toString()
    accessTokens.add(access)
    refreshTokens.add(refresh)
    return access to refresh
  }

  /** Lets every access token lapse, as after their expiry; refresh tokens stay valid. */
  fun expireAccessTokens() = accessTokens.clear()

  fun summary(day: String): JSONObject {
    val data = days[day] ?: Day()
    val out = JSONObject().put("day", day).put("effort", effort(data.readings))
    data.recovery?.let { r ->
      val sleep = r.optDouble("sleepTimeInMinutes", 0.0)
      val hrv = r.optDouble("sleepHrvAvg", 0.0)
      val rhr = r.optDouble("restingHr", 0.0)
      val score =
          40 * minOf(1.0, sleep / 480) + 40 * minOf(1.0, hrv / 80) + 20 * ((80 - rhr) / 40).coerceIn(0.0, 1.0)
      out.put("recovery", score.roundToInt()).put("sleepTimeInMinutes", sleep).put("avgHRV", hrv).put("restingHr", rhr)
    }
    return out
  }

  private fun effort(readings: Map<Long, Double>): Double {
    val times = readings.keys.toList()
    var load = 0.0
    for ((i, time) in times.withIndex()) {
      val minutes = if (i + 1 < times.size) minOf(10.0, (times[i + 1] - time) / 60_000.0) else 1.0
      load += maxOf(0.0, readings.getValue(time) - 90) / 30 * minutes
    }
    return minOf(21.0, (load / 3).roundToInt() / 10.0)
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val body = exchange.requestBody.readBytes().decodeToString()
    received.add("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")} $path $body".trim())
    if (path.startsWith("/images/")) {
      val picture = javaClass.classLoader!!.getResource("standin$path")
      return if (picture == null) reply(exchange, 404, "") else reply(exchange, 200, picture.readBytes())
    }
    if (path == "/refresh") {
      val refresh = JSONObject(body).optString("refreshToken")
      if (refresh !in refreshTokens) return reply(exchange, 401, "{\"error\":\"unknown refresh token\"}")
      val access = UUID.randomUUID().toString().also { accessTokens.add(it) }
      return reply(exchange, 200, JSONObject().put("token", access).toString())
    }
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    if (token == null || token !in accessTokens) return reply(exchange, 401, "{\"error\":\"unauthorized\"}")
    val answer: JSONObject? =
        when {
          exchange.requestMethod == "POST" && path == "/effort" -> postEffort(JSONObject(body))
          exchange.requestMethod == "POST" && path == "/effort/recovery" -> {
            val json = JSONObject(body)
            days.getOrPut(json.getString("day")) { Day() }.recovery = json
            summary(json.getString("day"))
          }
          exchange.requestMethod == "GET" && path.startsWith("/effort/") -> summary(path.removePrefix("/effort/"))
          exchange.requestMethod == "POST" && path == "/activity" -> {
            activities.add(JSONObject(body))
            JSONObject().put("id", activities.size)
          }
          exchange.requestMethod == "GET" && path == "/boards/all/access" -> boardsPage(query(exchange))
          else -> null
        }
    if (answer == null) reply(exchange, 404, "{\"error\":\"not found\"}") else reply(exchange, 200, answer.toString())
  }

  private fun postEffort(json: JSONObject): JSONObject {
    val dayName = json.getString("day")
    val day = days.getOrPut(dayName) { Day() }
    synchronized(day) {
      if (json.optBoolean("clear")) day.readings.clear()
      val readings = json.getJSONArray("readings")
      for (i in 0 until readings.length()) {
        val reading = readings.getJSONObject(i)
        day.readings[reading.getLong("time")] = reading.getDouble("value")
      }
    }
    return summary(dayName)
  }

  private fun boardsPage(query: Map<String, String>): JSONObject {
    val page = query["page"]?.toInt() ?: 0
    val limit = query["limit"]?.toInt() ?: 20
    val sortKey = query["sort"] ?: "updatedAt"
    val sorted = boards.sortedBy { Instant.parse(it.getString(sortKey)) }
    val ordered = if (query["direction"].equals("DESC", ignoreCase = true)) sorted.reversed() else sorted
    val data = JSONArray()
    ordered.drop(page * limit).take(limit).forEach { board ->
      data.put(JSONObject().put("id", board.getInt("id")).put("name", board.getString("name")).put("image", board.opt("image")))
    }
    return JSONObject().put("data", data)
  }

  private fun query(exchange: HttpExchange): Map<String, String> =
      exchange.requestURI.query.orEmpty().split("&").filter { "=" in it }.associate {
        it.substringBefore("=") to it.substringAfter("=")
      }

  private fun reply(exchange: HttpExchange, status: Int, body: String) = reply(exchange, status, body.toByteArray())

  private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    exchange.responseBody.write(body)
  }
}
