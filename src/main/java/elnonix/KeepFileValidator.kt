package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Checks the `keepFiles` of a clearState step: each is a path or `*` pattern relative to the app's data
 * container, so it may not be blank, absolute, start with `~`, or step out with `..`.
 */
object KeepFileValidator {
    fun validate(pattern: String) {
        val problem = when {
            pattern.isBlank() -> "is blank"
            pattern.startsWith("/") || pattern.startsWith("\\") -> "is an absolute path"
            pattern.startsWith("~") -> "starts with ~"
            pattern.split('/', '\\').any { it == ".." } -> "steps out of the app's data container with .."
            else -> return
        }
        throw E2eExecutionException(
            "clearState keepFiles: '$pattern' $problem; give paths relative to the app's data container, e.g. Documents/*.json",
        )
    }
}
