/*
 * Checks IosTeamId, which gives the Apple team and optional bundle id. resolveConfig takes them
 * from the ELNONIX_IOS_* environment values, else from a file holding team or team:bundle, while
 * readTeamId reads only the environment. writeTeamId trims its input, keeps a saved bundle id, and
 * deletes the file for a blank team. Tests pass an env lookup function and, in the second test, a
 * temp file in place of the home file.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The Apple team id, from the environment or `~/.elnonix/ios-team-id` (user.home is per build in tests). */
class TeamIdTest {
    /**
     * Answers null for every variable, as if none were set.
     */
    private val noEnv: (String) -> String? = { null }

    @TempDir
    lateinit var tmp: File

    @BeforeEach
    fun clean() {
        // The home file outlives each test, so it is removed first.
        IosTeamId.teamIdFile.delete()
    }

    @Test
    fun teamIdComesFromEnvironmentOrHomeFile() {
        assertNull(IosTeamId.resolveConfig(noEnv))
        IosTeamId.writeTeamId(" ABCDE12345 ")
        assertEquals(File(System.getProperty("user.home"), ".elnonix/ios-team-id"), IosTeamId.teamIdFile)
        assertEquals("ABCDE12345\n", IosTeamId.teamIdFile.readText())
        assertEquals(IosDeveloperTeam("ABCDE12345", null), IosTeamId.resolveConfig(noEnv))
        assertNull(IosTeamId.readTeamId(noEnv)) // the environment only

        val env = mapOf("ELNONIX_IOS_DEVELOPMENT_TEAM" to " ZYXWV98765 ", "ELNONIX_IOS_WDA_BUNDLE_ID" to "com.team.wda")
        // The environment wins over the file, which still holds ABCDE12345, and its values are
        // trimmed.
        assertEquals(IosDeveloperTeam("ZYXWV98765", "com.team.wda"), IosTeamId.resolveConfig(env::get))
        assertEquals("ZYXWV98765", IosTeamId.readTeamId(env::get))
        assertTrue(IosTeamId.isValidTeamId("ABCDE12345"))
        IosTeamId.teamIdFile.delete()
    }

    @Test
    fun teamIdFileRules() {
        val file = File(tmp, "ios-team-id")
        file.writeText("ABCDE12345:com.team.wda\n")
        assertEquals(IosDeveloperTeam("ABCDE12345", "com.team.wda"), IosTeamId.resolveConfig(noEnv, file))
        IosTeamId.writeTeamId("QWERT54321", file) // keeps the saved bundle id
        assertEquals("QWERT54321:com.team.wda\n", file.readText())
        IosTeamId.writeTeamId("  ", file)
        assertFalse(file.exists())
        IosTeamId.writeTeamId("QWERT54321", File(tmp, "new/ios-team-id"))
        assertEquals("QWERT54321\n", File(tmp, "new/ios-team-id").readText())

        // An empty file, a blank one, and a blank team with a bundle id all give no config.
        for (stored in listOf("", "  \n", " : com.team.wda")) {
            file.writeText(stored)
            assertNull(IosTeamId.resolveConfig(noEnv, file), "'$stored'")
        }
        file.writeText("ABCDE12345: \n")
        // The lookup returns a blank string for every name and is treated as unset, so the file's
        // team is used; its blank bundle id becomes null.
        assertEquals(IosDeveloperTeam("ABCDE12345", null), IosTeamId.resolveConfig({ " " }, file)) // a blank env is unset
    }
}
