/*
 * Writes each message as one standard-error line of local time, level letter and tag; the four
 * public methods differ only in that letter, and all pass through the private log function.
 */
package ge.devtool.app.storage

import java.time.LocalTime

/** The product's log: one line a message on standard error. */
object AppLogger {
    fun d(tag: String, message: String, throwable: Throwable? = null) = log("D", tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log("I", tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log("W", tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        System.err.println("${LocalTime.now()} $level/$tag: $message")
        // printStackTrace writes to standard error too, so any stack trace follows its message
        // line.
        throwable?.printStackTrace()
    }
}
