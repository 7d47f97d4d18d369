/*
 * Parses volume-numbered book titles into a series name and volume, builds series keys from name
 * and author, and uses per-series read progress to pick each series' next volume. parse underlies
 * everything: key, nextVolumes, markRead, readVolume and nextOfReading all reparse titles and
 * match progress records by the same key string, so any change to normalization or patterns
 * changes which records match. The progress functions return new lists rather than changing the
 * input.
 */
package gartario.app.kobo.data

import java.text.Normalizer
import java.time.Instant
import java.util.Locale

/** 巻番号つきタイトルの正規化・次巻推定。 */
object Series {
    data class Parsed(val name: String, val volume: Double, val variant: Boolean = false)

    // シリーズキー＝先頭の著者と作品名をそれぞれ正規化して \u0001 で連結
    fun key(name: String, author: String): String {
        /**
         * Only the first author before any of the listed separators counts, so the order of
         * co-authors in the field changes the key.
         */
        val a = Conditions.normalize(author.split('/', '／', ',', '、').firstOrNull() ?: author)
        return "$a\u0001${Conditions.normalize(name)}"
    }

    /**
     * Returns null when the title has no recognizable volume, so such books never join a series.
     */
    fun key(b: Book): String? {
        val p = parse(b.title) ?: return null
        return key(p.name, b.author)
    }

    /**
     * For example, 3.0 gives "3巻" and 2.5 gives "2.5巻". Locale.US keeps the decimal point a dot.
     */
    fun volumeText(v: Double): String =
        if (v == Math.rint(v)) "${v.toLong()}巻" else "${"%.1f".format(Locale.US, v)}巻"

    private val TRIM = " :：・-—"
    /**
     * Patterns are tried in order, and the first whose groups pass the checks in parse wins. Group
     * 1 is the name and group 2 is the volume.
     */
    private val PATTERNS = listOf(
        Regex("^(.+?)\\s*第\\s*([0-9.]+|[一二三四五六七八九十百〇零]+)\\s*[巻話集部](?:\\s.*)?$"),
        Regex("^(.+?)\\s*([0-9]{1,4}(?:\\.[0-9])?|[一二三四五六七八九十百]+)\\s*巻(?:\\s.*)?$"),
        Regex("^(.+?)\\s*\\(\\s*([0-9]{1,4}(?:\\.[0-9])?)\\s*\\)(?:\\s.*)?$"),
        Regex("^(.+?)\\s*(?:vol|Vol|VOL)\\.?\\s*([0-9]{1,3})(?:\\s.*)?$"),
        Regex("^(.+?)\\s+([0-9]{1,3}(?:\\.[0-9])?)(?:\\s+[〜~].*)?$"),
        Regex("^(.*[^\\x00-\\x7F])([0-9]{1,3})(?:\\s+[〜~].*)?$"),
        Regex("^(.+?)\\s*([上中下])\\s*(?:巻)?$"),   // 上・中・下巻
    )
    /**
     * A title matching this is never treated as a single volume, for example a range such as
     * "1〜5巻" or a set.
     */
    private val NOT_VOLUME = Regex("合本|セット|BOX|まとめ|[0-9]+\\s*[〜~-]\\s*[0-9]+\\s*巻|無料|試し読み")
    private val TAG = Regex("【([^】]*)】|\\[([^\\]]*)\\]")
    private val VARIANT_TAG = Regex("特装|限定|特典|付き|付")
    private val VARIANT = Regex("特装版|限定版|特典付|付き$")
    private val EDITION_TAIL = Regex("\\s*(通常版|特装版.*|限定版.*)$")
    // レーベル表記の括弧（コミックス・文庫・電子版など）は巻番号ではないので除く
    private val LABEL_PAREN = Regex("\\((?:[^)]*(コミックス|文庫|ノベルス|ブックス|DIGITAL|digital|電子)[^)]*)\\)")

    /**
     * Digits accumulate in current and are folded in by 十 or 百. For example, "二十三" gives 2, then
     * 20 on 十, then 3, for a total of 23. A bare "十" counts as 10. An unknown character gives
     * null, and so does a total of 0.
     */
    fun kanjiNumber(s: String): Int? {
        val d = mapOf('〇' to 0, '零' to 0, '一' to 1, '二' to 2, '三' to 3, '四' to 4, '五' to 5,
            '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        var total = 0; var current = 0
        for (c in s) {
            val v = d[c]
            if (v != null) current = current * 10 + v
            else when (c) {
                '十' -> { total += (if (current == 0) 1 else current) * 10; current = 0 }
                '百' -> { total += (if (current == 0) 1 else current) * 100; current = 0 }
                else -> return null
            }
        }
        total += current
        return total.takeIf { it > 0 }
    }

    fun parse(title: String): Parsed? {
        // NFKC folds full-width digits, brackets and spaces to ASCII, which the patterns rely on.
        val text = Normalizer.normalize(title, Normalizer.Form.NFKC)
        if (NOT_VOLUME.containsMatchIn(text)) return null
        var variant = false
        var suffix = ""
        // Split-edition tags are appended to the name so those editions form their own series key.
        // Other edition tags only set variant.
        for (m in TAG.findAll(text)) {
            val inner = (m.groupValues[1] + m.groupValues[2])
            when {
                inner.contains("分冊") -> suffix += "【分冊版】"
                inner.contains("マイクロ") -> suffix += "【マイクロ】"
                inner.contains("単話") -> suffix += "【単話版】"
                VARIANT_TAG.containsMatchIn(inner) -> variant = true
            }
        }
        val base = TAG.replace(text, " ")
        if (VARIANT.containsMatchIn(base)) variant = true
        // Edition suffixes and label parentheses are removed before matching so they are not read
        // as the name or the volume.
        val stripped = LABEL_PAREN.replace(EDITION_TAIL.replace(base, " "), " ")
        val cleaned = Regex("\\s+").replace(stripped, " ").trim()
        for (re in PATTERNS) {
            val g = re.find(cleaned)?.groupValues ?: continue
            if (g.size < 3) continue
            val volRaw = g[2]
            val volume: Double? = when (volRaw) {
                "上" -> 1.0
                "中" -> 2.0
                // 下は「中がある=3巻版」。中が無ければ上中下ではなく「上下巻の2巻目」扱いで 2
                "下" -> if (cleaned.contains("中")) 3.0 else 2.0
                else -> volRaw.toDoubleOrNull() ?: kanjiNumber(volRaw)?.toDouble()
            }
            val name = g[1].trim { it in TRIM }
            // Volumes must lie strictly between 0 and 1000. Otherwise the next pattern is tried.
            if (volume == null || name.isEmpty() || volume <= 0 || volume >= 1000) continue
            return Parsed("$name$suffix", volume, variant)
        }
        return null
    }

    data class Next(val key: String, val name: String, val readVolume: Double, val book: Book?, val volume: Double?)

    // 次巻＝既読より後の最小巻。発売済みを前に、予約中は発売日順で後ろに、候補なしは最後に並べる
    fun nextVolumes(books: List<Book>, progress: List<SeriesProgress>): List<Next> {
        val groups = HashMap<String, MutableList<Triple<Double, Book, Boolean>>>()
        val seen = HashSet<String>()
        for (b in books) {
            // Books repeated by itemNumber are counted once.
            if (!seen.add(b.itemNumber)) continue
            val p = parse(b.title) ?: continue
            groups.getOrPut(key(p.name, b.author)) { mutableListOf() }.add(Triple(p.volume, b, p.variant))
        }
        /**
         * Only marked, non-hidden progress records produce entries. Series with no books still
         * appear, with a null book.
         */
        return progress.filter { !it.hidden && it.isMark }.map { pg ->
            val cand = (groups[pg.key] ?: emptyList()).filter { it.first > pg.readVolume } // 既読より後の巻（同巻なら通常版優先）
                .minWithOrNull(compareBy<Triple<Double, Book, Boolean>> { it.first }.thenBy { it.third })
            Next(pg.key, pg.name, pg.readVolume, cand?.second, cand?.first)
        }.sortedWith(compareBy({ n -> when { n.book == null -> 2; n.book.isUpcoming -> 1; else -> 0 } },
            { n -> if (n.book != null && n.book.isUpcoming) n.book.salesDateValue ?: Instant.MAX else Instant.MIN }))
    }

    // 既読マーク：この巻まで既読にする。既読巻と同じ巻なら1巻戻す（0以下なら記録を外す）
    fun markRead(progress: List<SeriesProgress>, book: Book, now: Long = System.currentTimeMillis()): List<SeriesProgress> {
        val p = parse(book.title) ?: return progress
        val key = key(p.name, book.author)
        // With no record yet, a new one starts at this volume.
        val exist = progress.find { it.key == key } ?: return progress + SeriesProgress(key, p.name, p.volume, now)
        var next = p.volume
        // Marking the volume already recorded steps back one. For example, read 3 and marking 3
        // gives 2. Read 1 and marking 1 gives 0, which removes the record, or keeps it at 0 when
        // hidden.
        if (exist.readVolume == p.volume) next -= 1
        return if (next <= 0 && exist.hidden)
            progress.map { if (it.key == key) it.copy(readVolume = 0.0, updatedAt = now) else it } // 非表示の記録は残して既読なしにする
        else if (next <= 0) progress.filter { it.key != key }
        else progress.map { if (it.key == key) it.copy(readVolume = next, updatedAt = now) else it }
    }

    // 既読マークの現在巻（未記録なら null）
    fun readVolume(progress: List<SeriesProgress>, book: Book): Double? {
        // A title that does not parse has no key, so the result is null.
        val key = key(book) ?: return null
        return progress.firstOrNull { it.key == key && it.isMark }?.readVolume
    }

    // 本がマーク中シリーズの既読巻より後の巻なら、その解析結果を返す（それ以外は null）
    fun nextOfReading(progress: List<SeriesProgress>, book: Book): Parsed? {
        val p = parse(book.title) ?: return null
        val key = key(p.name, book.author)
        val reading = progress.firstOrNull { it.key == key && it.isMark } ?: return null
        // The comparison is strict, so the volume already read is not treated as next.
        return if (p.volume > reading.readVolume) p else null
    }
}
