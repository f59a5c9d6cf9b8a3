package elnonix

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

internal fun String.requireNonBlankAppId() {
    require(isNotBlank()) { "appId must not be blank" }
}

/** Throws [E2eUnsupportedCommandException] with [command] as its message. */
internal fun unsupportedCommand(command: String): Nothing = throw E2eUnsupportedCommandException(command)
