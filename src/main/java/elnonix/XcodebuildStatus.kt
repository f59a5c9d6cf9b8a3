/*
 * Turns a finished xcodebuild process into a one-line message, preferring the last status banner
 * in the log tail, then the exit code, then a generic text.
 */
package elnonix

import java.io.File

object XcodebuildStatus {
    /**
     * Matches banners such as "** BUILD FAILED **", trimmed below to "BUILD FAILED".
     */
    private val statusBannerPattern = Regex("""\*\* [A-Z][A-Z -]+ \*\*""")

    fun describeXcodebuildExit(process: Process, logFile: File?): String {
        val statusLine = logFile
            ?.let(WdaSources::readLogTail)
            ?.lineSequence()
            ?.map(String::trim)
            ?.lastOrNull(statusBannerPattern::matches)
            ?.trim('*', ' ')
        // exitValue throws while the process still runs, giving null here.
        val exitCode = runCatching(process::exitValue).getOrNull()
        return when {
            statusLine != null -> "xcodebuild ended: $statusLine"
            exitCode != null -> "xcodebuild exited with code $exitCode"
            else -> "xcodebuild exited"
        }
    }
}
