/*
 * Turns rotation-vector sensor events into two smoothed tilt values that Compose can observe. One
 * shared instance counts callers of start and stop, so the sensor is registered once and released
 * only when the last caller stops. Each event becomes roll and pitch, is compared with a slowly
 * drifting baseline, and is then scaled, clamped and eased into x and y.
 */
package gartario.app.kobo.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.provider.Settings
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * DeviceTilt
 *
 * Provides a device tilt vector (-1..1) by listening to the game rotation
 * vector sensor (falling back to the rotation vector sensor): roll and pitch,
 * each as a signed value.
 *
 * The first reading is captured as a baseline and the values are the offset
 * from the baseline, mapped to -1..1.
 *
 * Every reading converges the baseline with a very slow EMA,
 * baseline += alpha * shortest_angular_difference(reading, baseline),
 * with alpha = 0.003, so slow drift and a tilted starting position are
 * gradually absorbed into the baseline.
 *
 * A range of 0.26 rad (about 15°) maps to full scale, and the output is
 * smoothed with an EMA of factor 0.2.
 *
 * @property x roll tilt, a MutableFloatState in -1..1
 * @property y pitch tilt, a MutableFloatState in -1..1
 */
class DeviceTilt(context: Context) : SensorEventListener {
    companion object {
        // singleton instance
        @Volatile
        private var instance: DeviceTilt? = null

        /**
         * Double-checked locking over the volatile field gives one instance per process, and
         * storing the application context keeps the singleton from holding the caller's context.
         */
        fun get(context: Context): DeviceTilt =
            instance ?: synchronized(this) {
                instance ?: DeviceTilt(context.applicationContext).also { instance = it }
            }

        // true when the device animator duration scale is zero
        fun animationsOff(context: Context): Boolean {
            // A missing setting reads as 1, so only an explicit zero scale counts as off.
            val scale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
            return scale == 0f
        }
    }

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    val x: MutableFloatState = mutableFloatStateOf(0f)
    val y: MutableFloatState = mutableFloatStateOf(0f)
    private var basePitch: Double? = null
    private var baseRoll: Double? = null
    /**
     * Number of outstanding start calls; the listener is registered at the first one and removed
     * when the count drops back to zero.
     */
    private var users = 0
    private val rot = FloatArray(9)
    private val ori = FloatArray(3)

    fun start() {
        // The count rises even when no sensor exists, so a matching stop still balances it.
        if (++users > 1) return
        sensor ?: return
        // Clearing the baselines makes the first event after registering the new rest position.
        baseRoll = null; basePitch = null
        // The sampling period is given in microseconds.
        sm.registerListener(this, sensor, 33000) // ~30Hz
    }
    fun stop() {
        users = maxOf(0, users - 1)
        if (users != 0) return
        // Zeroing the states returns any observers to neutral once no caller remains.
        sm.unregisterListener(this); x.floatValue = 0f; y.floatValue = 0f
    }

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, ori)
        // getOrientation writes pitch at index 1 and roll at index 2, both in radians.
        update(ori[2].toDouble(), ori[1].toDouble())
    }
    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}

    private fun diff(a: Double, b: Double): Double {
        val d = a - b
        // Wraps the difference into -π..π, so a = 3.1 and b = -3.1 give d = 6.2 but a result of
        // about -0.083.
        return atan2(sin(d), cos(d))
    }

    private fun update(roll: Double, pitch: Double) {
        // On the first event the reading is its own baseline, so both offsets start at zero.
        val rollBase = baseRoll ?: roll
        val pitchBase = basePitch ?: pitch
        val alpha = 0.003

        baseRoll = rollBase + alpha * diff(roll, rollBase)

        basePitch = pitchBase + alpha * diff(pitch, pitchBase)

        // Offsets use the baseline from before this event's nudge, so the nudge only affects later
        // events.
        val rollDiff = diff(roll, rollBase)
        val pitchDiff = diff(pitch, pitchBase)

        val range = 0.26 // rad
        // For example, a roll offset of 0.13 rad gives 0.5, and anything beyond ±0.26 rad clamps
        // to ±1.
        val nx = (rollDiff / range).coerceIn(-1.0, 1.0).toFloat()
        val ny = (pitchDiff / range).coerceIn(-1.0, 1.0).toFloat()

        // exponential moving average to smooth the output
        val lambda = 0.2f
        // Each event moves the output a fifth of the way to the target, so stepping from 0 toward
        // 1 reads 0.2, then 0.36.
        this.x.floatValue = x.floatValue + (nx - x.floatValue) * lambda
        this.y.floatValue = y.floatValue + (ny - y.floatValue) * lambda
    }
}
