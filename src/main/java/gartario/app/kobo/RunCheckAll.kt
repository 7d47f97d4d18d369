package gartario.app.kobo

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import gartario.app.kobo.data.Checker

// Coroutine body for a user-triggered check of all items.
internal fun runCheckAll(context: Context): suspend CoroutineScope.() -> Unit = {
    Checker.checkAll(context)
}
