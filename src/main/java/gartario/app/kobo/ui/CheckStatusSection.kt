/*
 * Renders the check-status block of the Mine screen: a row summarising the last check with a
 * control to start one, then a toggle for counting free trial editions. The caller owns the check
 * state and passes in lastCheck, checking and onCheck, plus the MutableState behind the toggle.
 * Flipping the toggle updates that state, stores the choice in Settings and launches
 * applyFreeTrialChange on the given scope, so the switch moves before the follow-up work finishes.
 */
package gartario.app.kobo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import gartario.app.kobo.data.AppData
import gartario.app.kobo.data.Settings

// 確認の状況 ---------------------------------------------------------------
@Composable
internal fun CheckStatusSection(
    scope: CoroutineScope,
    context: Context,
    lastCheck: Long?,
    data: AppData,
    checking: Boolean,
    onCheck: () -> Unit,
    mutableState: MutableState<Boolean>
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null lastCheck means no check has run yet. Otherwise the time label and the watch
        // count are joined, so three watches give a line ending in 3件.
        val status = if (lastCheck == null) "まだ確認していません"
        else "最終確認 ${lastCheckLabel(lastCheck)}・${data.watches.size}件"
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "確認の状況",
                color = K.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                status,
                Modifier.padding(top = 2.dp),
                color = K.sub,
                fontSize = 11.5.sp
            )
        }
        // While a check runs, the spinner replaces the button, so onCheck cannot be fired again.
        // With no watches the button stays disabled.
        if (checking) {
            CircularProgressIndicator(
                Modifier.size(24.dp).padding(end = 4.dp),
                color = K.amber,
                strokeWidth = 2.dp
            )
        } else AmberButton("今すぐ確認", compact = true, enabled = data.watches.isNotEmpty(), onClick = onCheck)
    }
    Divider()
    // The callback is remembered per scope and context so recomposition reuses it. The state write
    // comes first, then persistence, then the coroutine.
    val onToggle = remember<(Boolean) -> Unit>(scope, context) {
        { value ->
            mutableState.value = value
            Settings.includeFreeTrial = value
            scope.launch {
                applyFreeTrialChange(value, context)
            }
        }
    }
    ToggleRow(
        "無料お試し版も含める",
        "期間限定の無料版や試し読み版も、新刊として扱います",
        mutableState.value,
        onToggle
    )
}
