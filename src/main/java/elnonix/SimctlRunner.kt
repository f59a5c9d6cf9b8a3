/*
 * Runs `xcrun simctl` with the given arguments and stderr merged, using a 30-second default
 * timeout. It returns stdout on success. A timeout is rethrown as the error from
 * `commandTimeoutError`, and a failed exit throws with the process output.
 */
package elnonix

import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// CommandRunner implementation that runs `xcrun simctl` through ProcessRunner.
internal object SimctlRunner : CommandRunner {

    private val TIMEOUT = 30.seconds

    /**
     * The overload without a timeout delegates with the 30-second TIMEOUT.
     */
    override fun execute(vararg args: String): String = execute(TIMEOUT, *args)

    override fun execute(timeout: Duration, vararg args: String): String {
        // The argument list is kept for building the timeout error.
        val argvSnapshot = args.asList()
        val result = try {
            ProcessRunner.runBlocking(
                command = listOf("xcrun", "simctl") + args,
                timeout = timeout,
                mergeStderr = true,
            )
        } catch (e: ProcessTimeoutException) {
            throw commandTimeoutError(argvSnapshot, timeout)
        }
        if (!result.isSuccess) {
            // `error` throws IllegalStateException with the combined output, or, when that is
            // blank, a message built from the normalized arguments and the exit code.
            error(
                result.combinedOutput.ifBlank {
                    "xcrun simctl ${normalizeLaunchArgs(args.asList()).joinToString(" ")} failed with exit ${result.exitCode}"
                }
            )
        }
        // Only stdout is returned on success; the combined output appears only in the failure
        // message.
        return result.stdout
    }

    /**
     * Same as the timeout overload, but passes `env` to the process.
     */
    override fun execute(env: Map<String, String>, timeout: Duration, vararg args: String): String {
        val argvSnapshot = args.asList()
        val result = try {
            ProcessRunner.runBlocking(
                command = listOf("xcrun", "simctl") + args,
                timeout = timeout,
                env = env,
                mergeStderr = true,
            )
        } catch (e: ProcessTimeoutException) {
            throw commandTimeoutError(argvSnapshot, timeout)
        }
        if (!result.isSuccess) {
            error(
                result.combinedOutput.ifBlank {
                    "xcrun simctl ${normalizeLaunchArgs(args.asList()).joinToString(" ")} failed with exit ${result.exitCode}"
                }
            )
        }
        return result.stdout
    }
}
