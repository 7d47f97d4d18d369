/*
 * Exposes the shared tilt reading as a modifier that rotates content in 3D. It starts the sensor
 * while the screen's lifecycle owner is resumed and stops it on pause or when the modifier leaves
 * composition.
 */
package gartario.app.kobo.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Tilt-based graphics layer parallax: rotates around the Y axis with the device roll
 * and around the X axis with the device pitch.
 */
fun Modifier.deviceTilt(degrees: Float = 10f): Modifier = composed {
    val ctx = LocalContext.current
    // animations disabled: skip entirely so nothing references the sensor/lifecycle
    if (remember { DeviceTilt.animationsOff(ctx) }) return@composed this
    val tilt = remember { DeviceTilt.get(ctx) }
    // run the sensor only while the lifecycle owner is resumed
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // started records whether this effect holds a start, so every start gets exactly one stop
        // and the shared user count stays balanced.
        var started = false
        fun run(go: Boolean) {
            if (go == started) return
            started = go
            if (go) tilt.start() else tilt.stop()
        }
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_RESUME -> run(true)
                Lifecycle.Event.ON_PAUSE -> run(false)
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        // Covers an owner that is already resumed; if the observer was also sent ON_RESUME,
        // started makes the repeat call a no-op.
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) run(true)
        onDispose { run(false); owner.lifecycle.removeObserver(obs) }
    }
    val density = LocalDensity.current.density
    graphicsLayer {
        rotationY = tilt.x.floatValue * degrees
        // Pitch is negated and scaled by 0.6, so at the default 10 degrees a full pitch tilts 6
        // degrees around X.
        rotationX = -tilt.y.floatValue * degrees * 0.6f
        // Scaling by density keeps the perspective strength similar across screens.
        cameraDistance = 12f * density
    }
}
