/*
 * Keeps a bearer token and a refresh token in private SharedPreferences and sends JSON GET or POST
 * requests, adding the bearer header when a token is stored. Both public calls go through request.
 * On the first 401, request calls refreshAuthToken, which stores a new bearer token, and then
 * reissues the same call once with retry turned off. A single call therefore makes at most two
 * requests and one refresh. Every call blocks its thread through OkHttp's synchronous execute.
 */
package com.galsalin.health

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * JWT storage + authenticated HTTP for the Health Connect module.
 *
 * Tokens live in SharedPreferences "galsalin_widget_data" under the
 * key "auth_token" (and "auth_refresh_token" for the refresh token).
 *
 * On 401, refresh-and-retry-once.
 */
class HealthAuth(private val context: Context) {

    /**
     * One client serves both the main requests and the refresh call, each limited to 30-second
     * connect and read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * The preferences are looked up on each access instead of being held in a field, so each read
     * goes through the context.
     */
    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until a token has been stored.
     */
    fun readAuthToken(): String? = prefs().getString(AUTH_TOKEN_KEY, null)

    fun readRefreshToken(): String? = prefs().getString(REFRESH_TOKEN_KEY, null)

    /**
     * apply writes to disk in the background, but the in-memory value is visible at once, so the
     * retry in request reads the refreshed token.
     */
    fun storeAuthToken(token: String) {
        prefs().edit().putString(AUTH_TOKEN_KEY, token).apply()
    }

    /**
     * Returns the parsed response object, or an empty object when the response body is blank.
     */
    fun postJson(body: JSONObject, url: String): JSONObject = request(url, body)

    fun getJson(url: String): JSONObject = request(url, null)

    /**
     * Body == null → GET, otherwise POST. On 401, refresh the token once and
     * retry the request exactly once.
     */
    private fun request(url: String, body: JSONObject?, allowRetry: Boolean = true): JSONObject {
        // Read on every attempt, so the retry after a refresh picks up the newly stored token.
        val token = readAuthToken()
        // OkHttp rejects a GET that has a body, so a null body both selects GET and passes a null
        // request body.
        val method = if (body == null) "GET" else "POST"
        Log.d(TAG, "$method $url hasToken=${!token.isNullOrEmpty()} allowRetry=$allowRetry")
        val builder = Request.Builder()
            .url(url)
            .method(method, body?.toString()?.toRequestBody(jsonMediaType))
        // With no token the request goes out unauthenticated, and it only reaches the refresh path
        // if the server answers 401.
        if (!token.isNullOrEmpty()) builder.header("Authorization", "Bearer $token")

        client.newCall(builder.build()).execute().use { res ->
            val code = res.code
            // The body is read in full inside use, before the response closes; a missing body
            // becomes an empty string.
            val responseBody = res.body?.string().orEmpty()
            Log.d(TAG, "$method $url status=$code")
            // Only the first attempt may refresh. The retry passes allowRetry=false, so a second
            // 401 falls through to the status check and throws "HTTP 401", which stops any loop.
            if (allowRetry && code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.d(TAG, "401 — attempting refresh + retry")
                // A failed refresh throws without the original response body.
                if (!refreshAuthToken()) throw RuntimeException("Auth refresh failed")
                return request(url, body, allowRetry = false)
            }
            // Any status of 400 or above throws with the code and the raw body text.
            if (code >= 400) throw RuntimeException("HTTP $code: $responseBody")
            // A blank body, such as a 204 reply, yields an empty object; a body that is not a JSON
            // object makes the constructor throw JSONException.
            return if (responseBody.isBlank()) JSONObject() else JSONObject(responseBody)
        }
    }

    /**
     * Returns true only after a non-blank new bearer token has been stored.
     */
    private fun refreshAuthToken(): Boolean {
        val refreshToken = readRefreshToken()
        if (refreshToken.isNullOrEmpty()) {
            Log.d(TAG, "refresh skipped — no refresh token")
            return false
        }
        // Network and JSON parse errors all become false, which request turns into "Auth refresh
        // failed".
        return try {
            val refreshBody = JSONObject().put("refreshToken", refreshToken)
            val req = Request.Builder()
                .url(AUTH_REFRESH_URL)
                .post(refreshBody.toString().toRequestBody(jsonMediaType))
                .build()
            client.newCall(req).execute().use { res ->
                val code = res.code
                val responseBody = res.body?.string().orEmpty()
                Log.d(TAG, "refresh status=$code")
                // An error status or an empty body returns false without being logged.
                if (code < 400 && responseBody.isNotBlank()) {
                    // optString gives an empty string when the field is absent, and the blank
                    // check below catches that.
                    val newToken = JSONObject(responseBody).optString("token")
                    if (newToken.isNotBlank()) {
                        storeAuthToken(newToken)
                        true
                    } else {
                        Log.w(TAG, "refresh response missing token field")
                        false
                    }
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "refresh failed", e)
            false
        }
    }

    companion object {
        private const val TAG = "HealthModule.Auth"
        private const val HTTP_TIMEOUT_SECONDS = 30L
        /**
         * These are public, so other code can read the same preference store and keys.
         */
        const val PREFS_NAME = "galsalin_widget_data"
        const val AUTH_TOKEN_KEY = "auth_token"
        const val REFRESH_TOKEN_KEY = "auth_refresh_token"
        private const val AUTH_REFRESH_URL = "https://auth.app.example/refresh"
    }
}
