package elnonix

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/**
 * Throws IllegalArgumentException when the string is empty or only whitespace.
 */
internal fun String.requireNonBlankAppId() {
    require(isNotBlank()) { "appId must not be blank" }
}

/** Throws [E2eUnsupportedCommandException] with [message] as its message. */
internal fun unsupportedCommand(message: String): Nothing = throw E2eUnsupportedCommandException(message)
