/*
 * Holds the app's shared colors and display font, and displayStyle builds bold text styles from
 * that font.
 */
package gartario.app.kobo.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.Typeface
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Palette
object K {
    val bg         = Color(0xFF07070B)
    val surface    = Color(0xFF14141B)
    val surface2   = Color(0xFF1D1D26)
    /**
     * White at 9% alpha, so lines tint whatever background lies beneath them.
     */
    val line       = Color.White.copy(alpha = .09f)
    val text       = Color(0xFFF6F6F8)
    val sub        = Color(0xFFA6A6B2)
    val amber      = Color(0xFFFFB23F)
    val amber2     = Color(0xFFFF7A45)
    val onAmber    = Color(0xFF140D00)
    val live       = Color(0xFF45E08A)
    val ticketTop  = Color(0xFF2B1D10)
    val ticketMid  = Color(0xFF1A1310)
    val ticketSub  = Color(0xFFD1C3AE)
    val dim        = Color(0xFF6F6F7B)
    val soft       = Color(0xFFC4C4CF)
    /**
     * Unlike the other ARGB colors here, its alpha byte is below FF, so the tab bar is partly
     * see-through.
     */
    val tabBar     = Color(0xD90A0A0E)

    /**
     * Wraps the Android condensed sans-serif bold typeface once, when the object initializes, for
     * reuse by displayStyle.
     */
    val display: FontFamily = FontFamily(
        Typeface(
            android.graphics.Typeface.create(
                "sans-serif-condensed",
                android.graphics.Typeface.BOLD
            )
        )
    )

    /**
     * Color defaults to text, and weight and letter spacing are fixed at bold and zero whatever
     * size is passed.
     */
    fun displayStyle(
        size: TextUnit,
        color: Color = text
    ): TextStyle = TextStyle(
        color = color,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        fontFamily = display,
        letterSpacing = 0.sp
    )
}
