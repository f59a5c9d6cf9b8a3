/*
 * Checks the device settings a simulator session changes through simctl by reading the stub's
 * recorded simulator state afterwards, and the settings that go to the in-app SDK over HTTP. It
 * also pins the messages of steps a simulator session rejects, and checks that a rejected
 * orientation never reaches the SDK.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Device settings on a simulator, through simctl and the in-app SDK. */
class DeviceSettingsTest {
    private val app = StubEnv.SAMPLE_APP_ID

    @BeforeEach
    fun reset() = StubEnv.reset()

    @Test
    fun deviceSettingsChangeTheSimulator() {
        val session = sampleSession()
        // openLink returns the URL it opened, which the stub records under urls.
        assertEquals("https://example.com/a", session.openLink("https://example.com/a"))
        // openLinkIn hands the link to the given app; the stub records it as that app's launch
        // arguments.
        session.openLinkIn("sample://item/3", app)
        session.setLocation(41.7151, 44.8271)
        session.setAppearance("dark")
        session.setLocale("de-DE")
        session.addContact(Contact("Ann Lee", phone = "+15550100"))
        session.setPermissions(app, mapOf("camera" to PermissionAction.GRANT, "photos" to PermissionAction.REVOKE))
        session.writeDefaults(app, mapOf("onboarded" to "yes"))
        // readDefaults returns the stored value for a key that was written and the supplied
        // fallback for one that wasn't.
        assertEquals(mapOf("onboarded" to "yes", "unset" to "fallback"),
            session.readDefaults(app, mapOf("onboarded" to "no", "unset" to "fallback"), 5_000L))

        val device = simulatorState()
        assertEquals("[\"https://example.com/a\"]", device["urls"].toString())
        assertEquals("[\"sample://item/3\"]", device["procs"]!!.jsonObject[app]!!.jsonObject["args"].toString())
        assertEquals("[41.7151,44.8271]", device["location"].toString())
        assertEquals("dark", device["appearance"]!!.jsonPrimitive.content)
        val defaults = device["defaults"]!!.jsonObject
        // The locale is stored twice: de-DE becomes AppleLocale de_DE, with an underscore, while
        // AppleLanguages keeps the hyphenated tag in a list.
        assertEquals("\"de_DE\"", defaults["NSGlobalDomain"]!!.jsonObject["AppleLocale"].toString())
        assertEquals("[\"de-DE\"]", defaults["NSGlobalDomain"]!!.jsonObject["AppleLanguages"].toString())
        assertEquals("\"yes\"", defaults[app]!!.jsonObject["onboarded"].toString())
        assertTrue("FN:Ann Lee" in device["contacts"].toString())
        assertEquals("{\"camera\":\"grant\",\"photos\":\"revoke\"}", device["privacy"]!!.jsonObject[app].toString())

        session.resetPermissions(app)
        // Resetting leaves an empty permission map for the app rather than removing its entry.
        assertEquals("{}", simulatorState()["privacy"]!!.jsonObject[app].toString())
        session.setAppearance("light")
        assertEquals("light", simulatorState()["appearance"]!!.jsonPrimitive.content)
    }

    @Test
    fun applySettingsGoesToTheAppsInAppSdk() {
        val session = sampleSession()
        session.launchApp(app)
        // An empty map sends no request at all.
        session.applySettings(emptyMap())
        assertTrue(StubEnv.requests("/setSystemProperty").isEmpty())
        session.applySettings(mapOf("featureX" to "on"))
        val body = StubEnv.requests("/setSystemProperty").single()["body"]!!.jsonPrimitive.content
        // One request carries the foreground app's id and the properties as given.
        assertEquals("{\"appIds\":[\"$app\"],\"properties\":{\"featureX\":\"on\"}}", body)
    }

    @Test
    fun unknownPermissionsAreReportedAfterTheKnownOnesAreSet() {
        val session = sampleSession()
        val error = assertThrows<E2eUnsupportedCommandException> {
            // Permission names are lower-cased ('Location' is stored as location), and bluetooth
            // is one iOS simulators can't set.
            session.setPermissions(app, mapOf("Location" to PermissionAction.GRANT, "bluetooth" to PermissionAction.GRANT))
        }
        assertTrue(error.message!!.startsWith("iOS simulators can't set 'bluetooth'"), error.message)
        // The known permission was applied even though the call threw.
        assertEquals("{\"location\":\"grant\"}", simulatorState()["privacy"]!!.jsonObject[app].toString())
        // An empty map is an argument error, not an unsupported step.
        assertThrows<IllegalArgumentException> { session.setPermissions(app, emptyMap()) }
    }

    @Test
    fun stepsASimulatorSessionCantRunFailWithTheirMessage() {
        val session = sampleSession()
        session.launchApp(app)
        val unsupported = listOf(
            { session.deleteContacts(app) } to "deleteContacts is Android only",
            { session.clearNotifications() } to "clearNotifications is not available through simctl",
            { session.openNotifications() } to "openNotifications is not available through simctl",
            { session.setTimeZone(TimezoneRequest("Europe/Berlin")) } to "iOS simulators use the Mac's clock",
            // The in-app SDK can't rotate the device: orientation needs the XCUITest runner.
            { session.setOrientation(90) } to "setDeviceOrientation needs the XCUITest runner",
        )
        unsupported.forEach { (step, message) ->
            val error = assertThrows<E2eUnsupportedCommandException> { step() }
            assertTrue(error.message!!.startsWith(message), error.message)
        }
        // 45 is not an orientation the session knows, so it fails with a plain execution error
        // rather than the unsupported one; the next check shows that no /orientation request
        // reached the SDK in this test.
        val angle = assertThrows<E2eExecutionException> { session.setOrientation(45) }
        assertTrue(angle.message!!.startsWith("Unknown orientation"), angle.message)
        assertTrue(StubEnv.requests("/orientation").isEmpty())
    }
}
