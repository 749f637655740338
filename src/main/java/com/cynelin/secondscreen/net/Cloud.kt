package com.cynelin.secondscreen.net

import com.cynelin.secondscreen.core.Prefs
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cloud client with two-node failover between the primary node and a
 * configured backup node.
 */
object Cloud {
    const val PRIMARY = "https://api.cynelin.riloweb.com"
    @Volatile private var activeBase: String = PRIMARY
    val BASE: String get() = activeBase
    /** True when traffic has flipped to the configured backup node. */
    val isOnBackup: Boolean get() = activeBase != PRIMARY
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Empty or unparsable bodies give an empty object, so body is never null.
     */
    private fun parse(s: String?): JSONObject = try { JSONObject(s ?: "{}") } catch (_: Exception) { JSONObject() }

    data class Resp(val ok: Boolean, val code: Int, val body: JSONObject, val error: String? = null)

    /** GET a path; [auth] adds the shared POS token. */
    fun get(path: String, auth: Boolean = true, headers: Map<String, String> = emptyMap()): Resp =
        send("GET", path, null, auth, headers)

    /** POST a JSON body; [auth] adds the shared POS token. */
    fun post(path: String, body: JSONObject?, auth: Boolean = true, headers: Map<String, String> = emptyMap()): Resp =
        send("POST", path, body, auth, headers)

    /** The node answered with a status below 500 (don't flip on such a reply). */
    private fun nodeUp(r: Resp) = r.code in 200..499

    /**
     * Route a call to the active node, flipping to the other node if the
     * active one is not up. Swaps only when the other node is up, and pins to
     * [activeBase] once it flips so calls don't bounce between nodes.
     */
    private fun send(method: String, path: String, body: JSONObject?, auth: Boolean, headers: Map<String, String> = emptyMap()): Resp {
        val first = attempt(method, path, body, auth, headers, activeBase)
        val backup = Prefs.apiBackupUrl
        // Any reply below 500, including 4xx, counts as up; with no backup configured there is
        // never a second try.
        if (nodeUp(first) || backup.isEmpty()) return first
        val other = if (activeBase == backup) PRIMARY else backup
        // Guards against a backup URL equal to PRIMARY.
        if (other == activeBase) return first
        val second = attempt(method, path, body, auth, headers, other)
        // activeBase moves only when the other node is up; if both are down the first reply is
        // returned and nothing changes.
        if (nodeUp(second)) { activeBase = other; return second }
        return first
    }

    private fun attempt(method: String, path: String, body: JSONObject?, auth: Boolean, headers: Map<String, String>, base: String): Resp {
        return try {
            val rb = body?.toString()?.toRequestBody(JSON)
            val req = Request.Builder().url(base + path).apply {
                // POST without a body sends an empty JSON body.
                if (method == "POST") post(rb ?: "".toRequestBody(JSON)) else get()
                header("Accept", "application/json")
                if (auth) Prefs.posToken?.let { header("X-POS-Token", it) }
                // Extra headers go last, so they replace Accept or the token when names match.
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            client.newCall(req).execute().use { r ->
                Resp(r.isSuccessful, r.code, parse(r.body?.string()))
            }
        } catch (e: Exception) {
            // Code 0 marks a call with no HTTP reply, which nodeUp treats as down.
            Resp(false, 0, JSONObject(), e.message)
        }
    }

    /** True when the cloud answers a health ping. */
    fun online(): Boolean = try { get("/api/health", auth = false).code in 200..499 } catch (_: Exception) { false }
}
