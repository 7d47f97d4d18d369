/*
 * Shows two notification switches and, only when posting is blocked, a row that opens the system
 * notification settings. Each switch writes both the caller's MutableState and the stored Settings
 * flag, so the screen and the saved preference change together. Turning either switch on calls
 * onRequestNotify so the caller can ask for permission. canPost is only read here, and the caller
 * must update it.
 */
package gartario.app.kobo.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import gartario.app.kobo.data.Settings
import gartario.app.kobo.notify.Notifier

@Composable
internal fun NotifyToggles(
    onRequestNotify: () -> Unit,
    context: Context,
    notifyNewDelegate: MutableState<Boolean>,
    notifyReleaseDelegate: MutableState<Boolean>,
    canPostDelegate: MutableState<Boolean>,
) {
    var notifyNew by notifyNewDelegate
    var notifyRelease by notifyReleaseDelegate
    val canPost by canPostDelegate
    ToggleRow(
        "新刊が見つかったら通知",
        "登録した作家の本が新しく見つかったとき",
        notifyNew,
        { z: Boolean ->
            notifyNew = z
            Settings.notifyNew = z
            if (z) {
                onRequestNotify()
            }
        },
    )
    Divider()
    ToggleRow(
        "配信日の朝に通知",
        "配信予定の本が出る日の朝8時",
        notifyRelease,
        { z: Boolean ->
            notifyRelease = z
            Settings.notifyRelease = z
            if (z) {
                onRequestNotify()
            }
            // Runs on every change, whether the switch turned on or off, and only after
            // Settings.notifyRelease has been written.
            Notifier.scheduleReleaseReminders(context)
        },
    )
    if (!canPost) {
        Divider()
        // Tapping opens the system notification settings for this app
        RowLabel(
            "通知がオフになっています",
            "押すと設定が開きます。このアプリの通知をオンにしてください",
            K.amber2,
            Modifier.clickable {
                // These are the standard action and extra for the per-app notification settings
                // screen, which the package name points at this app.
                context.startActivity(
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", context.packageName),
                )
            },
        )
    }
}
