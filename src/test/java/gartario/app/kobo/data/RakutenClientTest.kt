/*
 * RakutenClient: decoding search results, and searchAll's paths over HTTP. RakutenClientTest runs
 * against the stand-in; RakutenClientRetryTest gets a sandbox of its own (a distinct
 * instrumentedPackages makes Robolectric build one), so its RakutenClient reads an endpoint that
 * points at a loopback server answering 429 and 500, which the stand-in never does.
 */
package gartario.app.kobo.data

import com.sun.net.httpserver.HttpServer
import gartario.app.kobo.AppRule
import gartario.app.kobo.StandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class RakutenClientTest {
    @get:Rule val app = AppRule()

    @Test fun decodeReadsFlatAndWrappedItemsAndRejectsBadJson() {
        val books = RakutenClient.decode("""{"count":4,"Items":[
            {"Item":{"itemNumber":"9784100000011","title":"星の図書館 1巻","author":"山田ゆき","publisherName":"青葉書房",
              "itemCaption":"c","salesDate":"2024年12月22日","itemPrice":660,"largeImageUrl":"i","extra":1}},
            {"itemNumber":9784100000028,"itemPrice":"693"}, {"itemNumber":"3","itemPrice":550.0}, {"title":"番号なし","itemPrice":1}]}""")
        assertEquals(ApiBook(title = "星の図書館 1巻", author = "山田ゆき", publisherName = "青葉書房", itemNumber = "9784100000011",
            itemCaption = "c", salesDate = "2024年12月22日", itemPrice = 660, largeImageUrl = "i"), books[0])
        assertEquals(listOf("9784100000028" to 693, "3" to 550), books.drop(1).map { it.itemNumber to it.itemPrice })
        listOf("<html>", "{}").forEach { assertThrows(RakutenError.Decode::class.java) { RakutenClient.decode(it) } }
    }

    @Test fun searchAllAnswersEmptyOnNotFoundAndRefusesAnEmptyQuery() = runBlocking {
        assertEquals(4, RakutenClient.searchAll("佐藤はる", "海辺のカフェ").size)
        assertEquals(emptyList<ApiBook>(), RakutenClient.searchAll("存在しない作者", ""))
        assertThrows(RakutenError.EmptyQuery::class.java) { runBlocking { RakutenClient.searchAll(" ", "  ") } }
        Unit
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() { StandIn.stub }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["gartario.app.kobo.data.retrysandbox"])
class RakutenClientRetryTest {
    @get:Rule val app = AppRule()

    @Test fun searchAllRetriesOneBusyAnswerAndReportsOtherErrors() = runBlocking {
        fun answer(vararg c: Int) { hits.set(0); codes.addAll(c.toList()) }
        answer(429, 200)
        assertEquals(listOf("9"), RakutenClient.searchAll("a", "").map { it.itemNumber })
        assertEquals(2, hits.get())
        answer(429, 429)
        assertEquals(429, assertThrows(RakutenError.Http::class.java) { runBlocking { RakutenClient.searchAll("a", "") } }.code)
        answer(500)
        assertEquals(500, assertThrows(RakutenError.Http::class.java) { runBlocking { RakutenClient.searchAll("a", "") } }.code)
        assertEquals(1, hits.get())
    }

    companion object {
        private const val ENDPOINT = "kobo.rakuten.endpoint"
        private val codes = ConcurrentLinkedQueue<Int>()
        private val hits = AtomicInteger()
        private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                hits.incrementAndGet()
                val code = codes.poll() ?: 500
                val body = """{"Items":[{"itemNumber":"9"}]}""".toByteArray()
                ex.sendResponseHeaders(code, if (code == 200) body.size.toLong() else -1)
                if (code == 200) ex.responseBody.write(body)
                ex.close()
            }
        }

        /** Points this sandbox's RakutenClient at the server, then gives the property back to the other sandboxes. */
        @BeforeClass @JvmStatic fun standIn() {
            val prior = System.getProperty(ENDPOINT)
            StandIn.stub
            val standIn = System.getProperty(ENDPOINT)
            server.start()
            System.setProperty(ENDPOINT, "http://127.0.0.1:${server.address.port}/search")
            RakutenClient.makeUrl("a", "")
            System.setProperty(ENDPOINT, prior ?: standIn)
        }

        @AfterClass @JvmStatic fun stop() { server.stop(0) }
    }
}
