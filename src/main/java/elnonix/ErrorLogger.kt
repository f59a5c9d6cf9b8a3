package elnonix

import ge.devtool.app.storage.AppLogger

/** Logs an error that was caught and handled, with its stack trace. */
object ErrorLogger {
    fun log(error: Throwable) {
        AppLogger.e("ErrorLogger", "${error::class.simpleName}: ${error.message}", error)
    }
}
