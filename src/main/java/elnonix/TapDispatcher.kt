package elnonix

import ge.devtool.app.storage.AppLogger

/**
 * Dispatches taps and long-presses on the device. With dismissal on and a selector
 * that names an element, the action runs through [dialogHandler], which dismisses a
 * system dialog that intercepts it; otherwise the action goes straight to [driver].
 */
class TapDispatcher(
    private val driver: IosBridge,
    private val device: IosDriverState,
    private val dismissEnabled: Boolean,
    val dialogHandler: DialogHandler,
) {
    /** The [dialogHandler]'s switches: [DialogHandler.Settings.enabled] turns automatic dismissal on and off. */
    val settings: DialogHandler.Settings get() = dialogHandler.settings

    /**
     * Taps the resolved element at (`x`,`y`), dismissing a system dialog if one
     * intercepts it. [selector] drives the dialog search; [wholeTree] sets the find
     * request's ignore-blocking flag, `sdkResolved`.
     */
    fun tap(
        selector: ElementSelector,
        x: Double,
        y: Double,
        wholeTree: Boolean = false,
    ) {
        val request = findBlockingDialog(selector)
        // Only tap overrides sdkResolved. tapWithDuration keeps the value toFindRequest set.
        val dismiss = request?.copy(sdkResolved = wholeTree)
        if (dismiss == null) {
            // Nothing to look for: tap directly.
            driver.tap(x, y, device.trackedAppIds())
            return
        }
        // Tap through the dialog handler, which dismisses a dialog that intercepts the tap.
        dialogHandler.runWithDismissal(selector, DialogDismissAction(x, y)) {
            // Tracked app IDs are read when the block runs, not when tap is called.
            driver.tapExpecting(x, y, dismiss, device.trackedAppIds())
        }
    }

    /**
     * Runs a long-press on the resolved element at (`x`,`y`) for [durationSeconds],
     * dismissing a system dialog if one intercepts it.
     */
    fun tapWithDuration(
        selector: ElementSelector,
        x: Double,
        y: Double,
        durationSeconds: Double,
    ) {
        val dismiss = findBlockingDialog(selector)
        if (dismiss == null) {
            // Nothing to look for: press directly.
            driver.longPress(x, y, durationSeconds, device.trackedAppIds())
            return
        }
        // Press through the dialog handler, which dismisses a dialog that intercepts the press.
        dialogHandler.runWithDismissal(selector, DialogDismissAction(x, y)) {
            driver.tapForDurationExpecting(x, y, durationSeconds, dismiss, device.trackedAppIds())
        }
    }

    /**
     * The find request for [selector] used while dismissing dialogs, or null when
     * dismissal is off or the selector names no element.
     */
    private fun findBlockingDialog(selector: ElementSelector): IosWdaSelectorRequest? {
        if (!dismissEnabled) return null
        // Blank values count as unset. A selector without any of these five attributes always goes
        // straight to the driver.
        val hasAttr = listOf(selector.text, selector.containsText, selector.identifier, selector.name, selector.label).any { !it.isNullOrBlank() }
        return if (hasAttr) toFindRequest(selector) else null
    }

    /**
     * Dismisses the dialog that intercepted a tap at (`x`,`y`); returns why it
     * couldn't be dismissed, or null when it was.
     */
    private inner class DialogDismissAction(
        private val x: Double,
        private val y: Double,
    ) : DismissAction {
        override val description: String = ""

        override fun dismiss(result: ActionResult) =
            run {
                AppLogger.i("IosDialogTaps", "dismissing '${result.interceptedBy}': it intercepted the tap at $x,$y")
                // The dialog is dismissed at the same point as the intercepted tap.
                val outcome = driver.dismissDialog(x, y, device.trackedAppIds())
                // Null signals success. A string explains the failure, with a fallback when the
                // outcome gives no reason.
                if (outcome.dismissed) null else "it can't be dismissed (${outcome.reason ?: "no reason given"})"
            }
    }
}
