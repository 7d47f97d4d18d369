/*
 * Normalizes cover image URLs to one square size.
 */
package gartario.app.kobo.data

import java.util.Locale
import kotlin.text.Regex

object CoverUrl {
    /** 画像URLを指定ピクセル角のURLに組み立て直す。空や noimage のときは null。 */
    fun make(raw: String, size: Int = 600): String? {
        if (raw.isEmpty()) return null
        if (raw.lowercase(Locale.ROOT).contains("noimage")) return null
        // Only the first _ex=WxH changes, so _ex=200x300 becomes _ex=600x600; without one, raw is
        // returned unchanged.
        return raw.replaceFirst(Regex("_ex=\\d+x\\d+"), "_ex=${size}x${size}")
    }
}
