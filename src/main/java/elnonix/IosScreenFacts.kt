package elnonix

import ge.devtool.app.devicehierarchy.UiBounds
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/**
 * Simulator screen facts: the targeted simulator's udid, the status-bar
 * override and the home-indicator strip.
 */
internal class IosScreenFacts(
    private val deviceId: String,
    private val commandRunner: CommandRunner,
    private val isSimulator: Boolean,
    private val screenWidthProvider: () -> Double?,
) {
    @Volatile private var cachedDeviceId: String? = null
    @Volatile private var overridden = false
    /** Screen width in points, keyed by the screen's pixel width. */
    private val scaleCache = ConcurrentHashMap<Int, Double>()

    /** Ratio of [machinePixels] to the screen's width in points; 1.0 when the width is unknown. */
    fun toPoints(machinePixels: Int): Double {
        // For example, 1179 pixels on a 393-point-wide screen gives 3.0. Exceptions from the
        // provider propagate here, unlike in readScreenWidth.
        val width = screenWidthProvider()
        return if (width != null && width > 0) machinePixels / width else 1.0
    }

    /** udid of the targeted simulator, cached after the first successful lookup. */
    fun resolveDeviceId(): String? {
        // Physical devices have no udid lookup.
        if (!isSimulator) return null
        cachedDeviceId?.let { return it }
        val devices = DeviceLister(commandRunner).listDevices()
        // A name match wins. The booted fallback applies only when deviceId is "booted". Both
        // comparisons ignore case.
        val udid = (devices.firstOrNull { it.name.equals(deviceId, ignoreCase = true) }
            // "booted" targets whichever simulator is booted.
            ?: devices.firstOrNull { deviceId.equals("booted", ignoreCase = true) && it.isBooted })
            ?.udid
        // A failed lookup isn't cached, so every call lists the devices again until one matches.
        if (udid != null) cachedDeviceId = udid
        return udid
    }

    /** The screen facts in one line: the device's udid, the screen's width in points and the status bar. */
    fun summary(): String {
        // Falls back to the configured deviceId when no udid resolves.
        val udid = resolveDeviceId() ?: deviceId
        val width = readScreenWidth()?.let { "${it.roundToInt()} points wide" } ?: "width in points unknown"
        val statusBar = if (overridden) "status bar overridden (9:41)" else "status bar as is"
        return "${if (isSimulator) "simulator" else "device"} $udid, $width, $statusBar"
    }

    /**
     * Overrides the simulator's status bar - a 9:41 clock, fixed network
     * bars, a charged battery. Failures are ignored; until one attempt
     * succeeds, each call tries again.
     */
    fun applyStatusBarOverride() {
        if (!isSimulator || overridden) return
        // overridden is set only on success, so a failed override is retried on the next call.
        runCatching {
            commandRunner.execute(
                "status_bar", deviceId, "override",
                "--time", "9:41",
                "--dataNetwork", "wifi",
                "--wifiMode", "active",
                "--wifiBars", "3",
                "--cellularMode", "active",
                "--cellularBars", "4",
                "--batteryState", "charged",
                "--batteryLevel", "100",
            )
        }.onSuccess { overridden = true }
    }

    /**
     * The home-indicator strip for a screen of the given size, or null.
     * Falls back to 3 pixels per point when the screen's width in points
     * can't be read.
     */
    fun stripForScale(screenWidth: Int, screenHeight: Int): UiBounds? {
        // A failed or non-positive read isn't cached, so it is read again on the next call.
        val pointsWidth = scaleCache[screenWidth]
            ?: readScreenWidth()?.also { scaleCache[screenWidth] = it }
        // For example, 1179 / 393.0 gives 3.0, so the strip is 48 pixels tall.
        val metrics = pointsWidth?.let { width -> screenWidth / width } ?: 3.0
        return stripForScale(screenWidth, screenHeight, metrics)
    }

    private fun readScreenWidth(): Double? = try {
        // Non-positive widths count as unknown.
        screenWidthProvider()?.takeIf { it > 0 }
    } catch (e: Exception) {
        AppLogger.w("IosScreenFacts", "Couldn't read the screen's width in points; the home indicator strip is sized for 3x", e)
        null
    }

    companion object {
        /**
         * A 16-point strip at the bottom edge, scaled by [machinePixelsPerPoint];
         * null for non-positive sizes and for aspect ratios from 1.6 up to 2.0.
         */
        fun stripForScale(screenWidth: Int, screenHeight: Int, machinePixelsPerPoint: Double): UiBounds? {
            if (screenWidth <= 0 || screenHeight <= 0) return null
            val aspect = maxOf(screenWidth, screenHeight).toDouble() / minOf(screenWidth, screenHeight)
            // For example, 1334 x 750 has an aspect of about 1.78 and gets no strip, while 2556 x
            // 1179 at about 2.17 does.
            if (aspect in 1.6..<2.0) return null
            // The strip is at least 1 pixel tall and never taller than the screen.
            val height = (16 * machinePixelsPerPoint).roundToInt().coerceIn(1, screenHeight)
            return UiBounds(0, screenHeight - height, screenWidth, screenHeight)
        }
    }
}
