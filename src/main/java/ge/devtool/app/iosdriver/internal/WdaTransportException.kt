package ge.devtool.app.iosdriver.internal

/**
 * Thrown when a transport-level failure occurs; [cause] carries the underlying error.
 */
internal class WdaTransportException(message: String, cause: Throwable) :
    RuntimeException(message, cause)
