/*
 * Sorts a URL the WebView is about to open into one of four actions. decide reads the scheme with
 * schemeOf. For http and https it also needs hostOf to find a host, and blocks the URL when there
 * is none. fallbackUrlOf decodes the fallback URL inside an intent URL and returns it only when
 * decide would load it as it is, so an http or host-less fallback gives null. friendlyName picks
 * the label shown when asking about an external app.
 */
package gartario.app.kobo.browser

import java.net.URI
import java.net.URLDecoder

/**
 * WebViewで開くURLの扱いを決める。
 *   - https は読み込み、http は https へ読み替える
 *   - 危険なスキームは止める
 *   - それ以外のスキームは外部アプリで開くか確認する
 *
 * Android非依存の純関数。
 */
object UrlPolicy {

    sealed class Action {
        /** WebViewへそのまま読み込む */
        object Load : Action()

        /** 外部アプリで開くか利用者に確認する */
        data class AskExternal(
            val url: String,
            val scheme: String,
        ) : Action()

        /** http → https に読み替えて読み込む */
        data class Upgrade(
            val url: String,
        ) : Action()

        /** 読み込まない */
        object Block : Action()
    }

    /** 外部へも渡さないスキーム */
    private val blocked = setOf(
        "javascript", "file", "content", "data", "blob",
        "chrome", "about", "ftp", "ws", "wss",
    )

    /** URLの先頭からスキームを取り出す（RFC 3986）。無ければ null */
    fun schemeOf(url: String): String? {
        val i = url.indexOf(':')
        // A missing colon (-1) or a leading colon (0) means there is no scheme.
        if (i <= 0) return null
        val s = url.substring(0, i)
        if (!s.matches(Regex("[A-Za-z][A-Za-z0-9+.-]*"))) return null

        return s.lowercase()
    }

    fun decide(url: String): Action {
        val s = schemeOf(url.trim()) ?: return Action.Block

        return when (s) {
            "https" ->
                if (hostOf(url) != null) Action.Load else Action.Block

            "http" ->
                if (hostOf(url) != null) {
                    Action.Upgrade("https" + url.trim().substring("http".length))
                } else {
                    Action.Block
                }

            in blocked -> Action.Block

            else -> Action.AskExternal(url, s)
        }
    }

    /** URLのホストを取り出す。取れなければ null */
    fun hostOf(url: String): String? =
        try {
            // URI gives a null host for opaque or host-less URIs, and the empty check turns an
            // empty host into null as well.
            val host = URI(url.trim()).host
            if (host.isNullOrEmpty()) null else host
        } catch (_: Exception) {
            // URIが解釈できないURLでも scheme://host の形ならホストだけは取る
            Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/?#:]+)").find(url.trim())?.groupValues?.get(1)
        }

    /**
     * intent: URLに埋め込まれた `S.browser_fallback_url` を取り出す。
     * そのまま読み込めるURLのときだけ返す。
     */
    fun fallbackUrlOf(intentUrl: String): String? {
        // The value runs up to the next semicolon, or to the end of the URL.
        val m = Regex("[;#]S\\.browser_fallback_url=([^;]+)").find(intentUrl) ?: return null

        val url = try {
            URLDecoder.decode(m.groupValues[1], "UTF-8")
        } catch (_: Exception) {
            return null
        }
        return if (decide(url) is Action.Load) url else null
    }

    /** 外部アプリの表示名。ラベルが無ければスキームから決める */
    fun friendlyName(scheme: String, appLabel: String?): String {
        if (appLabel != null) return appLabel

        return when {
            scheme == "intent" -> "ほかのアプリ"
            scheme == "market" -> "Google Play"
            scheme == "tel" -> "電話"
            scheme == "mailto" -> "メール"
            // This is tested after the exact matches, so any other scheme containing "kobo" gets
            // this label.
            scheme.contains("kobo") -> "楽天Kobo アプリ"
            else -> "ほかのアプリ"
        }
    }
}
