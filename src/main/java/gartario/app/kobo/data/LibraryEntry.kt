/*
 * Holds one library item's title, authors, optional series id and link.
 */
package gartario.app.kobo.data

data class LibraryEntry(
    val title: String,
    val authors: List<String>,
    val seriesId: String? = null,
    val link: String = ""
)
