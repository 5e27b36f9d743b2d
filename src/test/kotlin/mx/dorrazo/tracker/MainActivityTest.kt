/*
 * Drives MainActivity under Robolectric against a local MockWebServer and a shadowed
 * LocationManager. Each test covers one thing a user does. Replies are queued in the order the
 * activity makes requests. waitFor bridges the worker thread: it polls while running the main
 * looper, because results only reach the views and prefs through posted tasks.
 */
package mx.dorrazo.tracker

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What a person does on MainActivity, one test each. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private val server = MockWebServer().apply { start() }

    @After fun stop() = server.shutdown()

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Robolectric runs the main looper only when asked, so tasks posted by the worker wait
            // here until idle runs them.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun register(code: Int = 200): ActivityController<MainActivity> {
        // Permission is granted up front, so startTracking does not stop to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        reply(code, """{"api_key":"k1","tenant_id":3,"frecuencia":20}""")
        // This config reply sets frequency 10, which replaces the register reply's 20.
        reply(200, """{"frecuencia":10,"ruta":[{"lat":1,"lng":2},{"lat":3,"lng":4}]}""")
        val controller = launch()
        val activity = controller.get()
        activity.serverField.setText(server.url("").toString().trimEnd('/'))
        activity.nameField.setText("Unidad 7")
        activity.button.performClick()
        // This waits for either outcome, so the same helper serves both the success test and the
        // failure test.
        waitFor { prefs.trackingActive || activity.status.text.contains("Falló") }
        return controller
    }

    private fun fix(lat: Double, time: Long) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 2.0; this.time = time; elapsedRealtimeNanos = time * 1_000_000
    })

    private fun sent() = JSONObject(server.takeRequest().body.readUtf8())

    @Test fun registerKeepsTheReply() {
        register()
        assertEquals(prefs.deviceId, sent().getString("imei"))
        assertTrue(prefs.isConfigured)
        assertEquals(3, prefs.tenantId)
    }

    @Test fun failedRegisterKeepsNothing() {
        register(500)
        assertFalse(prefs.isConfigured)
        assertEquals("", prefs.serverUrl)
    }

    @Test fun configFrequencySetsTheUpdateInterval() {
        val activity = register().get()
        assertEquals(10, prefs.frequency)
        // The config frequency of 10 s became a 10000 ms interval.
        assertEquals(10_000L, gps.getLocationRequests("gps").single().intervalMillis)
        assertTrue(activity.status.text.contains("2 puntos"))
    }

    @Test fun fixIsReported() {
        register()
        reply(200)
        fix(19.5, 1000)
        waitFor { prefs.lastSyncMs > 0 }
        // The first two requests are register and config, so the third is the report.
        repeat(2) { server.takeRequest() }
        assertEquals(19.5, sent().getDouble("lat"), 0.0)
    }

    @Test fun refusedFixIsQueuedThenSentWhenTheServerIsBack() {
        val activity = register().get()
        reply(503)
        fix(1.0, 1000)
        waitFor { activity.status.text.contains("Pendientes: 1") }
        // One reply is for the new fix and one for the queued fix, which flush sends after it.
        reply(200); reply(200)
        fix(2.0, 61_000)
        waitFor { activity.status.text.contains("Pendientes: 0") }
        // Register, config, the refused report and the new fix's report come first, so the fifth
        // request is the queued fix with its original time of 1000.
        repeat(4) { server.takeRequest() }
        val flushed = sent()
        assertEquals(1.0, flushed.getDouble("lat"), 0.0)
        assertEquals(1000L, flushed.getLong("ts"))
    }

    @Test fun buttonTogglesTrackingAndARestartResumesIt() {
        val controller = register()
        controller.get().button.performClick()
        assertFalse(prefs.trackingActive)
        // The second click starts tracking again, so trackingActive is saved as true before the
        // restart.
        controller.get().button.performClick()
        controller.destroy()
        reply(200, "{}")
        launch()
        waitFor { gps.getLocationRequests("gps").isNotEmpty() }
        // The relaunch made only a config request: register and the first config, then this one.
        assertEquals(3, server.requestCount)
        repeat(2) { server.takeRequest() }
        assertEquals("/api/v1/config", server.takeRequest().path!!.substringBefore('?'))
    }
}
