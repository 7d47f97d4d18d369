/*
 * Function object that maps any item, including null, to a null content type.
 */
package gartario.app.kobo.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
