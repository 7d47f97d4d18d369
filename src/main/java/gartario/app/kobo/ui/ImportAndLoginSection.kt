/*
 * Renders the Mine screen's import and login-clearing rows. Tapping import opens ImportActivity.
 * Tapping clear only sets confirmClear to true and erases nothing itself. Once cleared is true,
 * the row shows its done label in the muted colour and stops accepting taps.
 */
package gartario.app.kobo.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import gartario.app.kobo.browser.ImportActivity

// 購入履歴の取り込みとログイン情報の消去 ---------------------------------------
@Composable
internal fun ImportAndLoginSection(
    context: Context,
    cleared: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>
) {
    val openImport = remember<() -> Unit>(context) {
        { ImportActivity.open(context) }
    }
    RowLabel(
        "購入履歴から取り込む",
        "楽天Kobo で買った本から、作者の登録とシリーズの購入済みの印をまとめて作ります",
        K.amber,
        Modifier.clickable(onClick = openImport)
    )
    Divider()
    // Asks for confirmation before the login data is cleared
    val askClear = remember<() -> Unit> {
        { confirmClear.value = true }
    }
    RowLabel(
        if (cleared.value) "ログイン情報を消しました" else "ログイン情報を消す",
        "このアプリの中で楽天にログインした情報（Cookie など）を消します",
        if (cleared.value) K.sub else K.amber2,
        Modifier.clickable(enabled = cleared.value.not(), onClick = askClear)
    )
}
