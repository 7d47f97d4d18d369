/*
 * Gives every index a null content type; out-of-range indices still throw.
 */
package gartario.app.kobo.ui

import kotlin.jvm.internal.Lambda

class IndexedContentTypeLambda(
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(pIndex: Int): Any? { items[pIndex]; return null }
}
