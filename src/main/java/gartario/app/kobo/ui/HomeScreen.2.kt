/*
 * Draws the home screen's header: a title, a status line with a glowing dot, and a refresh button.
 * The caller owns all state, so the header only reads isChecking, lastCheck and newCount and
 * reports taps through onRefresh. While a check runs, the dot turns amber, the text changes and
 * the button spins.
 */
package gartario.app.kobo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Title row with the checking status, the registered count and the refresh button that
// spins while a check runs.
@Composable
private fun Header(
    isChecking: Boolean,
    lastCheck: Long?,
    newCount: Int,
    onRefresh: () -> Unit
) {
    // Bottom alignment lines the button up with the status line rather than with the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The weight gives this column all width the button leaves, which pushes the button to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            ScreenTitle("新刊")
            Row(
                modifier = Modifier.padding(top = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val dotColor = if (isChecking) AppColors.amber else AppColors.live
                // The shadow comes before the clip so its glow is drawn outside the 7dp circle
                // instead of being clipped away; the same color tints the glow and the fill.
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .shadow(elevation = 4.dp, shape = CircleShape,
                            ambientColor = dotColor, spotColor = dotColor)
                        .clip(CircleShape)
                        .background(dotColor)
                )
                Spacer(Modifier.width(6.dp))
                // A running check overrides everything, and without a lastCheck only the count
                // shows, so newCount 3 gives "登録3件".
                Text(
                    text = if (isChecking) "新刊を確認しています…"
                    else if (lastCheck == null) "登録${newCount}件"
                    else "最終確認 ${lastCheckLabel(lastCheck)}・登録${newCount}件",
                    color = Color(0xFFCFCFD8),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // The transition keeps running even when idle; a 900 ms linear tween gives one steady full
        // turn every 0.9 s with no pause at the wrap from 360 to 0.
        val infiniteTransition = rememberInfiniteTransition(label = "spin")
        val angle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "angle"
        )
        // The rotation uses the angle only while checking, and the button is disabled both during
        // a check and when newCount is 0.
        CircleIconButton(
            icon = Icons.Filled.Refresh,
            contentDesc = "今すぐ新刊を確認",
            modifier = Modifier.rotate(if (isChecking) angle else 0f),
            enabled = !isChecking && newCount > 0,
            onClick = onRefresh
        )
    }
}
