package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Runs taps and presses that a system dialog may intercept. When one does, the session's
 * [InterruptionHandler] gets the first go (through [handleInterruption]); then, with
 * [Settings.enabled], the [DismissAction] dismisses the dialog. After a dismissal the action runs
 * again; a dialog that stays fails the step.
 */
class DialogHandler(
    private val log: (String) -> Unit,
    private val sleep: (Long) -> Unit,
    private val handleInterruption: () -> Boolean,
) {
    /** The handler's switches. */
    class Settings(
        /** Whether intercepting dialogs are dismissed automatically. */
        @Volatile var enabled: Boolean = true,
    )

    val settings = Settings()

    /**
     * Runs [block] (a tap or press on the element [selector] matches). While [block] reports an
     * intercepting dialog, dismisses it and runs [block] again, at most [MAX_DISMISSALS] times.
     *
     * @throws E2eExecutionException when a dialog intercepts the action and can't be dismissed.
     */
    fun runWithDismissal(selector: ElementSelector, action: DismissAction, block: () -> ActionResult?) {
        var result = block() ?: return
        repeat(MAX_DISMISSALS) {
            val failure = dismiss(result, action)
            if (failure != null) {
                throw E2eExecutionException(
                    "'${result.interceptedBy}' covers iOS element ${SelectorFormatter.elementLabel(selector)}: $failure",
                )
            }
            sleep(SETTLE_MS)
            result = block() ?: return
        }
        throw E2eExecutionException(
            "'${result.interceptedBy}' still covers iOS element ${SelectorFormatter.elementLabel(selector)} " +
                "after $MAX_DISMISSALS dismissals",
        )
    }

    /** Gets the dialog [result] reports out of the way; null when it's gone, else why it isn't. */
    private fun dismiss(result: ActionResult, action: DismissAction): String? {
        if (handleInterruption()) {
            log("the interruption handler dealt with '${result.interceptedBy}'")
            return null
        }
        if (!settings.enabled) return "automatic dialog dismissal is off"
        val failure = action.dismiss(result) ?: run {
            log("dismissed '${result.interceptedBy}'${action.description.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}")
            return null
        }
        return failure
    }

    private companion object {
        /** Dialogs dismissed for one action before giving up. */
        const val MAX_DISMISSALS = 3

        /** Pause after a dismissal, for the dialog's closing animation. */
        const val SETTLE_MS = 300L
    }
}

/** Dismisses a dialog that intercepted an action. */
interface DismissAction {
    /** What the dismissal does, for the log; blank when there's nothing to add. */
    val description: String

    /** Dismisses the dialog [result] reports; null when it was dismissed, else why it wasn't. */
    fun dismiss(result: ActionResult): String?
}
