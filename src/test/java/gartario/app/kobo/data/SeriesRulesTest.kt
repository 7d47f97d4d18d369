/* Series title parsing, keys, next volumes and read marks; SeriesGroups grouping, ranking and progress edits. */
package gartario.app.kobo.data

import gartario.app.kobo.data.Series.Parsed
import gartario.app.kobo.data.SeriesGroups.Group
import gartario.app.kobo.data.SeriesGroups.Volume
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SeriesRulesTest {
    private fun book(n: String, title: String, days: Long = -30, author: String = "山田ゆき") =
        LocalDate.now(SalesDate.zone).plusDays(days)
            .let { Book(n, title, author = author, salesDate = "${it.year}年${it.monthValue}月${it.dayOfMonth}日", price = 600) }
    private fun pg(name: String, vol: Double, hidden: Boolean = false) =
        SeriesProgress(Series.key(name, "山田ゆき"), name, vol, 0, hidden)

    @Test fun parseReadsVolumePatternsAndRejectsNonVolumes() {
        val s = "星の図書館"
        mapOf(
            "$s 第三巻" to Parsed(s, 3.0), "$s 第二十三話 完結編" to Parsed(s, 23.0), "$s 十巻" to Parsed(s, 10.0),
            "$s 12巻" to Parsed(s, 12.0), "$s 2.5巻" to Parsed(s, 2.5), "$s（３）" to Parsed(s, 3.0),
            "NEON BLUE Vol.4" to Parsed("NEON BLUE", 4.0), "$s 7" to Parsed(s, 7.0), "${s}7" to Parsed(s, 7.0),
            "$s 上" to Parsed(s, 1.0), "$s 中巻" to Parsed(s, 2.0), "$s 下巻" to Parsed(s, 2.0),
            "$s 3 (青葉コミックス)" to Parsed(s, 3.0), "$s 3 特装版" to Parsed(s, 3.0, true),
            "【特典付き】$s 4" to Parsed(s, 4.0, true), "$s 3 通常版" to Parsed(s, 3.0),
            "$s 3【分冊版】" to Parsed("$s【分冊版】", 3.0),
        ).forEach { (title, want) -> assertEquals(title, want, Series.parse(title)) }
        listOf("$s 1〜5巻", "$s 合本版 1", "$s(1) 試し読み版", "夜明けの手紙", "$s 1000巻")
            .forEach { assertNull(it, Series.parse(it)) }
    }

    @Test fun keyJoinsFirstAuthorWithNormalizedName() {
        val k = Series.key(book("1", "星の図書館 1巻", author = "山田ゆき/佐藤はる"))
        assertEquals(k, Series.key(book("2", "星の図書館（２）", author = "山田 ゆき")))
        assertNotEquals(k, Series.key(book("3", "星の図書館 3", author = "佐藤はる/山田ゆき")))
        assertNull(Series.key(book("4", "夜明けの手紙")))
    }

    @Test fun nextVolumesPicksLowestAfterMarkAndOrdersReleasedUpcomingNone() {
        val books = listOf(
            book("1", "星の図書館 1巻"), book("2", "星の図書館 2巻"), book("3v", "星の図書館 3巻 特装版"),
            book("3", "星の図書館 3巻"), book("4", "星の図書館 4巻"),
            book("d5", "竜の帰る街 5", days = 20), book("c2", "海辺のカフェ(2)", days = 5), book("n2", "NEON BLUE 2"),
        )
        val progress = listOf(pg("夜の庭", 3.0), pg("竜の帰る街", 4.0), pg("海辺のカフェ", 1.0),
            pg("星の図書館", 2.0), pg("NEON BLUE", 1.0, hidden = true))
        assertEquals(listOf("星の図書館" to "3", "海辺のカフェ" to "c2", "竜の帰る街" to "d5", "夜の庭" to null),
            Series.nextVolumes(books, progress).map { it.name to it.book?.itemNumber })
    }

    @Test fun markReadMarksUpToVolumeAndStepsBackOnTheMark() {
        val v1 = book("1", "星の図書館 1巻"); val v5 = book("5", "星の図書館 5巻")
        var p = Series.markRead(emptyList(), book("3", "星の図書館 3巻"), now = 1)
        assertEquals(listOf(SeriesProgress(Series.key(v1)!!, "星の図書館", 3.0, 1)), p)
        p = Series.markRead(p, v5, now = 2)
        assertEquals(5.0, p.single().readVolume, 0.0)
        assertEquals(4.0, Series.markRead(p, v5, now = 3).single().readVolume, 0.0)
        val one = listOf(pg("星の図書館", 1.0))
        assertEquals(emptyList<SeriesProgress>(), Series.markRead(one, v1))
        assertEquals(listOf(pg("星の図書館", 0.0, hidden = true).copy(updatedAt = 4)),
            Series.markRead(listOf(pg("星の図書館", 1.0, hidden = true)), v1, now = 4))
        assertEquals(one, Series.markRead(one, book("x", "夜明けの手紙")))
    }

    @Test fun groupsShowRankedSeriesWithRealVolumesAndFreshFirst() {
        val books = listOf(
            book("s1", "星の図書館 1巻", -300), book("s2v", "星の図書館 2巻 特装版", -200), book("s2", "星の図書館 2巻", -200),
            book("s3", "星の図書館 3巻", -100), book("s3v", "星の図書館 3巻 限定版", -100),
            book("d5", "竜の帰る街 5"), book("d6", "竜の帰る街 6", 10),
            book("c1", "海辺のカフェ(1)"), book("c2", "海辺のカフェ(2)"),
            book("n1", "NEON BLUE 1", -50), book("n2", "NEON BLUE 2", -40),
            book("t1", "灯台守 1", -20), book("t2", "灯台守 2", -5),
            book("r1", "雨の庭 1"), book("r2", "雨の庭 2"), book("x1", "単発 1"), book("y", "夜明けの手紙"),
        )
        val progress = listOf(pg("星の図書館", 1.0), pg("竜の帰る街", 5.0), pg("海辺のカフェ", 2.0), pg("雨の庭", 0.0, true))
        val groups = SeriesGroups.groups(books, progress)
        assertEquals(listOf("星の図書館", "竜の帰る街", "海辺のカフェ", "灯台守", "NEON BLUE"), groups.map { it.name })
        assertEquals(listOf(0, 1, 2, 3, 3), groups.map { SeriesGroups.rank(it) })
        val star = groups.first()
        assertEquals(listOf("s3", "s2", "s1"), star.volumes.map { it.id })
        assertEquals(listOf("s3", "s2"), star.unbought.map { it.id })
        assertEquals(listOf("d6"), groups[1].upcoming.map { it.id })
        assertEquals(listOf("NEON BLUE", "星の図書館", "竜の帰る街", "海辺のカフェ", "灯台守"),
            SeriesGroups.ordered(books, progress, setOf("n2")).map { it.name })
        assertEquals(7, SeriesGroups.groups(books, progress, includeAll = true).size)
    }

    @Test fun progressEditsSetOwnedHideUnhideAndToggle() {
        val mark = SeriesProgress("k", "n", 3.0, 1)
        assertEquals(emptyList<SeriesProgress>(), SeriesGroups.setOwned(emptyList(), "k", "n", 0.0))
        assertEquals(listOf(mark), SeriesGroups.setOwned(emptyList(), "k", "n", 3.0, 1))
        assertEquals(listOf(mark.copy(readVolume = 5.0, updatedAt = 2)), SeriesGroups.setOwned(listOf(mark), "k", "n", 5.0, 2))
        assertEquals(emptyList<SeriesProgress>(), SeriesGroups.setOwned(listOf(mark), "k", "n", 0.0))
        val hidden = SeriesGroups.hide(listOf(mark), "k", "n", 3)
        assertEquals(listOf(mark.copy(updatedAt = 3, hidden = true)), hidden)
        assertEquals(listOf(SeriesProgress("k", "n", 0.0, 4, true)), SeriesGroups.setOwned(hidden, "k", "n", 0.0, 4))
        val bare = SeriesGroups.hide(emptyList(), "k2", "m", 5)
        assertEquals(listOf(SeriesProgress("k2", "m", 0.0, 5, true)), bare)
        assertEquals(listOf(mark.copy(updatedAt = 3)), SeriesGroups.unhideAll(hidden + bare))
        val b = Book("b")
        val g = Group("k", "n", "a", listOf(Volume(5.0, b), Volume(4.0, b), Volume(2.0, b)), owned = 4.0)
        assertEquals(listOf(5.0, 2.0), g.volumes.take(2).map { SeriesGroups.toggleTarget(g, it) })
        assertEquals(0.0, SeriesGroups.toggleTarget(g.copy(owned = 2.0), g.volumes[2]), 0.0)
    }
}
