/*
 * Checks, against the stub simulator that StubEnv resets before each test, how a session copies a
 * host file into an app's data container and how its toolkit reads, writes, lists and deletes
 * files there. The assertions read the container straight from disk through sampleData(), so they
 * check where the bytes landed, not only what the session reports.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Pushing a file into an app, and the app container files of a simulator. */
class AppFilesTest {
    private val app = StubEnv.SAMPLE_APP_ID

    @TempDir
    lateinit var tmp: File

    @BeforeEach
    fun reset() = StubEnv.reset()

    /**
     * Fails the test unless step throws an E2eExecutionException or a subclass, and returns its
     * message for the prefix and suffix checks below.
     */
    private fun failure(step: () -> Unit): String = assertThrows<E2eExecutionException> { step() }.message!!

    @Test
    fun pushFileLandsInTheForegroundAppsDocuments() {
        val session = sampleSession()
        // pushFile with no appId targets the foreground app, so this launch is what makes the
        // first push valid; without it the push fails, as the next test shows.
        session.launchApp(app)
        val source = File(tmp, "orders.json").apply { writeText("[1,2]") }
        session.pushFile(PushStep(source.path))
        // fileName replaces the source's name, so the same bytes also land as copy.json.
        session.pushFile(PushStep(source.path, fileName = "copy.json", appId = app))
        assertEquals("[1,2]", File(sampleData(), "Documents/orders.json").readText())
        assertEquals("[1,2]", File(sampleData(), "Documents/copy.json").readText())
    }

    @Test
    fun pushFileFailsForAMissingSourceAppOrAnEscapingName() {
        val session = sampleSession()
        val source = File(tmp, "a.txt").apply { writeText("a") }
        assertTrue(failure { session.pushFile(PushStep(source.path)) }.startsWith("pushFile on iOS needs the app"))
        assertTrue(failure { session.pushFile(PushStep("${tmp}/none.txt", appId = app)) }.endsWith("is not a file on this computer"))
        assertTrue(failure { session.pushFile(PushStep(source.path, appId = "com.example.absent")) }
            .startsWith("pushFile: com.example.absent is not installed on simulator"))
        // The third argument is the app; the name climbs out of Documents, and the next line
        // checks that nothing was written one level up.
        assertTrue("does not stay inside" in failure { session.pushFile(PushStep(source.path, "../escape.txt", app)) })
        assertFalse(File(sampleData(), "escape.txt").exists())
    }

    @Test
    fun toolkitReadsAndChangesTheAppsContainer() {
        val files = sampleSession().toolkit
        // FILES maps to Documents and CACHE to Library/Caches; the asserted contents show that
        // each written or appended text ends up followed by a newline.
        files.writeFile(app, AppContainer.FILES, "notes/today.txt", "one")
        files.appendFile(app, AppContainer.FILES, "notes/today.txt", "two")
        files.appendFile(app, AppContainer.CACHE, "log.txt", "first")
        assertEquals("one\ntwo\n", File(sampleData(), "Documents/notes/today.txt").readText())
        assertEquals("one\ntwo\n", files.readFile(app, AppContainer.FILES, "notes/today.txt"))
        assertEquals("first\n", File(sampleData(), "Library/Caches/log.txt").readText())
        // DATA lists from the container root, so paths keep their Documents/ or Library/Caches/
        // prefix, while CACHE lists relative to its own folder.
        assertEquals(listOf("Documents/notes/today.txt", "Library/Caches/log.txt"),
            files.listFiles(app, AppContainer.DATA).map { it.relPath }.sorted())

        files.deleteFile(app, AppContainer.FILES, "notes/today.txt")
        assertFalse(File(sampleData(), "Documents/notes/today.txt").exists())
        // A deleted file reads back as null, not as a failure.
        assertNull(files.readFile(app, AppContainer.FILES, "notes/today.txt"))
        assertEquals(listOf("log.txt"), files.listFiles(app, AppContainer.CACHE).map { it.relPath })
    }

    @Test
    fun toolkitKeepsFlowsInsideTheDataContainer() {
        val files = sampleSession().toolkit
        assertEquals("'../../x' leaves $app's data container",
            failure { files.writeFile(app, AppContainer.FILES, "../../x", "x") })
        val outside = File(tmp, "outside.txt")
        // A link inside Documents that points outside the container: the write is refused rather
        // than followed, and the target never appears.
        java.nio.file.Files.createSymbolicLink(File(sampleData(), "Documents/link.txt").toPath(), outside.toPath())
        assertEquals("'link.txt' leaves $app's data container", failure { files.writeFile(app, AppContainer.FILES, "link.txt", "x") })
        assertFalse(outside.exists())
        assertTrue(failure { files.readFile(app, AppContainer.DATA, ".com.apple.mobile_container_manager.metadata.plist") }
            .endsWith("flows can't read or change it"))
        assertTrue(failure { files.listFiles(app, AppContainer.EXTERNAL) }.startsWith("iOS apps have no external folder"))
        assertTrue(failure { files.readFile("com.example.absent", AppContainer.FILES, "a") }
            .startsWith("com.example.absent is not installed on simulator"))
        // 5_242_881 bytes is 5 × 1024 × 1024 plus one, the smallest size over the read limit.
        File(sampleData(), "Documents/big.bin").writeBytes(ByteArray(5_242_881))
        assertTrue(failure { files.readFile(app, AppContainer.FILES, "big.bin") }.endsWith("is larger than 5 MB, the most a flow can read from an app's files"))
    }
}
