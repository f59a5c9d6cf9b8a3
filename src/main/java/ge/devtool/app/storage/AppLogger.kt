package ge.devtool.app.storage

import java.time.LocalTime

/** The product's log: one line a message on standard error, below the level set by `ELNONIX_LOG_LEVEL`. */
object AppLogger {
    private val levels = listOf("D", "I", "W", "E")
    private val minLevel = levels.indexOf((System.getenv("ELNONIX_LOG_LEVEL") ?: "I").take(1).uppercase()).coerceAtLeast(0)

    fun d(tag: String, message: String, throwable: Throwable? = null) = log("D", tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log("I", tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log("W", tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        if (levels.indexOf(level) < minLevel) return
        System.err.println("${LocalTime.now()} $level/$tag: $message")
        throwable?.printStackTrace()
    }
}
