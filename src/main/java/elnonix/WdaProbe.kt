package elnonix

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Matches the `static let driverVersion = "..."` declaration in the runner's Swift source. */
val driverVersionPattern = Regex("""static\s+let\s+driverVersion\s*=\s*"([^"]+)"""")

/**
 * Matched against raw text rather than parsed JSON, so the first "version" key anywhere in the
 * body wins.
 */
val versionPattern = Regex("\"version\"\\s*:\\s*\"([^\"]+)\"")

/**
 * Allows an empty value; parse turns a blank udid into null.
 */
val udidPattern = Regex("\"udid\"\\s*:\\s*\"([^\"]*)\"")

/** Returns the runner status, or null when the candidate is not WDA or cannot be contacted. */
fun fetchStatus(baseUrl: String): WdaRunnerStatus? = try {
    val connection = (URL("${baseUrl.trimEnd('/')}/status").openConnection() as HttpURLConnection).apply {
        // Short timeouts keep probing ports with no runner quick.
        connectTimeout = 1_000
        readTimeout = 1_000
    }
    try {
        // Any non-2xx status means no usable runner.
        if (connection.responseCode !in 200..299) {
            null
        } else {
            WdaRunnerStatus.parse(connection.inputStream.bufferedReader().use { it.readText() })
        }
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    // Refused connections, timeouts and malformed URLs all count as no runner.
    null
}

/**
 * Looks in the JVM working directory and up to four of its parents for the iOS runner
 * project (`driver/ios/src/iosWdaRunner` with an Xcode project file).
 */
fun findProjectDir(): File? = generateSequence(File(System.getProperty("user.dir")), File::getParentFile)
    .take(5)
    .map { File(it, "driver/ios/src/iosWdaRunner") }
    .firstOrNull { File(it, "DevtoolIosWda.xcodeproj/project.pbxproj").isFile }

/**
 * Reads the driver version from the project's test source when [projectDir] is given;
 * otherwise from [WdaTestSource]'s test file, or its embedded version if there is none.
 */
fun readDriverVersion(projectDir: File?): String? {
    if (projectDir != null) {
        return WdaTestSource.readVersion(File(projectDir, "DevtoolIosWdaUITests/DevtoolIosWdaServerTests.swift"))
    }
    val testFile = WdaTestSource.getTestFile()
    return if (testFile != null) WdaTestSource.readVersion(testFile) else WdaTestSource.getEmbeddedVersion()
}
