/*
 * Gives every index a null content type; out-of-range indices still throw.
 */
package gartario.app.kobo.ui

class IndexedContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
