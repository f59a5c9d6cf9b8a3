package ge.devtool.app.util

import elnonix.ProcessTimeoutException
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** What a finished command printed and how it ended. */
data class ProcessOutput(val exitCode: Int, val stdout: String, val stderr: String) {
    val isSuccess: Boolean get() = exitCode == 0
    val combinedOutput: String get() = listOf(stdout, stderr).filter { it.isNotBlank() }.joinToString("\n")
}

/** Runs host commands with the tool's search path. */
object ProcessRunner {
    private val extraPath = listOf("/usr/local/bin", "/opt/homebrew/bin", "/usr/bin", "/bin", "/usr/sbin", "/sbin")

    /** The PATH handed to child processes: the caller's, then the usual tool folders. */
    fun buildPath(): String =
        (System.getenv("PATH").orEmpty().split(File.pathSeparator) + extraPath)
            .filter { it.isNotBlank() }.distinct().joinToString(File.pathSeparator)

    /** The absolute path of [name] on [buildPath], or [name] itself when it isn't found. */
    fun resolveCommand(name: String): String =
        buildPath().split(File.pathSeparator).map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }?.absolutePath ?: name

    /**
     * Runs [command] to its end and returns what it printed. Throws [ProcessTimeoutException] when it
     * runs past [timeout]. With [almostSigkilledWorkaround], a command killed by SIGKILL after it
     * printed its answer (as `simctl spawn` children sometimes are) counts as a success.
     */
    fun runBlocking(
        command: List<String>,
        timeout: Duration = 30.seconds,
        env: Map<String, String> = emptyMap(),
        workingDir: File? = null,
        mergeStderr: Boolean = false,
        captureOutput: Boolean = true,
        almostSigkilledWorkaround: Boolean = false,
    ): ProcessOutput {
        val resolved = listOf(resolveCommand(command.first())) + command.drop(1)
        val builder = ProcessBuilder(resolved).redirectErrorStream(mergeStderr)
        workingDir?.let { builder.directory(it) }
        builder.environment()["PATH"] = buildPath()
        builder.environment().putAll(env)
        if (!captureOutput) {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
            if (!mergeStderr) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        }
        val process = builder.start()
        process.outputStream.close()
        val stdout = StringBuilder()
        val stderr = StringBuilder()
        val readers = listOf(
            thread(isDaemon = true) { stdout.append(process.inputStream.bufferedReader().readText()) },
            thread(isDaemon = true) { stderr.append(process.errorStream.bufferedReader().readText()) },
        )
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            throw ProcessTimeoutException("Process timed out after $timeout: ${command.joinToString(" ")}")
        }
        readers.forEach { it.join(5_000) }
        var exit = process.exitValue()
        if (almostSigkilledWorkaround && exit == 128 + 9 && stdout.isNotBlank()) exit = 0
        return ProcessOutput(exit, stdout.toString(), stderr.toString())
    }

    /** Starts [command] and hands each line it prints (output and errors) to [onLine]; returns the process. */
    fun runStreaming(command: List<String>, onLine: (String) -> Unit): Process {
        val resolved = listOf(resolveCommand(command.first())) + command.drop(1)
        val builder = ProcessBuilder(resolved).redirectErrorStream(true)
        builder.environment()["PATH"] = buildPath()
        val process = builder.start()
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine(onLine) }
        return process
    }
}
