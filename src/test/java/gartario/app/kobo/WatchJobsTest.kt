/*
 * The 登録 tab's jobs, driven through MainActivity with the Rakuten stand-in serving the books:
 * the watch list (orders, reordering, deleting) and a watch's detail (books, refresh, editing and
 * merging conditions). Watches are seeded through WatchSaver.save, as the add form does.
 */
package gartario.app.kobo

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Series
import gartario.app.kobo.data.Settings
import gartario.app.kobo.data.Watch
import gartario.app.kobo.ui.WatchSaver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts from an empty model and the catalog copied back from stubs/. AppRule does this
 * in before() as the outer rule, so a line that StandIn.add appends in one test is gone by the
 * next.
 */
@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    /**
     * runBlocking waits for WatchSaver.save to return, so the watch() and watches() calls that
     * follow, such as reading the id in watchDetailShowsRefreshesEditsAndMerges, already see it.
     */
    private fun save(author: String, title: String = "") = runBlocking { WatchSaver.save(null, author, title, null) }
    private fun watches(): List<Watch> = Repo.state.value.watches
    /**
     * Matches the author text exactly and throws NoSuchElementException when no watch has it.
     */
    private fun watch(author: String) = watches().first { it.author == author }
    /**
     * Repo changes started from the UI land off the test thread, so every check on Repo.state goes
     * through this wait. It fails with a timeout after 10 s.
     */
    private fun await(cond: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, condition = cond)
    private fun role(r: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, r)
    private fun tab(label: String) = compose.onNode(hasContentDescription(label) and role(Role.Tab)).performClick()
    private fun card(name: String) = compose.onNode(hasText(name) and hasClickAction())
    /**
     * Compares on-screen order by y position in the root, where smaller means higher. waitForIdle
     * lets a re-sort or move finish laying out before the read. card(name) must match exactly one
     * node, or fetchSemanticsNode throws.
     */
    private fun top(name: String): Float {
        compose.waitForIdle()
        return card(name).fetchSemanticsNode().positionInRoot.y
    }

    @Test
    fun watchListOrdersReordersAndDeletes() {
        save("鈴木透")
        save("山田ゆき")
        // A bought-up-to mark on 星の図書館 leaves 山田ゆき with unbought volumes (2, 3, 4).
        runBlocking { Repo.setOwned(Series.key("星の図書館", "山田ゆき"), "星の図書館", 1.0) }
        tab("登録")
        compose.onNodeWithText("2件を見張っています").assertExists()
        assertTrue("manual order keeps the order of adding", top("鈴木透") < top("山田ゆき"))
        // 星の図書館 5巻 is upcoming, so the count stays at 3 rather than 4.
        compose.onNodeWithText("未購入 3").assertExists()

        compose.onNodeWithText("新刊・未購入が先").performClick()
        assertTrue("attention order puts unbought first", top("山田ゆき") < top("鈴木透"))
        // The sort choice is kept in Settings as well as on screen.
        assertTrue(Settings.watchSortAttention)
        compose.onNodeWithText("自分の順").performClick()
        assertTrue(top("鈴木透") < top("山田ゆき"))

        compose.onNodeWithText("並べ替え").performClick()
        // In manual order 鈴木透 is the first row, so its 下へ button swaps the two watches. The new
        // order is written to Repo asynchronously, hence the await before the position check.
        compose.onAllNodes(hasContentDescription("下へ")).onFirst().performClick()
        await { watches().sortedBy { it.order }.map { it.author } == listOf("山田ゆき", "鈴木透") }
        assertTrue(top("山田ゆき") < top("鈴木透"))

        // Deleting goes through a confirmation dialog. The watch leaves Repo only after 消す is
        // pressed.
        compose.onNodeWithContentDescription("鈴木透の登録を消す").performClick()
        compose.onNodeWithText("「鈴木透」の登録を消しますか？").assertExists()
        compose.onNodeWithText("消す").performClick()
        await { watches().map { it.author } == listOf("山田ゆき") }
        compose.onNodeWithText("1件を見張っています").assertExists()
    }

    @Test
    fun watchDetailShowsRefreshesEditsAndMerges() {
        save("山田ゆき")
        save("鈴木透")
        // The id is taken before any edits so the merge can be checked to keep this watch and not
        // the edited one.
        val yamada = watch("山田ゆき").id
        tab("登録")
        card("山田ゆき").performClick()
        compose.onNodeWithText("配信済み").assertExists()
        card("星の図書館 5巻").assertExists() // upcoming (in 12 days)
        card("星の図書館 1巻").assertExists() // released

        // A volume added to the catalog comes in with a pull on the detail, marked new.
        StandIn.add("20", "9784100000066", "山田ゆき", "星の図書館 6巻", "", "星の図書館", "青葉書房", "693", "第六巻。")
        compose.onRoot().performTouchInput { swipeDown() }
        await { watch("山田ゆき").books.any { it.itemNumber == "9784100000066" } }
        // A book that first turns up in a refresh of a watch that already has books is flagged
        // isUnseen.
        assertTrue(watch("山田ゆき").books.first { it.itemNumber == "9784100000066" }.isUnseen)
        card("星の図書館 6巻").assertExists()

        // Editing 鈴木透's condition replaces its books with the new condition's.
        compose.onNode(hasText("登録") and role(Role.Button)).performClick()
        card("鈴木透").performClick()
        edit("佐藤はる", "この条件に直す")
        // The new condition's books arrive only after a fetch, so the check waits until the watch
        // under 佐藤はる has any books.
        await { watches().any { it.author == "佐藤はる" && it.books.isNotEmpty() } }
        assertTrue(watch("佐藤はる").books.all { it.book.author == "佐藤はる" })
        card("海辺のカフェ(1)").assertExists()

        // Editing it to 山田ゆき's condition folds it into that watch.
        edit("山田ゆき", "まとめて直す")
        await { watches().size == 1 }
        val left = watches().single()
        assertEquals(yamada, left.id)
        // The survivor holds the union of both watches' books.
        assertEquals(setOf("山田ゆき", "佐藤はる"), left.books.map { it.book.author }.toSet())
        compose.onNodeWithText("作者「山田ゆき」").assertExists()
    }

    /**
     * Opens the condition form on the current watch detail and replaces the author field. It then
     * presses the given button: この条件に直す when the condition is new, まとめて直す when it matches another
     * watch. It returns once the form titled 条件を直す has closed.
     */
    private fun edit(author: String, button: String) {
        compose.onNodeWithText("条件を編集").performClick()
        compose.onNodeWithContentDescription("作者名").performTextReplacement(author)
        compose.onNodeWithText(button).performClick()
        await { compose.onAllNodesWithText("条件を直す").fetchSemanticsNodes().isEmpty() } // saved, form closed
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
