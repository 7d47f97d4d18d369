/*
 * Builds comparison keys for author/title conditions, so entries differing only in width, case or
 * spacing compare equal.
 */
package gartario.app.kobo.data

import java.text.Normalizer
import java.util.Locale

object Conditions {
    /** NFKC 正規化 → lowercase → 空白除去。表記ゆれ・空白違いを同一キーに畳む。 */
    fun normalize(s: String): String {
        val n = Normalizer.normalize(s, Normalizer.Form.NFKC)
        val lower = n.lowercase(Locale.ROOT)
        val sb = StringBuilder()
        // Whitespace is dropped only after NFKC and lowercasing, so "Ｆｏｏ Ｂａｒ" becomes "foo bar"
        // and then "foobar".
        for (c in lower) if (!c.isWhitespace()) sb.append(c)
        return sb.toString()
    }

    /** 条件のキー。作者\u0001タイトル を正規化して連結。 */
    fun key(author: String, title: String): String =
        normalize(author) + "\u0001" + normalize(title)
}
