/*
 * Importing authors and series marks from the Kobo purchase history: ImportActivity driven through
 * its WebView, with the page's script results answered by the test (Robolectric runs no JavaScript).
 */
package gartario.app.kobo

import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import gartario.app.kobo.browser.ImportActivity
import gartario.app.kobo.browser.LibraryScripts
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Watch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportJobTest {
    private val compose = createAndroidComposeRule<ImportActivity>()

    /** 山田ゆき is already watched, so the review marks that author as registered. */
    private val registered = object : ExternalResource() {
        override fun before() = runBlocking {
            Repo.update { it.copy(watches = listOf(Watch(author = "山田ゆき"))) }
            Unit
        }
    }

    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(registered).around(compose)

    private val web: WebView by lazy { findWeb(compose.activity.window.decorView)!! }
    private var lastAnswered: ValueCallback<String>? = null

    /** Waits for the activity to evaluate [script] and hands it [result] as the page would. */
    private fun answer(script: String, result: String) {
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            val s = shadowOf(web)
            s.lastEvaluatedJavascript == script && s.lastEvaluatedJavascriptCallback !== lastAnswered
        }
        val callback = shadowOf(web).lastEvaluatedJavascriptCallback
        lastAnswered = callback
        compose.runOnUiThread { callback.onReceiveValue(result) }
    }

    /** evaluateJavascript hands back the JSON text of the script's (string) value. */
    private fun js(s: String) = JsonPrimitive(s).toString()
    private fun state(count: Int) = js("""{"login":false,"count":$count,"total":$count,"sig":"s$count"}""")
    private fun item(n: Int, title: String, author: String) =
        JsonPrimitive("""<li><a href="https://books.rakuten.co.jp/rk/$n/">$title</a><span>$author</span></li>""")

    private fun text(s: String) = compose.onNodeWithText(s, substring = true)
    private fun count(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().size
    private fun waitFor(s: String) = compose.waitUntil(10_000) { count(s) > 0 }

    @Test
    fun readsTheHistoryAndRegistersTheChosenAuthors() {
        val items = listOf(
            item(1, "海辺のカフェ(1)", "佐藤はる"),
            item(2, "海辺のカフェ(2)", "佐藤はる"),
            item(3, "海辺のカフェ(1) 試し読み版", "佐藤はる"),
            item(4, "星の図書館 3巻", "山田ゆき"),
            item(5, "夜明けの手紙", "鈴木透"),
        )
        answer(LibraryScripts.state, state(items.size))
        waitFor("本の一覧が見つかりました")

        // Back while reading cancels it and offers the start button again.
        text("読み込みを始める").performClick()
        waitFor("冊読み込みました")
        lastAnswered = shadowOf(web).lastEvaluatedJavascriptCallback // the cancelled run's, left unanswered
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("読み込みを始める")
        assertEquals(0, count("冊読み込みました"))

        text("読み込みを始める").performClick()
        repeat(4) { answer(LibraryScripts.prepare, js("ready")) } // the app runs the prepare script four times
        answer(LibraryScripts.read, js(JsonArray(items).toString()))
        answer(LibraryScripts.state, state(items.size))

        waitFor("登録する作者を選んでください")
        text("5冊を読み込みました（雑誌・アンソロジー・お試し版など1冊は除きました）").assertExists()
        text("シリーズの購入済み 2件").assertExists()
        compose.onNode(hasText("山田ゆき（1冊）") and hasText("登録済み")).assertExists()
        text("佐藤はる（2冊）").assertExists()
        text("作者2人を登録する").assertExists()
        text("鈴木透（1冊）").performClick()
        text("作者1人を登録する").performClick()

        waitFor("作者1人を登録、シリーズ2件に購入済みの印")
        // The baseline runs in the app's scope; idle the main looper while waiting for it.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            Repo.state.value.watches.any { it.author == "佐藤はる" && it.books.isNotEmpty() }
        }
        val data = Repo.state.value
        assertEquals(listOf("山田ゆき", "佐藤はる"), data.watches.sortedBy { it.order }.map { it.author })
        val added = data.watches.single { it.author == "佐藤はる" }
        assertTrue(!added.needsBaseline && added.books.none { it.isUnseen })
        assertTrue(added.books.any { it.book.title == "海辺のカフェ(3)" })
        assertEquals(mapOf("海辺のカフェ" to 2.0, "星の図書館" to 3.0), data.progress.associate { it.name to it.readVolume })
    }

    private fun findWeb(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWeb(v.getChildAt(it)) }
        else -> null
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
