/*
 * Sends app usage events to the Google Analytics Measurement Protocol from a background coroutine.
 * Every event method goes through send, which holds a mutex while it reads and updates the client
 * and session state in SharedPreferences and builds the batch. It then posts that batch as JSON
 * outside the lock. A first-ever call also emits android_first_open, and a call after the session
 * has expired also emits session_start, both ahead of the event itself.
 */
package gartario.app.kobo

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object Analytics {
    private const val MEASUREMENT_ID = "G-XXXXXXXXXX"
    private const val API_SECRET = "YOUR_API_SECRET"
    /** The JVM system property kobo.analytics.endpoint, read once, points the posts elsewhere. */
    private val ENDPOINT: String = System.getProperty("kobo.analytics.endpoint", "https://www.google-analytics.com/mp/collect")
    /**
     * The session window slides: each event moves the expiry 30 minutes ahead, so a session ends
     * only after 30 idle minutes.
     */
    private const val SESSION_TTL_MS = 30 * 60 * 1000L
    private const val APP = "kobo"

    private val version: String get() = "android-kobo-2.0.1"

    /**
     * SupervisorJob keeps one failed send from cancelling the scope for later sends, and IO suits
     * the blocking prefs and HTTP work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var prefs: SharedPreferences
    // Serialize the read-modify-write over mutable session prefs so concurrent
    // fires can't interleave and drift session boundaries.
    private val lock = Mutex()

    /**
     * Must run before any event method, or send returns without recording anything.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("ga4", Context.MODE_PRIVATE)
    }

    // Events
    fun appOpen()                 = send("app_open")
    fun watchAdded(hasTitle: Boolean, watchCount: Int) = send("watch_added", mapOf("has_title" to (if (hasTitle) 1 else 0), "watch_count" to watchCount))
    fun libraryImported(authors: Int, series: Int)     = send("library_import",  mapOf("authors" to authors, "series" to series))
    fun newBooksFound(count: Int) = send("new_books_found", mapOf("count" to count))
    fun promoClick() = send("promo_click")
    fun storeOpen() = send("store_open")

    private fun send(name: String, params: Map<String, Any> = emptyMap()) {
        if (!::prefs.isInitialized) return
        // Any exception from building or posting is swallowed, so a failed event is lost and never
        // retried.
        scope.launch {
            try {
                // Lock only the prefs mutation + payload build; do the network
                // POST outside so we never block the next call for one round-trip.
                val events = lock.withLock { buildEvents(name, params) }
                post(events)
            } catch (_: Throwable) { /* analytics must never crash the app */ }
        }
    }

    /**
     * Example: with empty prefs, a watch_added call stores a new clientId and session and returns
     * android_first_open, session_start and watch_added in that order. A second call ten minutes
     * later returns only watch_added, with the same session_id.
     */
    private fun buildEvents(name: String, params: Map<String, Any>): List<Pair<String, Map<String, Any>>> {
        val now = System.currentTimeMillis()
        val isFirstOpen = !prefs.contains("clientId")
        if (isFirstOpen) prefs.edit { putString("clientId", UUID.randomUUID().toString()) }
        var sessionId = prefs.getString("sessionId", null)
        val sessionExpiry = prefs.getLong("sessionExpiry", 0L)
        val isNewSession = sessionId == null || now >= sessionExpiry
        // The new session id is the current time in whole seconds, e.g. now = 5,000,999 ms gives
        // "5000".
        if (isNewSession) sessionId = (now / 1000L).toString()
        prefs.edit {
            putString("sessionId", sessionId)
            putLong("sessionExpiry", now + SESSION_TTL_MS)
        }
        val out = mutableListOf<Pair<String, Map<String, Any>>>()
        if (isFirstOpen) out += "android_first_open" to emptyMap()
        if (isNewSession) out += "session_start" to emptyMap()
        out += name to params
        // Adds the shared fields to every event. Because the right-hand map of + wins, an event
        // param with the same key, such as version, is replaced. sessionId is non-null here
        // because it was either read or just assigned.
        fun enrich(p: Map<String, Any>) = p + mapOf(
            "platform" to "android",
            "app" to APP,
            "version" to version,
            "session_id" to sessionId!!,
            "engagement_time_msec" to 100
        )
        return out.map { Pair(it.first, enrich(it.second)) }
    }

    private fun post(events: List<Pair<String, Map<String, Any>>>) {
        val body = JSONObject().put(
            "client_id", prefs.getString("clientId", "")!!
        ).put(
            "events", JSONArray(events.map { (n, p) ->
                JSONObject().put("name", n).put("params", JSONObject(p))
            })
        )
        val url = URL("$ENDPOINT?measurement_id=$MEASUREMENT_ID&api_secret=$API_SECRET")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // An IOException from connecting or writing propagates to send's catch, and disconnect
            // still runs.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            conn.responseCode // send the request and wait for the response
        } finally {
            conn.disconnect()
        }
    }
}
