package ge.devtool.app.e2e.engine

/** A scenario step that failed while it ran. */
open class E2eExecutionException(message: String) : RuntimeException(message)

/** A step this platform can't run. */
class E2eUnsupportedCommandException(message: String) : E2eExecutionException(message)

/** An element the step looked for was not found within [elapsedMs]. */
class E2eElementNotFoundError(message: String, val elapsedMs: Long = 0) : E2eExecutionException(message)
