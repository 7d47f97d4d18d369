/*
 * Serializable per-series read marker keyed by key, with a flag that hides the series.
 */
package gartario.app.kobo.data

import kotlinx.serialization.Serializable

/**
 * 作品キーごとの「既読の印」。
 *
 * 読み終えた巻を `readVolume` に持つ。
 */
@Serializable
data class SeriesProgress(
    val key: String,
    val name: String,
    val readVolume: Double,
    val updatedAt: Long = System.currentTimeMillis(),
    /** 「もう検知しない」に倒した作品かどうか。 */
    val hidden: Boolean = false
) {
    /**
     * Any positive readVolume counts as a mark, so 0.0 gives false.
     */
    val isMark: Boolean get() = readVolume > 0
}
