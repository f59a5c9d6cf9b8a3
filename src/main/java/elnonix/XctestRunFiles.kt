package elnonix

import java.io.File

/**
 * Generates the `.xctestrun` instrumentation manifest that drives the driver.
 *
 * `xcodebuild test-without-building` needs a runnable `.xctestrun` describing the test bundle, the
 * host app, the launch environment (the listen port), and dependent product paths. When a
 * provisioned source tree ships one, it is used as-is; this writer synthesizes it from the prebuilt
 * `.xctest`/`.app` for the bundled-zip and source-build paths.
 *
 * All absolute paths are derived from the driver `.app` bundle location, so the manifest stays
 * correct after the zip is unpacked to any location.
 */
internal object XctestRunFiles {

    /** Is [file] an `.xctestrun` manifest (not our own generated fallback)? */
    fun isXctestRunFile(file: File): Boolean =
        file.extension == "xctestrun" &&
            file.name.startsWith("ElnoNixDriver_") &&
            file.name != "ElnoNixDriver-generated.xctestrun"

    /**
     * Writes a runnable `.xctestrun` next to [runnerApp] when it contains a `.xctest` bundle.
     * Returns the generated file, or `null` when the layout doesn't match.
     */
    fun writeXctestRun(runnerApp: File, port: Int): File? {
        val xctestBundle = File(runnerApp, "PlugIns/ElnoNixDriver.xctest")
        if (!xctestBundle.isDirectory) return null
        // This fixed name is excluded by isXctestRunFile, so lookups never mistake it for an
        // xcodebuild manifest and rewrite it each time.
        val target = File(runnerApp.parentFile, "ElnoNixDriver-generated.xctestrun")
        // Paths are absolute, so moving the directory later leaves the manifest pointing at the
        // old location until it is rewritten.
        target.writeText(xctestRunXml(runnerApp.parentFile.absolutePath, port))
        return target
    }

    private fun xctestRunXml(productsDir: String, port: Int): String {
        // Assumes the host app sits beside the manifest under exactly this name, whatever
        // runnerApp is called.
        val runnerApp = "$productsDir/ElnoNixDriver-Runner.app"
        // trimIndent drops the leading blank line, which matters because the XML declaration must
        // open the document. The port is fixed into the manifest at write time; a different port
        // needs a rewrite.
        return """
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>__xctestrun_metadata__</key>
    <dict>
        <key>FormatVersion</key>
        <integer>2</integer>
    </dict>
    <key>TestConfigurations</key>
    <array>
        <dict>
            <key>Name</key>
            <string>Generated</string>
            <key>TestTargets</key>
            <array>
                <dict>
                    <key>BlueprintName</key>
                    <string>ElnoNixDriver</string>
                    <key>TestBundlePath</key>
                    <string>$runnerApp/PlugIns/ElnoNixDriver.xctest</string>
                    <key>TestHostPath</key>
                    <string>$runnerApp</string>
                    <key>TestHostBundleIdentifier</key>
                    <string>com.elnonix.ioswda.xctrunner</string>
                    <key>IsUITestBundle</key>
                    <true/>
                    <key>IsXCTRunnerHostedTestBundle</key>
                    <true/>
                    <key>EnvironmentVariables</key>
                    <dict>
                        <key>DYLD_INSERT_LIBRARIES</key>
                        <string>/usr/lib/libRPAC.dylib</string>
                        <key>PORT</key>
                        <string>$port</string>
                    </dict>
                    <key>DependentProductPaths</key>
                    <array>
                        <string>$runnerApp</string>
                        <string>$runnerApp/PlugIns/ElnoNixDriver.xctest</string>
                    </array>
                    <key>ProductModuleName</key>
                    <string>ElnoNixDriver</string>
                </dict>
            </array>
        </dict>
    </array>
</dict>
</plist>
""".trimIndent()
    }
}
