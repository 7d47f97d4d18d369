package gartario.app.kobo.ui

import gartario.app.kobo.data.Watch

/** Maps a list index to the key of the item at that index. */
internal fun ItemKey(key: (item: Watch) -> Any, items: List<Watch>): (index: Int) -> Any =
    { index: Int ->
        key(items[index])
    }
