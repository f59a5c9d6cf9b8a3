/*
 * Declares one session method per scenario step, so callers drive a device only through this type.
 * Element steps take an ElementSelector, point steps take a DeviceCommand, and directional steps
 * take a DragOptions. Several steps come as overloads, where the longer form adds options such as
 * a duration or a label.
 */
package elnonix

import ge.devtool.app.devicehierarchy.UiBounds

/**
 * What a scenario can do on an iOS simulator or iPhone: app lifecycle, gestures, text, element
 * queries and assertions, capture and device settings. [SimulatorSession] implements it.
 */
interface SimulatorApi {
    /** The session's timing and counter sink. */
    val timings: AccessibilityListener

    /** Files in the app containers of the session's device. */
    val toolkit: AppFileAccess

    /** Milliseconds the last settle wait took. */
    val lastSettleMs: Long

    /** The app the flow targets; blank clears it. */
    var targetApp: String?

    /** Whether system dialogs that intercept a tap are dismissed. */
    var autoDismissAlerts: Boolean

    /**
     * This overload takes only the app id; the next one adds LaunchOptions.
     */
    fun launchApp(appId: String)

    fun launchApp(appId: String, options: LaunchOptions)

    fun stopApp(appId: String)

    fun clearState(appId: String)

    /** Clears the app's data keeping [paths]; returns a warning when the clear didn't fully run. */
    fun clearAppData(appId: String, paths: List<String>): String?

    fun installApp(path: String)

    fun uninstallApp(appId: String)

    fun tapAt(point: DeviceCommand)

    fun tapOn(selector: ElementSelector)

    fun longPressAt(point: DeviceCommand, durationMs: Long?)

    fun doubleTapAt(point: DeviceCommand)

    fun pressHome()

    /**
     * Takes the same nullable InterruptionHandler that InterruptionHandler.Registry.register
     * accepts, where null removes the registered handler.
     */
    fun setInterruptionHandler(handler: InterruptionHandler?)

    fun hideKeyboard()

    /**
     * Both the selector and the direction are nullable here; the overload below adds an optional
     * duration.
     */
    fun swipeOn(selector: ElementSelector?, direction: DragOptions?)

    fun swipe(direction: DragOptions?)

    fun swipeOn(selector: ElementSelector?, direction: DragOptions?, durationMs: Long?)

    fun scrollUntilVisible(
        target: ElementSelector,
        container: ElementSelector?,
        direction: DragOptions?,
        maxSwipes: Int?,
        timeoutMs: Long?,
    )

    /**
     * Extends the overload above with a label and a duration, both nullable like the other limits.
     */
    fun scrollUntilVisible(
        target: ElementSelector,
        container: ElementSelector?,
        direction: DragOptions?,
        maxSwipes: Int?,
        timeoutMs: Long?,
        label: String?,
        durationMs: Long?,
    )

    fun zoomIn(point: DeviceCommand?)

    fun zoomOut(point: DeviceCommand?)

    /**
     * There are two swipe forms: from one point to another, or from a start point in a DragOptions
     * direction. Both take a flag for whether to wait for the screen to settle.
     */
    fun swipe(from: DeviceCommand, to: DeviceCommand, durationMs: Long?, waitToSettle: Boolean)

    fun swipe(start: DeviceCommand, direction: DragOptions, durationMs: Long?, waitToSettle: Boolean)

    fun inputText(text: String)

    fun eraseText(count: Int)

    fun pressKey(key: String)

    fun clearText(selector: ElementSelector)

    fun pressKeyCode(code: Int)

    fun setOrientation(degrees: Int)

    fun pasteText(text: String)

    fun scrollDown()

    fun scrollUp()

    fun waitForAnimations()

    fun waitForApp(appId: String)

    fun assertVisible(selector: ElementSelector)

    fun assertNotVisible(selector: ElementSelector)

    /**
     * Unlike assertVisible and assertNotVisible, which return nothing, these forms report the
     * result as a Boolean.
     */
    fun isVisible(selector: ElementSelector): Boolean

    fun isNotVisible(selector: ElementSelector): Boolean

    fun waitUntilVisible(selector: ElementSelector, timeoutMs: Long?)

    fun waitUntilGone(selector: ElementSelector, timeoutMs: Long?)

    fun assertCount(selector: ElementSelector, count: Int)

    fun longPressOn(selector: ElementSelector)

    fun doubleTapOn(selector: ElementSelector)

    fun copyTextFrom(selector: ElementSelector)

    fun scrollTo(selector: ElementSelector)

    fun typeInto(selector: ElementSelector, text: String)

    fun getText(selector: ElementSelector): String

    fun readText(selector: ElementSelector): String

    /**
     * Each match comes back as an ElementSummary, whose bounds ElementSummary.of rounds to whole
     * points from the node's frame origin and size.
     */
    fun findElements(selector: ElementSelector): List<ElementSummary>

    /**
     * Same signature as SettleSettings.setIdleTimeout, where null restores the default and a
     * negative value becomes zero.
     */
    fun setIdleTimeout(timeoutMs: Long?)

    fun pause(durationMs: Long)

    fun setSettleTimeout(timeoutMs: Long?)

    /**
     * saveScreenshot returns a non-null path string, while saveScreenshotTo may return null.
     */
    fun saveScreenshot(name: String?): String

    fun startRecording(name: String?)

    /** The recording's path, or null when none was running. */
    fun stopRecording(): String?

    fun saveScreenshotTo(path: String): String?

    fun dumpHierarchy(format: String): String?

    fun takeScreenshot(): ByteArray?

    fun displayScale(value: Int): Double

    fun displaySummary(): String

    fun refreshDisplay()

    fun pixelsAt(x: Int, y: Int): List<UiBounds>

    fun screenTree(query: String): ScreenTree?

    fun writeDefaults(appId: String, values: Map<String, String>)

    fun openLink(url: String): String

    fun openLink(url: String, transform: (String) -> String): String

    fun openLinkIn(url: String, appId: String): String

    fun setLocale(locale: String)

    fun setLocation(latitude: Double, longitude: Double)

    fun setAppearance(mode: String)

    fun addContact(contact: Contact)

    /**
     * A Nothing return type means a call can only end by throwing or never finish.
     */
    fun deleteContacts(appId: String): Nothing

    fun pushFile(file: PushStep)

    /**
     * Each permission name maps to GRANT or REVOKE.
     */
    fun setPermissions(appId: String, permissions: Map<String, PermissionAction>)

    fun resetPermissions(appId: String)

    fun applySettings(values: Map<String, String>)

    fun readDefaults(appId: String, defaults: Map<String, String>, timeoutMs: Long): Map<String, String>

    /**
     * Like deleteContacts, this member and the two below return Nothing, so a call never completes
     * normally.
     */
    fun clearNotifications(): Nothing

    fun openNotifications(): Nothing

    fun setTimeZone(request: TimezoneRequest): Nothing
}
