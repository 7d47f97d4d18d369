/* Library import rules: skip reasons, author names, watchFor, parsing a library li, and plan/apply. */
package gartario.app.kobo.data

import gartario.app.kobo.data.ImportPlan.Candidate
import gartario.app.kobo.data.LibraryRules.Skip
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class LibraryRulesTest {
    /**
     * The link defaults to /rk/<title>/, so entries with the same title share a link.
     */
    private fun entry(title: String, vararg authors: String, link: String = "/rk/$title/") =
        LibraryEntry(title, authors.toList(), link = link)

    @Test fun skipReasonsInOrder() {
        // The magazine title with three authors reports TOO_MANY_AUTHORS rather than MAGAZINE, so
        // the author count is checked before the title. Role prefixes on up to two authors are
        // accepted, and blank or role-only names give NO_AUTHOR.
        mapOf(
            entry("星の図書館 3巻", "原作: 山田ゆき", "作画: 佐藤はる") to null,
            entry("NEON BLUE Vol.3", "黒江迅") to null,
            entry("月刊コミック星 2024年3月号", "A", "B", "C") to Skip.TOO_MANY_AUTHORS,
            entry("星アンソロジー", "コミック星編集部") to Skip.EDITORIAL,
            entry("月刊コミック星 2024年3月号", "黒江迅") to Skip.MAGAZINE,
            entry("コミック星 Vol.12 (2024年3月1日発売)", "黒江迅") to Skip.MAGAZINE,
            entry("海辺のカフェ(1) 試し読み版", "佐藤はる") to Skip.FREE_TRIAL,
            entry("無名の本", " ", "著: ") to Skip.NO_AUTHOR,
        ).forEach { (e, want) -> assertEquals(e.title, want, LibraryRules.skipReason(e)) }
    }

    @Test fun authorNamesDropRolesAndRepeats() {
        // Names are split on ／, comma and 、. Role prefixes such as 原作： and 作画：, and trailing roles
        // such as (監修) and 訳, are removed. The repeated 山田ゆき is dropped, and a full-width space
        // becomes a half-width one.
        assertEquals(listOf("山田ゆき", "佐藤はる", "鈴木 透"),
            LibraryRules.authorNames("原作：山田ゆき／作画：佐藤はる, 山田ゆき (監修)、鈴木　透 訳"))
        assertEquals("山田 ゆき", LibraryRules.normalizeAuthor("原作: 作画: 山田　ゆき"))
    }

    @Test fun watchForPrefersAuthorOnlyWatchThenOneNamingTheAuthor() {
        val both = Watch(author = "山田ゆき, 佐藤はる", order = 0)
        val sato = Watch(author = "佐藤 はる", order = 1)
        val ws = listOf(sato, both)
        // 佐藤はる matches the author-only watch despite its space and its higher order. 山田ゆき is found
        // only inside the two-author watch, and an unmatched name gives null.
        assertSame(sato, LibraryRules.watchFor("佐藤はる", ws))
        assertSame(both, LibraryRules.watchFor("山田ゆき", ws))
        assertNull(LibraryRules.watchFor("鈴木透", ws))
    }

    @Test fun parseItemReadsTitleAuthorsSeriesAndLink() {
        // The series name is read from the URL-encoded kseries parameter of a link whose href
        // contains &amp;.
        val series = URLEncoder.encode("星の図書館", "UTF-8")
        val li = """<li><span>購入日 2024/01/02</span><div><a href="https://books.rakuten.co.jp/rk/abc/">星の図書館 3巻</a>
            <span>山田ゆき／佐藤はる</span></div><p><a href="https://books.rakuten.co.jp/search/?g=101">ジャンル</a>
            <a href="https://books.rakuten.co.jp/search/?sitem=x&amp;kseries=$series">シリーズ</a></p></li>"""
        assertEquals(LibraryEntry("星の図書館 3巻", listOf("山田ゆき", "佐藤はる"), "星の図書館", "https://books.rakuten.co.jp/rk/abc/"),
            LibraryParser.parseItem(li))
        // An li with no /rk/ book link yields no entry.
        assertNull(LibraryParser.parseItem("""<li><a href="/search/?kseries=x">星の図書館</a></li>"""))
    }

    @Test fun planCountsAuthorsAndTopVolumesThenApplyAddsBaselineWatchesAndMarks() {
        val star = Series.key("星の図書館", "山田ゆき"); val dragon = Series.key("竜の帰る街", "一ノ瀬海里")
        val cafe = Series.key("海辺のカフェ", "佐藤はる")
        val data = AppData(watches = listOf(Watch(author = "一ノ瀬 海里", order = 4)),
            progress = listOf(SeriesProgress(dragon, "竜の帰る街", 4.0, 0), SeriesProgress(star, "星の図書館", 3.0, 0)))
        val v2 = entry("星の図書館 2巻", "山田ゆき")
        // The repeated v2 is read once, so read is 6 of the 7 entries, and the magazine issue is
        // the one skipped. 佐藤はる counts 作画 credits as well. 一ノ瀬海里 is marked registered through the
        // existing watch 一ノ瀬 海里. Marks are the top volume per series, stamped now = 7, and only
        // where above the stored one: 星の図書館 goes 3 to 5, 海辺のカフェ is new at 3, and 竜の帰る街 4 equals
        // the stored 4, so it has none.
        val plan = LibraryImport.plan(listOf(v2, entry("星の図書館 5巻", "原作: 山田ゆき", "作画: 佐藤はる"), v2,
            entry("海辺のカフェ(3)", "佐藤はる"), entry("月刊コミック星 2024年3月号", "鈴木透"),
            entry("夜明けの手紙", "鈴木透"), entry("竜の帰る街 4", "一ノ瀬海里")), data.watches, data.progress, now = 7)
        assertEquals(ImportPlan(
            listOf(Candidate("佐藤はる", 2, false), Candidate("山田ゆき", 2, false), Candidate("鈴木透", 1, false), Candidate("一ノ瀬海里", 1, true)),
            listOf(SeriesProgress(star, "星の図書館", 5.0, 7), SeriesProgress(cafe, "海辺のカフェ", 3.0, 7)), read = 6, skipped = 1), plan)

        // The padded 一ノ瀬海里 resolves to the existing watch and the second 佐藤はる is ignored, so two
        // watches are added. They get orders 5 and 6, after the existing 4, and need a baseline.
        // The extra 竜の帰る街 mark of 3.0 does not lower the stored 4.0.
        val (next, result) = LibraryImport.apply(data, listOf("佐藤はる", "山田ゆき", " 一ノ瀬海里 ", "佐藤はる"),
            plan.marks + SeriesProgress(dragon, "竜の帰る街", 3.0, 7), now = 9)
        val added = next.watches.drop(1)
        assertEquals(listOf(Triple("佐藤はる", 5, true), Triple("山田ゆき", 6, true)), added.map { Triple(it.author, it.order, it.needsBaseline) })
        assertEquals(LibraryImport.Result(added.map { it.id }, 2), result)
        assertEquals(mapOf(dragon to 4.0, star to 5.0, cafe to 3.0), next.progress.associate { it.key to it.readVolume })
    }
}
