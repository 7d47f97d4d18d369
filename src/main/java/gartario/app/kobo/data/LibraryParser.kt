/*
 * Turns the HTML of a purchased-library page into LibraryEntry values with Jsoup. parsePage keeps
 * only innermost li elements that hold a /rk/ link and hands each one to the private parseItem.
 * parseItem reads the title, the author span, the link, and an optional series name taken from a
 * search link's kseries query value.
 */
package gartario.app.kobo.data

import java.net.URLDecoder
import java.text.Normalizer

import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * パンゲア: 楽天の購入ライブラリのページ(HTML)から本の一覧を読み取る。
 * 本1冊は li で、商品ページへの /rk/ リンクがタイトルを包み、作者は span、
 * シリーズは kseries を持つ検索リンクに入っている。
 */
object LibraryParser {
    /** ページ全体から本の li を拾う。/rk/ リンクを持ち、入れ子の li を含まないものだけ。 */
    fun parsePage(html: String): List<LibraryEntry> =
        Jsoup.parse(html).select("li")
            .filter { li -> li.selectFirst("a[href*=\"/rk/\"]") != null &&
                li.getElementsByTag("li").size == 1 }
            .mapNotNull { parseItem(it) }

    /** li マークアップの断片1つから本を解く。 */
    fun parseItem(html: String): LibraryEntry? =
        Jsoup.parseBodyFragment(html).selectFirst("li")?.let { parseItem(it) }

    private fun parseItem(li: Element): LibraryEntry? {
        // A li without a /rk/ link, or whose link text is blank, yields no entry.
        val a = li.selectFirst("a[href*=\"/rk/\"]") ?: return null
        val title = a.text().trim()
        if (title.isEmpty()) return null
        // 作者はタイトルリンクと同じ親の span を優先し、無ければ li の最初の span。
        val span = a.parent()?.children()?.firstOrNull { it.tagName() == "span" }
            ?: li.selectFirst("span")
        // Only the first search link whose href contains kseries supplies the series id. link
        // stays the raw href, which plan uses as its dedup key.
        return LibraryEntry(
            title = title,
            authors = splitAuthors(span?.text().orEmpty()),
            seriesId = li.select("a[href*=\"/search/\"]")
                .firstOrNull { "kseries" in it.attr("href") }
                ?.let { kseries(it.attr("href")) },
            link = a.attr("href"),
        )
    }

    /**
     * span の作者テキスト → 個人名。楽天は作者を「田中, 佐藤」「田中、佐藤」「田中/佐藤/鈴木」などで並べる。
     * NFKC で全角の「，」「／」を半角へ畳んでから split する。単一作者は1要素。
     */
    fun splitAuthors(text: String): List<String> =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .split(',', '、', '/')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** 検索リンクの kseries パラメータ値(シリーズ名)を取り出す。 */
    private fun kseries(href: String): String? =
        href.substringAfter('?', "").split('&')
            .firstOrNull { it.startsWith("kseries=") }
            ?.substringAfter('=')
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.takeIf { it.isNotEmpty() }
}
