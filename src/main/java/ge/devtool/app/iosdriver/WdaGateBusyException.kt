package ge.devtool.app.iosdriver

/**
 * Thrown when a gated action is refused because the gate is busy.
 */
public class WdaGateBusyException(message: String) : RuntimeException(message)
