/*
 * Gives null as the content type for every item, whatever it is passed.
 */
package gartario.app.kobo.browser

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
