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
    notifyNewState: MutableState<Boolean>,
    notifyReleaseState: MutableState<Boolean>,
    canPostState: MutableState<Boolean>,
) {
    var notifyNew by notifyNewState
    var notifyRelease by notifyReleaseState
    val canPost by canPostState
    ToggleRow(
        "新刊が見つかったら通知",
        "登録した作家の本が新しく見つかったとき",
        notifyNew,
        { enabled: Boolean ->
            notifyNew = enabled
            Settings.notifyNew = enabled
            if (enabled) {
                onRequestNotify()
            }
        },
    )
    Divider()
    ToggleRow(
        "配信日の朝に通知",
        "配信予定の本が出る日の朝8時",
        notifyRelease,
        { enabled: Boolean ->
            notifyRelease = enabled
            Settings.notifyRelease = enabled
            if (enabled) {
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
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName),
                )
            },
        )
    }
}
