/*
 * Series jobs, driven through MainActivity with the Rakuten stand-in serving the books: the シリーズ
 * tab (groups, hiding and restoring, marking the owned volume), Home's 次の巻 and its bought button,
 * and the drill-down from a book's detail to its author and its series. Watches are seeded through
 * WatchSaver.save, as the add form does; marks through Repo.setOwned, as the series detail does.
 */
package gartario.app.kobo

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import gartario.app.kobo.data.Repo
import gartario.app.kobo.data.Series
import gartario.app.kobo.ui.WatchSaver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen keeps the drill-down rows clear of the detail's bottom action bar.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SeriesJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppRule()).around(compose)

    private val star = Series.key("星の図書館", "山田ゆき")
    private fun save(author: String, title: String = "") = runBlocking { WatchSaver.save(null, author, title, null) }
    private fun progress() = Repo.state.value.progress
    private fun await(cond: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000, condition = cond)
    private fun tab(label: String) = compose.onNode(hasContentDescription(label) and
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /** A link whose only text is [text] (covers and rows around it also show names and titles). */
    private fun link(text: String) = compose.onNode(hasClickAction() and SemanticsMatcher("only $text") {
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text)
    }).performClick()

    @Test
    fun seriesTabGroupsHidesRestoresAndMarksOwned() {
        save("山田ゆき")
        save("佐藤はる")
        tab("シリーズ")
        compose.onNodeWithText("2シリーズ").assertExists()
        compose.onNode(hasText("星の図書館") and hasClickAction()).assertExists()

        compose.onNode(hasText("海辺のカフェ") and hasClickAction()).performTouchInput { longClick() }
        compose.onNodeWithText("「海辺のカフェ」を一覧から消しますか？").assertExists()
        compose.onNodeWithText("消す").performClick()
        await { progress().any { it.hidden } }
        compose.onNodeWithText("1シリーズ").assertExists()
        compose.onNode(hasText("海辺のカフェ") and hasClickAction()).assertDoesNotExist()

        tab("マイ")
        tap("消したシリーズを戻す（1件）")
        await { progress().none { it.hidden } }
        tab("シリーズ")
        compose.onNodeWithText("2シリーズ").assertExists()

        // In 星の図書館's detail, marking 2巻 leaves 3巻 and 4巻 (released) to buy; 5巻 is upcoming.
        tap("星の図書館")
        compose.onNodeWithContentDescription("2巻まで買った").performClick()
        await { progress().any { it.key == star && it.readVolume == 2.0 } }
        compose.onNodeWithText("¥1,386").assertExists()
        assertEquals(listOf("3", "4"), compose.onAllNodes(hasText("未購入") and hasClickAction())
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }.sorted())
    }

    @Test
    fun homeNextVolumeIsMarkedBought() {
        save("山田ゆき")
        runBlocking { Repo.setOwned(star, "星の図書館", 2.0) }
        compose.onNodeWithText("次の巻").assertExists()
        compose.onNodeWithText("いま買えます", useUnmergedTree = true).assertExists()
        tap("次は3巻")
        tap("3巻まで買った")
        await { progress().single { it.key == star }.readVolume == 3.0 }
        compose.onNodeWithText("購入済み").assertExists()
        compose.onAllNodesWithText("次は4巻").fetchSemanticsNodes().single()
    }

    @Test
    fun bookDetailDrillsDownToAuthorAndSeries() {
        save("山田ゆき")
        save("", "図書") // a title watch: 星の図書館 and 鈴木透's 雨の図書室
        tab("登録")
        tap("図書")

        // An unregistered author offers the add form, prefilled with the name.
        tap("雨の図書室 特別編")
        link("鈴木透")
        compose.onNodeWithText("「鈴木透」はまだ登録していません").assertExists()
        tap("この作家を登録する")
        compose.onNodeWithText("新しく見張る").assertExists()
        compose.onNodeWithContentDescription("作者名").assert(hasText("鈴木透"))
        tap("キャンセル")
        tap("戻る")
        compose.onNodeWithContentDescription("閉じる").performClick()

        // A book's series opens the series detail; a registered author opens the watch.
        tap("星の図書館 1巻")
        tap("シリーズ「星の図書館」")
        compose.onNodeWithText("巻まで購入").assertExists()
        tap("戻る")
        link("山田ゆき")
        compose.onNodeWithText("作者「山田ゆき」").assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() {
            StandIn.stub
        }
    }
}
