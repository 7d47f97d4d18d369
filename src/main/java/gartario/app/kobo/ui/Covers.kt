/*
 * Draws book covers for the UI: a procedural cover derived from a hash of the title, with the real
 * image from the book's URL loaded over it by Coil when there is one. coverSeed turns a title into
 * a non-negative seed that picks a palette and varies the artwork. GeneratedCover and the low-API
 * branch of BackdropLayer both use it, so a title always maps to the same colors. CoverView layers
 * the generated cover, the loaded image, spine shading and an optional animated shine, and
 * CoverStack fans up to three CoverViews. AmbientBackdrop crossfades a blurred or gradient-only
 * version of a book's colors behind a header and fades it into the background color.
 */
package gartario.app.kobo.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import gartario.app.kobo.data.Book

/**
 * Each triple holds ARGB values: the first two form the cover's vertical background gradient and
 * the third is the glow color. The seed picks one by modulo, so the order here decides which
 * titles get which palette.
 */
private val palettes = listOf(
    Triple(0xFF3B1E6E, 0xFFC2417A, 0xFFFFB86B),
    Triple(0xFF0F2A4A, 0xFF1F6F8B, 0xFFA6E3E9),
    Triple(0xFF1B1B2F, 0xFFE43F5A, 0xFFF9D56E),
    Triple(0xFF203A2E, 0xFF5F8D4E, 0xFFE9D8A6),
    Triple(0xFF3D0C11, 0xFFD5451B, 0xFFFFE0B5),
    Triple(0xFF14213D, 0xFF5B5FC7, 0xFFF4D35E),
    Triple(0xFF2D1E2F, 0xFF8E5572, 0xFFF2C6DE),
    Triple(0xFF0B3C49, 0xFF2EC4B6, 0xFFFF9F1C),
)

/**
 * Polynomial hash (start 7, multiplier 31) over the title's code points, masked to 31 bits after
 * every step so the result is never negative and the modulo in paletteOf and GeneratedCover stays
 * in range. Example: "A" gives 7*31+65 = 282, so palette 282 % 8 = 2; an empty title returns 7.
 */
fun coverSeed(title: String): Int {
    var h = 7L
    var i = 0
    // hash sobre code points (não unidades UTF-16)
    while (i < title.length) {
        val cp = title.codePointAt(i)
        // The mask keeps h below 2^31, so h * 31 + cp cannot overflow a Long, and toInt below
        // keeps the sign bit clear.
        h = (h * 31 + cp) and 0x7FFFFFFFL
        // Advances two chars past a surrogate pair, so each supplementary character is hashed
        // once.
        i += Character.charCount(cp)
    }
    return h.toInt()
}

private fun paletteOf(seed: Int): Triple<Color, Color, Color> {
    // Precondition: seed is non-negative, as coverSeed guarantees; a negative seed would give a
    // negative index.
    val p = palettes[seed % palettes.size]
    return Triple(Color(p.first), Color(p.second), Color(p.third))
}

@Composable
fun GeneratedCover(
    title: String,
    author: String,
    width: Dp,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the title changes; the author does not affect the artwork.
    val seed = remember(title) { coverSeed(title) }
    val (c1, c2, c3) = paletteOf(seed)
    // Fixed aspect ratio shared with CoverView: a 40dp cover is 56.8dp tall.
    val height = width * 1.42f
    val density = LocalDensity.current
    // Text scales with the cover but never falls below 7dp for the title and 5dp for the author:
    // at 40dp wide the title gets 7dp (4.4 is clamped), at 100dp it gets 11dp.
    val titleSize = with(density) { maxOf(7.dp, width * 0.11f).toSp() }
    val authorSize = with(density) { maxOf(5.dp, width * 0.055f).toSp() }

    // requiredSize ignores the incoming constraints, so callers such as BackdropLayer can draw it
    // wider than its parent.
    Box(modifier.requiredSize(width, height)) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            drawRect(Brush.verticalGradient(listOf(c1, c2)))
            // The glow circle's left edge moves with seed % 5 from 20% to 44% of the width; for
            // seed 282 it is 0.32w. Its center sits half a diameter right of and below (sunX,
            // sunY), so the glow can extend past the right edge.
            val sunX = w * (0.2f + (seed % 5) * 0.06f)
            val sunY = h * 0.42f
            val sunR = w * 0.95f
            drawCircle(
                Brush.radialGradient(
                    listOf(c3, c2.copy(alpha = 0f)),
                    center = Offset(sunX + sunR / 2, sunY + sunR / 2),
                    radius = w * 0.5f,
                ),
                radius = sunR / 2,
                center = Offset(sunX + sunR / 2, sunY + sunR / 2),
            )
            // Dashed quadratic curve from 62% of the height at the left edge to 50% at the right,
            // with the control point's height chosen by seed % 3 (45%, 53% or 61%).
            val path = Path().apply {
                moveTo(0f, h * 0.62f)
                quadraticTo(w * 0.5f, h * (0.45f + (seed % 3) * 0.08f), w, h * 0.5f)
            }
            // Stroke width is at least one dp in pixels, or w/120 on larger covers; dashes are 3dp
            // on and 4dp off, converted to pixels through density.
            drawPath(
                path,
                color = Color.White.copy(alpha = 0.35f),
                style = Stroke(
                    width = maxOf(density.density * 1f, w / 120f),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(3f * density.density, 4f * density.density),
                    ),
                ),
            )
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(width * 0.09f),
        ) {
            // Capped at three ellipsized lines so a long title leaves room for the author line.
            Text(
                title,
                color = Color.White,
                fontSize = titleSize,
                fontWeight = FontWeight.Black,
                lineHeight = titleSize * 1.15f,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // Pushes the author line to the bottom padding edge while the title stays at the top.
            Spacer(Modifier.weight(1f))
            Text(
                author,
                color = Color.White.copy(alpha = 0.85f),
                fontSize = authorSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun CoverView(
    book: Book,
    size: Dp,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 5.dp,
    shine: Boolean = false,
) {
    // capa gerada por baixo; a real, quando existe, por cima.
    val shape = RoundedCornerShape(cornerRadius)
    // Same 1.42 ratio as GeneratedCover, so the generated layer fills the clipped box exactly.
    val h = size * 1.42f
    Box(
        modifier
            .size(size, h)
            .clip(shape)
            .border(1.dp, Color.White.copy(alpha = 0.08f), shape),
    ) {
        // Drawn first so it shows while the image loads and whenever coverUrl is null.
        GeneratedCover(book.displayTitle, book.author, size)
        book.coverUrl?.let {
            val ctx = LocalContext.current
            // Fades in over 250 ms once loaded; Crop fills the box, trimming whichever axis
            // overflows.
            AsyncImage(
                model = coil.request.ImageRequest.Builder(ctx)
                    .data(it)
                    .crossfade(250)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // lombada: gradiente horizontal na borda esquerda.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = 0.35f),
                        0.025f to Color.White.copy(alpha = 0.14f),
                        0.06f to Color.Transparent,
                    )
                ),
        )
        // Added last so the sweep passes over both the image and the spine shading.
        if (shine) ShineSweep()
    }
}

/**
 * Loops a diagonal light band across its parent every 6 seconds: x is the band's offset as a
 * fraction of the width, held at -1.2 (fully off the left) for the first second, moved to 1.6
 * (past the right edge) by 3.4 s, then held there until the cycle restarts, so the band is visible
 * for about 2.4 s of each cycle.
 */
@Composable
private fun ShineSweep() {
    val t = rememberInfiniteTransition(label = "shine")
    val x by t.animateFloat(
        initialValue = -1.2f,
        targetValue = 1.6f,
        animationSpec = infiniteRepeatable(
            keyframes {
                durationMillis = 6000
                -1.2f at 0
                -1.2f at 1000
                1.6f at 3400 using LinearEasing
                1.6f at 6000
            }
        ),
        label = "x",
    )
    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .drawWithContent {
                // The band is half the width and drawn taller than the box, from -30% to +130% of
                // the height, so after the 20 degree rotation it still covers the top and bottom
                // edges.
                val bandW = size.width * 0.5f
                // This translation sits outside save/restore and is undone by hand at the end, so
                // both calls must stay paired with the same x.
                drawContext.transform.translate(size.width * x, 0f)
                drawContext.canvas.save()
                // Rotates about the band's own center, so the tilt does not shift it sideways.
                drawContext.transform.rotate(20f, pivot = Offset(bandW / 2, size.height / 2))
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, Color.White.copy(alpha = 0.35f), Color.Transparent),
                        startX = 0f,
                        endX = bandW,
                    ),
                    topLeft = Offset(0f, -size.height * 0.3f),
                    size = androidx.compose.ui.geometry.Size(bandW, size.height * 1.6f),
                )
                drawContext.canvas.restore()
                drawContext.transform.translate(-size.width * x, 0f)
            },
    )
}

/**
 * The same height is passed on to BackdropLayer, and the clip keeps the oversized
 * cover layers inside the header area.
 */
@Composable
fun AmbientBackdrop(
    book: Book?,
    height: Dp = 560.dp,
    modifier: Modifier = Modifier,
) {
    // API 31+ usa blur de verdade; abaixo disso fica no fallback radial.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(height)
            .clipToBounds(),
    ) {
        // Keyed on the Book value: when it changes, the old and new layers fade across over 600
        // ms, each sized from the measured maxWidth.
        Crossfade(
            targetState = book,
            animationSpec = tween(600),
            label = "backdrop",
        ) { b ->
            if (b != null) BackdropLayer(b, maxWidth, height)
        }
        // máscara: escurece até a cor de fundo na parte inferior.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to K.bg.copy(alpha = 0.15f),
                        0.55f to K.bg.copy(alpha = 0.45f),
                        1f to K.bg,
                    )
                ),
        )
    }
}

@Composable
private fun BackdropLayer(book: Book, width: Dp, height: Dp) {
    // Modifier.blur only takes effect on API 31 (S) and above, so the branch follows the running
    // SDK.
    val useBlur = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        if (useBlur) {
            // Shifted up 40dp and drawn at least 420dp wide so the blurred edges fall outside the
            // visible header; the empty author leaves only the title and artwork.
            Box(
                Modifier
                    .offset(y = (-40).dp)
                    .blur(64.dp)
                    .alpha(0.8f),
            ) {
                GeneratedCover(book.displayTitle, "", maxOf(width, 420.dp))
            }
        } else {
            // abaixo da API 31: sem Modifier.blur — gradientes radiais.
            val (c1, c2, c3) = paletteOf(coverSeed(book.displayTitle))
            Canvas(Modifier.fillMaxSize().alpha(0.85f)) {
                val w = size.width
                val h = size.height
                drawRect(Brush.verticalGradient(listOf(c1, c2.copy(alpha = 0.8f), c2.copy(alpha = 0.4f))))
                drawCircle(
                    Brush.radialGradient(
                        listOf(c3.copy(alpha = 0.75f), Color.Transparent),
                        center = Offset(w * 0.7f, h * 0.55f),
                        radius = w * 0.7f,
                    ),
                    radius = w * 0.7f,
                    center = Offset(w * 0.7f, h * 0.55f),
                )
                drawCircle(
                    Brush.radialGradient(
                        listOf(c2, Color.Transparent),
                        center = Offset(w * 0.15f, h * 0.3f),
                        radius = w * 0.6f,
                    ),
                    radius = w * 0.6f,
                    center = Offset(w * 0.15f, h * 0.3f),
                )
            }
        }
        // Decoded at only 24 by 34 pixels and then stretched over the header, so only broad color
        // survives. It uses the cover layer's width and offset, is 80dp taller than the header,
        // and is oversaturated to keep its colors strong under the alpha.
        book.coverUrl?.let {
            val ctx = LocalContext.current
            AsyncImage(
                model = coil.request.ImageRequest.Builder(ctx)
                    .data(it)
                    .size(24, 34)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .width(maxOf(width, 420.dp))
                    .height(height + 80.dp)
                    .offset(y = (-40).dp)
                    .then(if (useBlur) Modifier.blur(64.dp) else Modifier)
                    .alpha(0.8f),
                contentScale = ContentScale.Crop,
                colorFilter = saturate,
            )
        }
    }
}

/**
 * A saturation factor above 1 strengthens the colors of the small backdrop image.
 */
private val saturate = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(1.7f) },
)

// até 3 capas sobrepostas e rotacionadas.
@Composable
fun CoverStack(books: List<Book>) {
    Box(Modifier.size(76.dp, 64.dp), contentAlignment = Alignment.BottomStart) {
        // An empty list shows a plain placeholder roughly the size of a 40dp cover (57dp against
        // 56.8dp).
        if (books.isEmpty()) {
            Box(
                Modifier
                    .size(40.dp, 57.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(K.surface2),
            )
        }
        // withIndex keeps the original positions, and reversing draws index 2 first so the first
        // book ends up on top. Each index i shifts 14dp right and 2dp up and rotates -4, 3 or 10
        // degrees, so the third cover spans 28 to 68dp inside the 76dp box.
        books.take(3).withIndex().reversed().forEach { (i, book) ->
            CoverView(
                book,
                40.dp,
                Modifier
                    .offset(x = (i * 14).dp, y = (-i * 2).dp)
                    .rotate(-4f + i * 7f)
                    .shadow(4.dp, RoundedCornerShape(3.dp)),
                cornerRadius = 3.dp,
            )
        }
    }
}
