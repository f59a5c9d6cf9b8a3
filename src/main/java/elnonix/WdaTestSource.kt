package elnonix

import java.io.File

/**
 * The Dev Scenario Driver's Swift test source, which declares the driver version a running
 * driver reports in `/status`.
 */
object WdaTestSource {
    private const val TEST_FILE = "DevtoolIosWdaUITests/DevtoolIosWdaServerTests.swift"

    /** The `driverVersion` declared in [file]; null when it can't be read or declares none. */
    fun readVersion(file: File): String? =
        runCatching { file.readText() }.getOrNull()?.let(::findVersion)

    /** The test file of the driver project [findProjectDir] locates; null when there is none. */
    fun getTestFile(): File? = findProjectDir()?.let { File(it, TEST_FILE) }?.takeIf(File::isFile)

    /** The `driverVersion` of the driver sources bundled as resources; null when they aren't bundled. */
    fun getEmbeddedVersion(): String? =
        javaClass.getResourceAsStream("/devtool/ios-driver/wda-src/$TEST_FILE")
            ?.use { it.bufferedReader().readText() }
            ?.let(::findVersion)

    private fun findVersion(source: String): String? = driverVersionPattern.find(source)?.groupValues?.get(1)
}
