/*
 * Shared Compose building blocks for the app's dark look: a Material 3 color scheme, pill and
 * circle buttons, animated badges and headings. Every piece takes its colors from K, so changing a
 * value there restyles them all at once. Each component applies the caller's modifier first on its
 * outer container, then adds its own shape, background and padding after it. KoboTheme is meant to
 * wrap the rest so Material defaults match the palette, though these components also set their
 * colors explicitly.
 */
package gartario.app.kobo.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps K's colors onto darkColorScheme slots; any slot not named here keeps the Material dark
 * default.
 */
@Composable
fun KoboTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = K.amber, onPrimary = K.onAmber,
            secondary = K.amber2,
            background = K.bg, onBackground = K.text,
            surface = K.surface, onSurface = K.text,
            surfaceVariant = K.surface2, onSurfaceVariant = K.sub,
        ),
        content = content
    )
}

// ---- Buttons ----

@Composable
fun AmberButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    compact: Boolean = false,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    onClick: () -> Unit
) {
    // Remembered so press state survives recomposition; the same source is handed to clickable
    // below and read back as pressed to drive the scale.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // RoundedCornerShape(50) is a percentage, so the ends are always fully round whatever the
    // height. The shadow and the clip share this shape so the glow follows the outline. The shadow
    // comes before the clip, or the glow would be cut off. Because alpha comes before background,
    // a disabled button fades as a whole, glow included.
    val shape = RoundedCornerShape(50)
    // Shrinks slightly while pressed; the amber glow disappears when disabled.
    Row(
        modifier = modifier
            .scale(if (pressed) 0.96f else 1f)
            .alpha(if (enabled) 1f else 0.4f)
            .shadow(
                elevation = if (enabled) 14.dp else 0.dp,
                shape = shape,
                ambientColor = K.amber,
                spotColor = K.amber,
            )
            .clip(shape)
            .background(K.amber)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .defaultMinSize(minHeight = if (compact) 44.dp else 54.dp)
            .padding(horizontal = if (compact) 16.dp else 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When there is no icon, the spacer is skipped too, so the text stays centered. The icon
        // has no content description because the text already labels the button.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(if (compact) 18.dp else 20.dp), tint = K.onAmber)
            Spacer(Modifier.width(8.dp))
        }
        // Kept to a single unwrapped line, so a width that is too narrow clips the label instead
        // of adding a second row.
        Text(
            text,
            color = K.onAmber,
            fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.ExtraBold,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Flat counterpart to AmberButton: it has no press scaling, no glow and no enabled flag, and keeps
 * clickable's default ripple. Note that icon comes before modifier here, unlike AmberButton's
 * parameter order.
 */
@Composable
fun GhostButton(
    text: String,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(50)
    // The border uses the same shape as the clip, so the 1dp outline follows the rounded ends.
    Row(
        modifier = modifier
            .clip(shape)
            .background(K.surface2)
            .border(1.dp, K.line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 50.dp)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(19.dp), tint = K.text)
            Spacer(Modifier.width(7.dp))
        }
        Text(text, color = K.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CircleIconButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
    iconModifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Filled buttons use dark-on-amber; unfilled ones use light text over a 10% white wash.
    val tint = if (filled) K.onAmber else K.text
    // The label goes in semantics because the icon passes null. Alpha sits after background, so a
    // disabled button dims only the icon while the circle behind it keeps full strength.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (filled) K.amber else Color.White.copy(alpha = 0.10f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .alpha(if (enabled) 1f else 0.5f),
        contentAlignment = Alignment.Center
    ) {
        // iconModifier goes before the fixed 21dp size, so callers can add rotation or offset but
        // not resize the glyph.
        Icon(icon, null, modifier = iconModifier.size(21.dp), tint = tint)
    }
}

// ---- Small components ----

@Composable
fun TagLabel(text: String) {
    // Uses a fixed light grey rather than a K color, on the same 10% white wash as unfilled circle
    // buttons.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFFD4D4DD),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun PulseBadge(text: String, modifier: Modifier = Modifier) {
    // Runs from 0.3 to 1 over 800ms and then reverses, so one full pulse takes 1.6s. Unlike
    // NewBadge, this badge ignores the system animation setting.
    val t = rememberInfiniteTransition(label = "pulse")
    val op by t.animateFloat(
        0.3f, 1f,
        infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "a"
    )
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .height(26.dp)
            .clip(shape)
            .background(K.amber.copy(alpha = 0.16f))
            .border(1.dp, K.amber.copy(alpha = 0.35f), shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Alpha is applied before the clip and background, so the whole dot fades with op.
        Box(
            modifier = Modifier
                .size(6.dp)
                .alpha(op)
                .clip(CircleShape)
                .background(K.amber)
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text,
            color = K.amber,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.7.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Pill with dark text on an amber gradient. Its shadow elevation and the dot's
 * opacity pulse slowly; when system animations are off both hold at full strength.
 */
@Composable
fun NewBadge(text: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered with no key, so the setting is read once when the badge enters composition and is
    // not rechecked while it stays on screen.
    val reduce = remember { DeviceTilt.animationsOff(context) }
    // The transition is created only in the animated branch. This is stable because reduce, being
    // remembered, cannot flip between recompositions.
    val p = if (reduce) 1f else {
        val t = rememberInfiniteTransition(label = "new")
        t.animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "on",
        ).value
    }
    // The shadow elevation is 2 + 4p: 2dp at p = 0 and 6dp at p = 1. With animations off, p stays
    // at 1, so the badge holds at 6dp.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .shadow(
                elevation = (2 + 4 * p).dp,
                shape = shape,
                ambientColor = K.amber.copy(alpha = 0.6f),
                spotColor = K.amber.copy(alpha = 0.6f),
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(K.amber, K.amber2)))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dot alpha is 0.35 + 0.65p, so it ranges from 0.35 to 1.0 and is fully opaque when
        // animations are off.
        Box(
            modifier = Modifier
                .size(5.dp)
                .alpha(0.35f + 0.65f * p)
                .clip(CircleShape)
                .background(K.onAmber)
        )
        Spacer(Modifier.width(4.dp))
        // The 13sp line height keeps the 10.5sp text tight, so with 2dp vertical padding the pill
        // stays slim.
        Text(
            text,
            color = K.onAmber,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 13.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    // Bottom alignment lines up the smaller subtitle with the bottom of the larger title.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Marked as a heading so screen readers can jump between sections.
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            color = K.text,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // The weighted spacer pushes the subtitle to the right edge; with no subtitle it simply
        // fills the empty space.
        Spacer(Modifier.weight(1f))
        if (subtitle != null) {
            Text(subtitle, color = K.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun ScreenTitle(text: String) {
    // Also a semantic heading, at 34sp Black weight, the largest text in this set.
    Text(
        text,
        modifier = Modifier.semantics { heading() },
        color = K.text,
        fontSize = 34.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * As a RowScope extension it can only be used inside a Row. It takes the Row's leftover width, and
 * several Grows split that width evenly.
 */
@Composable
fun RowScope.Grow() = Spacer(Modifier.weight(1f))
