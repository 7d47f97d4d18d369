/*
 * Keeps the elements that revealKey registers under each key, with their latest layout
 * coordinates. For a key, reveal does nothing if one of its elements is already half shown in the
 * window. Otherwise it asks the first attached element to bring itself into view.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/** Reveal seam. Elements register under a key; [RevealHost] asks the matching requester to bring that element
 *  into view. */
class RevealScope {
    class Entry(val requester: BringIntoViewRequester) {
        var coords: LayoutCoordinates? = null
    }

    internal val items = HashMap<String, MutableList<Entry>>()

    private fun visible(entry: Entry): Boolean {
        val c = entry.coords ?: return false
        if (!c.isAttached) return false
        val h = c.size.height
        if (h <= 0) return false
        // E.g. an element of height 100 counts as visible with 50 or more pixels inside its window
        // bounds.
        return c.boundsInWindow().height >= h / 2f
    }

    /** Brings the first attached element under [key] into view, unless one of them is already at least half visible. */
    suspend fun reveal(key: String) {
        val entries = items[key].orEmpty().filter { it.coords?.isAttached == true }
        if (entries.isEmpty()) return
        if (entries.any { visible(it) }) return
        entries.first().requester.bringIntoView()
    }
}
