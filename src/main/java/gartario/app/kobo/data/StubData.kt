/*
 * Supplies an in-memory catalog of ApiBook entries and filters it like a search. response answers
 * only when isEnabled is true, and isEnabled returns a constant false, so response yields null.
 * Sales dates are computed relative to today.
 */
package gartario.app.kobo.data

import java.util.Locale

/**
 * 開発用のダミー書誌データ。
 */
object StubData {

    /** true のとき、「七瀬」を含む検索結果の先頭に新刊を1冊加える。 */
    @Volatile var addsNewBook = false

    @Volatile private var enabledFlag = false

    fun setEnabled(v: Boolean) { enabledFlag = v }

    /** スタブは常に無効。 */
    fun isEnabled(): Boolean = false

    /**
     * 著者名・タイトルの部分一致で catalog を絞り込む。空の条件は無視する。無効時は null。
     */
    fun response(author: String, title: String): List<ApiBook>? {
        if (!isEnabled()) return null
        // An empty author or title matches everything, so two empty strings return the whole
        // catalog; otherwise both conditions must hold.
        val src = catalog().filter { b ->
            (author.isEmpty() || b.author.contains(author)) &&
                    (title.isEmpty() || b.title.contains(title))
        }.toMutableList()
        // The keyword is checked against author and title joined together, so it may appear in
        // either one.
        if (addsNewBook && (author + title).contains("七瀬")) {
            // The extra book has a zero-day offset, so it is dated today, and it is placed first.
            src.add(0, book("星を縫う少女 5", "七瀬 灯", "ルミナ出版", 0, 792, "9990000000099", "星を縫う少女"))
        }
        return src
    }

    suspend fun seed() { }

    /** 今日から [daysFromToday] 日後の日付を「yyyy年MM月dd日」で返す。 */
    private fun date(daysFromToday: Int): String {
        // The offset is applied to today's date in SalesDate.zone, so negative offsets give past
        // dates; date(-1) is yesterday in that zone.
        val d = java.time.LocalDate.now(SalesDate.zone).plusDays(daysFromToday.toLong())
        // Locale.US keeps the digits and zero padding the same on any device locale.
        return String.format(Locale.US, "%04d年%02d月%02d日", d.year, d.monthValue, d.dayOfMonth)
    }

    /**
     * series defaults to empty for one-off titles. Every entry shares the same caption, link and
     * empty largeImageUrl.
     */
    private fun book(
        title: String,
        author: String,
        publisher: String,
        daysFromToday: Int,
        price: Int,
        itemNumber: String,
        series: String = ""
    ) = ApiBook(
        title = title,
        seriesName = series,
        author = author,
        publisherName = publisher,
        itemNumber = itemNumber,
        itemCaption = "星の糸で夜空をつくろう少女・ツムギ。三つ目の季節、彼女は空の裂け目の向こうから届いた声を追いかける──。",
        salesDate = date(daysFromToday),
        itemPrice = price,
        itemUrl = "https://books.rakuten.co.jp/",
        largeImageUrl = ""
    )

    /**
     * The list is rebuilt on each call, so dates follow the current day. Within each series the
     * newest volume comes first, and offsets cover upcoming, same-day and past releases.
     */
    fun catalog(): List<ApiBook> = listOf(
        book("星を縫う少女 4", "七瀬 灯", "ルミナ出版", 77, 792, "9990000000001", "星を縫う少女"),
        book("星を縫う少女 3", "七瀬 灯", "ルミナ出版", 0, 792, "9990000000002", "星を縫う少女"),

        book("月面のピアニスト", "七瀬 灯", "ルミナ出版", -57, 1540, "9990000000003"),

        book("星を縫う少女 2", "七瀬 灯", "ルミナ出版", -107, 792, "9990000000004", "星を縫う少女"),
        book("星を縫う少女 1", "七瀬 灯", "ルミナ出版", -200, 792, "9990000000005", "星を縫う少女"),

        book("竜の帰る街 7", "一ノ瀬 海里", "白波書房", 3, 748, "9990000000011", "竜の帰る街"),
        book("竜の帰る街 6", "一ノ瀬 海里", "白波書房", -90, 748, "9990000000012", "竜の帰る街"),

        book("午前零時の証人", "鷹野 ユウ", "朝霧文庫", 7, 1650, "9990000000021"),
        book("夜明けの探偵社", "鷹野 ユウ", "朝霧文庫", -40, 1320, "9990000000022"),

        book("レモンの午後", "森川 しずく", "こもれび社", -1, 1320, "9990000000031"),

        book("NEON BLUE 4", "黒江 迅", "スピカコミックス", 19, 693, "9990000000041", "NEON BLUE"),
        book("NEON BLUE 3", "黒江 迅", "スピカコミックス", -70, 693, "9990000000042", "NEON BLUE"),

        book("ひだまり喫茶の事件簿 2", "宮下 かおる", "こもれび社", 41, 825, "9990000000051", "ひだまり喫茶の事件簿"),
        book("ひだまり喫茶の事件簿 1", "宮下 かおる", "こもれび社", -120, 825, "9990000000052", "ひだまり喫茶の事件簿"),
    )
}
