/*
 * Passes a WebView script result into a suspended coroutine.
 */
package gartario.app.kobo.browser

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// evaluateJavascript の結果受け取り(継続がまだ有効なときだけ resume する)
internal class EvalCallback(private val continuation: CancellableContinuation<String?>) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        // Resumes only while the continuation is active, so an already cancelled or resumed one is
        // left alone.
        if (continuation.isActive) continuation.resume(value)
    }
}
