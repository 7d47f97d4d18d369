/*
 * Normalizes author credits, detects magazine-like titles, and decides whether a library entry
 * should be skipped for notification. normalizeAuthor feeds skipReason, authorNames, authorsOf and
 * watchFor, so every author comparison sees NFKC text with role words stripped. skipReason returns
 * the first matching reason in a fixed order, and watchFor compares names after
 * Conditions.normalize.
 */
package gartario.app.kobo.data

import java.text.Normalizer
import kotlin.text.Regex

/**
 * 作家名の正規化と、通知しない作品の判定ルール。
 *   - 作者表記の 「原作: xxx」「原案: xxx」「画: xxx」 など役割語を除去
 *   - NFKC 正規化 + 空白正規化
 */
object LibraryRules {

    /** 通知しない理由。 */
    enum class Skip { TOO_MANY_AUTHORS, EDITORIAL, MAGAZINE, FREE_TRIAL, NO_AUTHOR }

    // ======= 作者表記の正規化 =======

    private val roleWords =
        "原作|原案|漫画|まんが|マンガ|作画|作|画|絵|著|著者|文|" +
        "イラスト|キャラクター原案|キャラクターデザイン|脚本|構成|監修|翻訳|訳|編|編著|写真"
    /**
     * Matches a leading role word followed by a colon or slash, so 原作: xxx becomes xxx.
     */
    private val rolePrefix = Regex("""^(?:$roleWords)\s*[:/]\s*""")
    // 空白区切りで名前の末尾に付く役割語
    private val spacedRoles = "著|訳|編|編著|原作|原案|作画|漫画|イラスト|監修|翻訳"
    /**
     * Strips a trailing bracketed role such as (監修), or a space-separated role from the shorter
     * suffix list.
     */
    private val roleSuffix =
        Regex("""\s*[(\[【]\s*(?:$roleWords)\s*[)\]】]$|\s(?:$spacedRoles)$""")

    private val spaces = Regex("""\s+""")

    fun normalizeAuthor(name: String): String {
        var s = Normalizer.normalize(name, Normalizer.Form.NFKC).trim()
        // Two passes peel layered roles, one prefix per pass, so 原作: 作画: xxx becomes xxx.
        repeat(2) {
            s = s.replace(rolePrefix, "").trim()
            s = s.replace(roleSuffix, "").trim()
        }
        return s.replace(spaces, " ")
    }

    // ======= 雑誌・増刊号の判定 =======

    private val magazineRes = listOf(
        Regex("""\d{2,4}年\d{1,2}号"""),
        Regex("""\d{1,2}月号"""),
        Regex("""増刊"""),
    )
    private val volNo = Regex("""(?i)(?:vol|no)\.?\s*\d+""")
    /**
     * Matches a parenthesis containing 発売, or square brackets containing any digit.
     */
    private val issueDate = Regex("""\([^)]*発売[^)]*\)|\[[^\]]*\d[^\]]*\]""")

    fun isMagazine(title: String): Boolean {
        val s = Normalizer.normalize(title, Normalizer.Form.NFKC)
        if (magazineRes.any { it.containsMatchIn(s) }) return true
        // 号数 と 発売日表記 がセットで出れば雑誌
        return volNo.containsMatchIn(s) && issueDate.containsMatchIn(s)
    }

    // ======= 通知しない理由の判定 =======

    /** 通知しない理由を返す。null なら通知対象。 */
    fun skipReason(e: LibraryEntry): Skip? {
        // The first matching check wins, so an entry with three authors reports TOO_MANY_AUTHORS
        // even if its title is a magazine.
        val authors = e.authors.map { normalizeAuthor(it) }.filter { it.isNotEmpty() }
        if (authors.isEmpty()) return Skip.NO_AUTHOR
        if (authors.size >= 3) return Skip.TOO_MANY_AUTHORS
        if (authors.any { it.endsWith("編集部") }) return Skip.EDITORIAL
        if (isMagazine(e.title)) return Skip.MAGAZINE
        if (FreeTrial.isFreeTrialTitle(e.title)) return Skip.FREE_TRIAL
        return null
    }

    // ======= 作家名の名寄せ =======

    /** 作者欄を正規化済み作家名のリストにする。分割した上で、作家名で重複を除く。 */
    fun authorNames(text: String): List<String> =
        LibraryParser.splitAuthors(text)
            .map { normalizeAuthor(it) }
            .filter { it.isNotEmpty() }
            .distinctBy { Conditions.normalize(it) }

    /**
     * 作家名に一致する購読条件を order 順に探す。作者のみの条件を優先し、
     * 無ければ作者欄にその名前を含む条件を返す。見つからなければ null。
     */
    fun watchFor(name: String, watches: List<Watch>): Watch? {
        val target = Conditions.normalize(name)
        // An author-only watch anywhere in the order beats an earlier watch whose author field
        // merely contains the name.
        return watches
            .sortedBy { it.order }
            .firstOrNull { it.title.isEmpty() && Conditions.normalize(it.author) == target }
            ?: watches
                .sortedBy { it.order }
                .firstOrNull { w -> authorNames(w.author).any { Conditions.normalize(it) == target } }
    }

    /** 作品の正規化済み作者リスト (重複除去)。 */
    fun authorsOf(e: LibraryEntry): List<String> =
        e.authors.map { normalizeAuthor(it) }
            .filter { it.isNotEmpty() }
            .distinctBy { Conditions.normalize(it) }
}
