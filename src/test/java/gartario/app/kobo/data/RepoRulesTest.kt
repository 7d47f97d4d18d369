/* Repo.move and Repo.markSeen on the stored model, and WatchSaver folding a saved condition into the watch that has it. */
package gartario.app.kobo.data

import gartario.app.kobo.AppRule
import gartario.app.kobo.StandIn
import gartario.app.kobo.ui.WatchSaver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoRulesTest {
    @get:Rule val app = AppRule()

    private fun rec(n: String, unseen: Boolean) = BookRecord(Book(n, "本 $n"), 1, unseen)
    private suspend fun seed(vararg w: Watch) = Repo.update { it.copy(watches = w.toList()) }
    private fun watches() = Repo.state.value.watches

    @Test fun moveReordersAndRenumbersWithinBounds() = runBlocking {
        val (a, b, c) = listOf("A" to 0, "B" to 5, "C" to 9).map { (n, o) -> Watch(author = n, order = o) }
        seed(b, c, a)
        Repo.move(c.id, -1)
        val moved = listOf("A" to 0, "C" to 1, "B" to 2)
        assertEquals(moved, watches().sortedBy { it.order }.map { it.author to it.order })
        listOf(a.id to -1, b.id to 1, "none" to 1).forEach { (id, d) -> Repo.move(id, d) }
        assertEquals(moved, watches().sortedBy { it.order }.map { it.author to it.order })
    }

    @Test fun markSeenClearsTheBookInEveryWatch() = runBlocking {
        seed(Watch(author = "A", books = listOf(rec("1", true), rec("2", true))), Watch(author = "B", books = listOf(rec("1", true))))
        Repo.markSeen("1")
        assertEquals(listOf(listOf("1" to false, "2" to true), listOf("1" to false)),
            watches().map { w -> w.books.map { it.itemNumber to it.isUnseen } })
    }

    @Test fun savingAConditionAnotherWatchHasMergesIntoIt() = runBlocking {
        val keep = Watch(author = "山田ゆき", order = 0, books = listOf(rec("1", false)))
        val edit = Watch(author = "佐藤はる", order = 1, books = listOf(rec("1", true), rec("2", false)), needsBaseline = true)
        seed(keep, edit)
        assertEquals(keep.id, WatchSaver.save(null, " 山田 ゆき ", "", null))
        assertEquals(2, watches().size)
        assertEquals(keep.id, WatchSaver.save(edit, "山田ゆき", " ", null))
        val w = watches().single()
        assertEquals(Triple(keep.id, 0, true), Triple(w.id, w.order, w.needsBaseline))
        assertEquals(listOf("1" to true, "2" to false), w.books.map { it.itemNumber to it.isUnseen })
    }

    companion object {
        @BeforeClass @JvmStatic fun standIn() { StandIn.stub }
    }
}
