/*
 * Renders a live countdown to an instant as day, hour, minute and second parts, each a large amber
 * number above a small unit label, with dimmed colons between them. A coroutine keyed on the
 * target refreshes the current time every second, which recomposes the parts. Screen readers get
 * one description built from the first two parts instead of the separate texts.
 */
package gartario.app.kobo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.delay

// Ticks every second and lays out the time remaining as number and unit pairs.
@Composable
fun Countdown(until: Instant?, large: Boolean = false) {
    // 1秒ごとに時刻を更新
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on until, so a new target restarts the loop; the loop ends when this composable leaves
    // composition.
    LaunchedEffect(until) {
        while (true) {
            now = System.currentTimeMillis()
            // Waiting until the next whole second keeps ticks aligned to the clock; with now
            // ending in 250 ms, the delay is 750 ms.
            val msToNextSecond = 1000 - (now % 1000)
            delay(msToNextSecond)
        }
    }

    val parts: List<Pair<String, String>> = if (until == null) {
        listOf("--" to "日")
    } else {
        // A past instant clamps to zero, and integer division drops partial seconds.
        val totalSec = maxOf(0L, (until.toEpochMilli() - now) / 1000)
        // Days are not capped, so a wait of 100 days or more shows three digits; 90061 s gives
        // 01日01時間01分01秒.
        val d = totalSec / 86400
        val h = (totalSec % 86400) / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        listOf(
            "%02d".format(d) to "日",
            "%02d".format(h) to "時間",
            "%02d".format(m) to "分",
            "%02d".format(s) to "秒"
        )
    }

    // toIntOrNull drops the zero padding, so 05 becomes 5, and the null placeholder -- becomes 0.
    val topLabel = parts.take(2).joinToString("") { (v, u) -> "${v.toIntOrNull() ?: 0}$u" }
    val contentDescription = "公開まで $topLabel"

    Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.clearAndSetSemantics {
        this.contentDescription = contentDescription
    }) {
        parts.forEachIndexed { i, pair ->
            val (value, unit) = pair
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    value,
                    style = K.displayStyle(if (large) 34.sp else 28.sp, K.amber),
                    lineHeight = if (large) 36.sp else 30.sp
                )
                Text(
                    unit,
                    color = K.ticketSub,
                    fontSize = 9.5.sp,
                    lineHeight = 11.sp
                )
            }
            // Colons go only between parts, and the offset lifts them toward the number row.
            if (i < parts.lastIndex) {
                Text(":", modifier = Modifier
                    .padding(horizontal = 3.dp)
                    .offset(y = (-12).dp), style = K.displayStyle(if (large) 26.sp else 22.sp, K.amber.copy(alpha = 0.6f)))
            }
        }
    }
}
