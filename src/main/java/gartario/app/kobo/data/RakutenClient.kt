/*
 * Builds a Kobo ebook search URL, fetches it over HttpURLConnection and parses the JSON into
 * ApiBook values, reporting every failure as a RakutenError. searchAll checks the query, may
 * answer from StubData, then makes at most two passes of pacer, request and status check before
 * decode. search filters that result for free trials. The pacer and parser are shared by all
 * calls.
 */
package gartario.app.kobo.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// 楽天ブックス検索(電子書籍)API v20170426 クライアント。
object RakutenClient {
    /** The JVM system property kobo.rakuten.endpoint, read once, points the client elsewhere. */
    private val ENDPOINT: String = System.getProperty(
        "kobo.rakuten.endpoint", "https://openapi.rakuten.co.jp/services/api/Kobo/EbookSearch/20170426")
    private const val APPLICATION_ID = "YOUR_RAKUTEN_APPLICATION_ID"
    const val AFFILIATE_ID = "YOUR_RAKUTEN_AFFILIATE_ID"
    private const val ACCESS_KEY = "YOUR_RAKUTEN_ACCESS_KEY"

    private val pacer = RequestPacer()
    /**
     * Unknown keys are ignored, so extra fields in a response don't make the parse fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun makeUrl(author: String, title: String, hits: Int = 30): String {
        val params = mutableListOf(
            "applicationId" to APPLICATION_ID,
            "accessKey" to ACCESS_KEY,
            "affiliateId" to AFFILIATE_ID,
            "format" to "json",
            "formatVersion" to "2",
            "sort" to "-releaseDate",
            "hits" to hits.toString()
        )
        val trimmedAuthor = author.trim()
        val trimmedTitle = title.trim()
        // Blank fields are left out rather than sent empty. searchAll makes sure at least one of
        // them remains.
        if (trimmedAuthor.isNotEmpty()) params += "author" to trimmedAuthor
        if (trimmedTitle.isNotEmpty()) params += "title" to trimmedTitle
        // URLEncoder writes a space as '+', so it is swapped for %20. A literal plus is already
        // %2B and is unaffected, e.g. 'a b+c' becomes a%20b%2Bc.
        return ENDPOINT + "?" + params.joinToString("&") { (k, v) ->
            k + "=" + URLEncoder.encode(v, "UTF-8").replace("+", "%20")
        }
    }

    // Items の各要素は Item でくるまれていてもフラットでも受け付ける
    @Throws(RakutenError.Decode::class)
    fun decode(body: String): List<ApiBook> {
        val root = try {
            json.parseToJsonElement(body).jsonObject
        } catch (_: Exception) {
            throw RakutenError.Decode
        }
        // Bad JSON, a root that isn't an object, or a missing Items array all end as Decode.
        val items = root["Items"] as? JsonArray ?: throw RakutenError.Decode
        return items.mapNotNull { el ->
            (el as? JsonObject)?.let { (it["Item"] as? JsonObject) ?: it }
        }.map { o ->
            val priceStr = (o["itemPrice"] as? JsonPrimitive)?.content?.trim()
            ApiBook(
                title = o.s("title"), subTitle = o.s("subTitle"),
                seriesName = o.s("seriesName"), author = o.s("author"),
                publisherName = o.s("publisherName"), itemNumber = o.s("itemNumber"),
                itemCaption = o.s("itemCaption"), salesDate = o.s("salesDate"),
                itemPrice = priceStr?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: 0,
                itemUrl = o.s("itemUrl"), affiliateUrl = o.s("affiliateUrl"),
                largeImageUrl = o.s("largeImageUrl")
            )
        }.filter { it.itemNumber.isNotEmpty() }
    }

    // 欠損・型違いに強い文字列取り出し: 文字列ならcontent、それ以外はtoString、なければ空
    private fun JsonObject.s(key: String): String {
        // JsonNull is itself a primitive whose toString is 'null', so that text maps to empty.
        // Numbers and booleans come back as their literal, e.g. 5 gives '5'.
        val p = this[key] as? JsonPrimitive ?: return ""
        return if (p.isString) p.content else p.toString().takeIf { it != "null" } ?: ""
    }

    // 全版(無料立ち読み版を含む)を取得。429は1回だけ2秒待って再試行し、
    // 404は0件、その他のHTTPエラーはエラーとして伝搬する
    suspend fun searchAll(author: String, title: String): List<ApiBook> {
        // A whitespace-only query is rejected here, so the API is never called with neither author
        // nor title.
        if (author.isBlank() && title.isBlank()) throw RakutenError.EmptyQuery
        // StubData が応答を持つ(作者,タイトル)ならそれを即返す。
        // それ以外は実際のAPIへ問い合わせる
        StubData.response(author.trim(), title.trim())?.let { return it }

        val urlStr = makeUrl(author, title)
        for (attempt in 0 until 2) {
            pacer.await()
            val (code, body) = withContext(Dispatchers.IO) {
                try {
                    val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000; readTimeout = 15000
                        setRequestProperty("Accept", "application/json")
                    }
                    try {
                        val code = c.responseCode
                        // The body is read only on 200. Other statuses get empty text, since
                        // HttpURLConnection's input stream throws for error codes.
                        val text = if (code == 200) c.inputStream.bufferedReader().use { it.readText() } else ""
                        code to text
                    } finally {
                        c.disconnect()
                    }
                } catch (_: IOException) {
                    // Only an IOException becomes Network, and it escapes withContext to the
                    // caller.
                    throw RakutenError.Network
                }
            }
            if (code == 404) return emptyList()
            if (code == 429 && attempt == 0) {
                delay(2000) // 混み合い(429)は2秒待って1回だけ再試行
                continue
            }
            // On the second attempt a repeated 429 also ends here as Http(429).
            if (code != 200) throw RakutenError.Http(code)
            return decode(body)
        }
        throw RakutenError.Http(429) // 再試行後も429なら混雑エラーとして伝える
    }

    // 設定に応じて無料立ち読み版を絞り込む
    suspend fun search(author: String, title: String): List<ApiBook> =
        FreeTrial.filter(searchAll(author, title), Settings.includeFreeTrial)
}
