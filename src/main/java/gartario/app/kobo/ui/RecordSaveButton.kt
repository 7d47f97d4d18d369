/*
 * Wraps SaveButton for a record's book and the app data as a reusable composable lambda object.
 */
package gartario.app.kobo.ui

import androidx.compose.runtime.Composable

import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.BookRecord

internal class RecordSaveButton(
    val record: BookRecord,
    val data: AppData,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SaveButton(record.book, data)
    }
}
