package gartario.app.kobo.ui

import gartario.app.kobo.data.Watch

/** Maps a list index to the content type of the item at that index. */
internal fun ItemContentType(contentType: (item: Watch) -> Any?, items: List<Watch>): (index: Int) -> Any? =
    { index: Int ->
        contentType(items[index])
    }
