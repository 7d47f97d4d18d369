/*
 * The main jobs of the app as a user meets them on its screens: the first start on Home, adding a
 * watch through the add form's live preview, a check of all watches from Home's refresh button,
 * and a book's detail (seen mark, あとで買う and Mine, the store link), with the Rakuten stand-in.
 */
package gartario.app.kobo

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import gartario.app.kobo.browser.BrowserActivity
import gartario.app.kobo.data.Book
import gartario.app.kobo.data.BookRecord
import gartario.app.kobo.data.Checker
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Settings
import gartario.app.kobo.data.Watch
import gartario.app.kobo.ui.WatchSaver
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config

/**
 * Drives MainActivity with Compose test rules under Robolectric and checks both the screen and the
 * app's shared state. Each test acts on nodes found by text or content description, then waits on
 * Repo.state, Checker.running or the semantics tree before asserting, because saves and checks
 * finish after the click returns. The rule chain fixes the order: AppRule first, then the rule
 * that stamps Settings.lastCheckAll, then the Compose rule that starts the activity. StandIn.stub
 * is read once, before any test and before all of these rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone screen, so the buttons are on it
class HomeJobsTest {
    /**
     * This rule launches MainActivity itself, so it has to be innermost in the chain:
     * Settings.lastCheckAll must already be written when the activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /** A check just done, so that the launch runs none: the tests start their checks themselves. */
    private val checked = object : ExternalResource() {
        override fun before() { Settings.lastCheckAll = System.currentTimeMillis() }
    }
    /**
     * Outer rules run first: AppRule, then checked, then compose. Putting compose before checked
     * would create the activity before the timestamp exists.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(checked).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<KoboApp>()

    /**
     * Polls the unmerged semantics tree, so text inside merged rows still counts. It returns once
     * any node contains text as a substring, and throws if none appears within 10 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 10_000) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the current Repo state once and joins the book records of every watch whose author
     * matches exactly. Callers that follow an asynchronous write poll it inside waitUntil.
     */
    private fun books(author: String) =
        Repo.state.value.watches.filter { it.author == author }.flatMap { it.books }

    @Test
    fun startsOnHomeWithTabsAndWelcome() {
        // The tabs are found by content description, and assertExists fails on the first missing
        // one.
        for (tab in listOf("新刊", "シリーズ", "登録", "マイ")) compose.onNodeWithContentDescription(tab).assertExists()
        compose.onNodeWithText("好きな作家の新刊を", substring = true).assertExists()
        compose.onNodeWithText("作家を登録する").assertExists()
    }

    @Test
    fun addsWatchFromPreviewOnceAndSaysWhenNothingIsFound() {
        // The welcome screen's button opens the add form, and its author field is found by content
        // description.
        compose.onNodeWithText("作家を登録する").performClick()
        val author = compose.onNodeWithContentDescription("作者名")
        author.performTextInput("無名の作家")
        // The preview follows the typed text, so the empty-result message has to appear before the
        // field is cleared and a known author is typed.
        waitForText("この条件では、まだ本が見つかりません")
        author.performTextClearance()
        author.performTextInput("山田ゆき")
        // Waiting for the fifth volume's title means the preview has loaded the whole result for
        // the new name.
        waitForText("星の図書館 5巻")
        compose.onNodeWithText("この条件で見張る").performClick()
        // The save finishes after the click returns, so the test waits for Repo to hold a watch
        // before it reads the watch's books.
        compose.waitUntil(10_000) { Repo.state.value.watches.isNotEmpty() }
        // Compared as sets, so the stored order does not matter. Five titles, 1巻 to 5巻, are
        // expected.
        assertEquals((1..5).map { "星の図書館 ${it}巻" }.toSet(), books("山田ゆき").map { it.book.title }.toSet())
        // After saving, the screen shows the new watch headed by its author condition, with an
        // edit button.
        waitForText("作者「山田ゆき」")
        compose.onNodeWithText("条件を編集").assertExists()

        // The same condition again, from the 登録 tab's add button: not stored a second time.
        compose.onNodeWithContentDescription("登録").performClick()
        // Typing an author who is already watched shows the already-watching notice, and the test
        // follows its link instead of saving.
        compose.onNodeWithText("登録する").performClick()
        compose.onNodeWithContentDescription("作者名").performTextInput("山田ゆき")
        compose.onNodeWithText("もう見張っています", substring = true).assertExists()
        compose.onNodeWithText("登録済みの本を見る").performClick()
        // waitForIdle lets any pending write run, so a second stored watch would show up in the
        // count, which must stay at one.
        compose.waitForIdle()
        assertEquals(1, Repo.state.value.watches.size)
    }

    @Test
    fun refreshFindsTheNewVolumeShowsCountsAndAnnounces() {
        // The permission is granted on the shadow application so that a notification can be
        // posted, since the end of the test reads the posted notices.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Saving the watch first records the books that exist now as its baseline. The assertion
        // pins that baseline at two books, none of them new.
        runBlocking { WatchSaver.save(null, "鈴木透", "", null) } // baseline: the catalog's two books
        assertEquals(2, books("鈴木透").size)
        // The book is added only after the baseline, so its item number is the only one the next
        // check can find as new.
        StandIn.add("-1", "9784300000033", "鈴木透", "朝焼けの手紙", "", "", "白灯社", "1430", "続編。")

        compose.onNodeWithContentDescription("今すぐ新刊を確認").performClick()
        // Both conditions are needed: an unseen book may appear before the run ends, and the
        // assertions must see the finished run.
        compose.waitUntil(10_000) { Repo.state.value.unseenCount > 0 && !Checker.running.value } // run ended

        // Exactly one book is unseen, the added item number; the two baseline books stay seen.
        assertEquals(listOf("9784300000033"), books("鈴木透").filter { it.isUnseen }.map { it.itemNumber })
        compose.onNodeWithContentDescription("朝焼けの手紙の詳しい情報").assertExists()
        compose.onNodeWithText("新しく見つかりました").assertExists()
        // The 新刊 tab's content description carries the unseen count, here 1.
        compose.onNodeWithContentDescription("新刊、新刊1冊").assertExists()
        // The shadow NotificationManager keeps every notice posted in this test. Exactly one is
        // expected, titled with the new book and naming the author in its text.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(listOf("朝焼けの手紙"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        assertTrue(posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("鈴木透"))
    }

    @Test
    fun bookDetailMarksSeenSavesForMineAndOpensTheStore() {
        val url = "https://books.rakuten.co.jp/rk/9784300000019/"
        val book = Book("9784300000019", title = "夜明けの手紙", author = "鈴木透", price = 1540, itemUrl = url)
        runBlocking {
            // Repo is seeded directly with one unseen book and no lookup, so the detail opens on a
            // known item number, price and URL.
            Repo.update { it.copy(watches = listOf(Watch(author = "鈴木透", books = listOf(BookRecord(book, isUnseen = true))))) }
        }
        compose.onNodeWithContentDescription("夜明けの手紙の詳しい情報").performClick()
        // Opening the detail marks the book seen. single fails if the watch holds anything other
        // than this one book.
        compose.waitUntil(10_000) { !books("鈴木透").single().isUnseen }

        compose.onNodeWithText("あとで買う").performClick()
        compose.waitUntil(10_000) { Repo.state.value.isSaved(book.itemNumber) }
        // onLast takes the last matching node when several show this text.
        compose.onAllNodesWithText("楽天Koboで見る").onLast().performClick()
        // Robolectric records started activities instead of running them. The intent must target
        // BrowserActivity and carry the book's itemUrl as EXTRA_URL.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra(BrowserActivity.EXTRA_URL))

        compose.onNodeWithContentDescription("閉じる").performClick()
        compose.onNodeWithContentDescription("マイ").performClick()
        compose.onNodeWithText("夜明けの手紙").assertExists()
        compose.onNodeWithText("合計（1冊）").assertExists()
        compose.onAllNodesWithText("\u00A51,540").assertCountEquals(2) // the row's price and the total
    }

    companion object {
        /**
         * A class-level hook, so it runs once before every rule of every test, ahead of AppRule
         * and the activity launch.
         */
        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
