/*
 * Keeps which tab, book, series, watch and add flow are open as observable state. Compose code
 * reading these fields is notified when they change. The detail setter is the one place where one
 * write changes another field: it also empties pages. scope and navTick are recomputed on each
 * read.
 */
package gartario.app.kobo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import gartario.app.kobo.data.Book
import gartario.app.kobo.data.Watch

// Navigation state of the root screens, held as Compose snapshot state.
class Router {
    var tab: AppTab by mutableStateOf(AppTab.HOME)

    /**
     * Backing state for detail; writes should go through detail so that stacked pages are dropped
     * along with the old book.
     */
    private var _detail: Book? by mutableStateOf(null)
    // Changing the open book drops any pages stacked on top of it.
    var detail: Book?
        get() = _detail
        set(v) {
            _detail = v
            pages.clear()
        }

    val pages: SnapshotStateList<DetailPage> = mutableStateListOf()
    /**
     * Maps a list scope to the key last opened from it, for example "series" to "series:abc",
     * filled in by RootRevealHost.
     */
    val opened: SnapshotStateMap<String, String> = mutableStateMapOf()
    var openWatchId: String? by mutableStateOf(null)
    var openSeriesKey: String? by mutableStateOf(null)
    /**
     * Null when no add flow is open; otherwise the watch it belongs to (null from home or the
     * watch list) and a string that starts empty.
     */
    var adding: Pair<Watch?, String>? by mutableStateOf(null)

    // Key of the current pane, including the open series or watch if any.
    val scope: String get() = when (tab) {
        AppTab.HOME -> "home"
        // With openSeriesKey "abc" this yields "series:abc"; with no open series it yields
        // "series".
        AppTab.SERIES -> openSeriesKey?.let { "series:$it" } ?: "series"
        AppTab.WATCHES -> openWatchId?.let { "watch:$it" } ?: "watches"
        AppTab.MINE -> "mine"
    }

    // Changes whenever any visible part of the navigation state changes.
    val navTick: Any get() = listOf(tab, detail?.itemNumber, openWatchId, openSeriesKey, pages.size, adding != null)
}
