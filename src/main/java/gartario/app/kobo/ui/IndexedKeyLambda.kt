/*
 * Turns a key function of index and item into a Function1 of the index alone, reading the item
 * from items.
 */
package gartario.app.kobo.ui

/** Item key for an indexed list: calls [key] with the index and the item at that index. */
class IndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
