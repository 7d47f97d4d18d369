package gartario.app.kobo.ui

/** Default content type of a list item: null for every item. */
internal fun DefaultItemContentType(): (item: Any?) -> Any? = { null }
