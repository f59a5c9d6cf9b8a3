package elnonix

/** The target of a gesture: a point on the screen or the element a selector matches. */
sealed class DeviceCommand

/**
 * A screen point given as coordinate strings: points (`120`, `120px`) or a percentage of the
 * screen (`50%`).
 */
data class AnchoredPoint(val x: String, val y: String) : DeviceCommand()

/** The centre of the element [selector] matches. */
data class PasteCommand(val selector: ElementSelector) : DeviceCommand()
