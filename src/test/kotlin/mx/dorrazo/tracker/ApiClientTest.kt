/*
 * Tests ApiClient against a local MockWebServer, checking the method, path, headers and JSON body
 * of each request, and what each reply turns into. Replies are queued before each call and served
 * in order. A new server is started for every test and shut down after it.
 */
package mx.dorrazo.tracker

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The server URL ends in '/', and ApiClient adds paths that start with '/', so the slash is
     * trimmed.
     */
    private val url = server.url("").toString().trimEnd('/')

    @After fun stop() = server.shutdown()

    private fun reply(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun registerSendsImeiAndNameAndFallsBackForMissingFields() {
        reply("""{"api_key":"k"}""")
        // A reply with only api_key still succeeds, with 0, 1 and 30 filled in for the other
        // fields.
        assertEquals(ApiClient.RegisterResult("k", 0, 1, 30), ApiClient.register(url, "dev 1", "Unidad"))
        val req = server.takeRequest()
        assertEquals("POST /api/v1/register", "${req.method} ${req.path}")
        val body = JSONObject(req.body.readUtf8())
        assertEquals("dev 1", body.getString("imei"))
        assertEquals("Unidad", body.getString("nombre"))
    }

    @Test fun registerFailsOnARefusalOrAReplyWithoutKey() {
        // The first call gets a 400 with a key, and the second gets a 200 without one; both must
        // return null.
        reply("""{"api_key":"k"}""", 400)
        reply("""{"device_id":4}""")
        assertNull(ApiClient.register(url, "d", "n"))
        assertNull(ApiClient.register(url, "d", "n"))
    }

    @Test fun reportSendsKeyAndFieldsWithoutAZeroTsAndFailsWhenRefused() {
        reply("ok")
        reply("", 401)
        assertTrue(ApiClient.report(url, "k", 3, 19.5, -99.25, 36.0, 90, 80, 5, "posicion"))
        val req = server.takeRequest()
        assertEquals("/api/v1/report", req.path)
        assertEquals("k", req.getHeader("X-API-Key"))
        val body = JSONObject(req.body.readUtf8())
        assertEquals(3, body.getInt("tenant_id"))
        assertEquals(-99.25, body.getDouble("lng"), 0.0)
        assertEquals(5, body.getInt("precision_m"))
        // No timestamp was passed, so the body leaves out ts instead of sending 0.
        assertFalse(body.has("ts"))
        assertFalse(ApiClient.report(url, "k", 1, 1.0, 2.0, 0.0, 0, 0, 0, "posicion"))
        // sequenceNumber counts requests on one connection, so 1 means the refused call reused the
        // first call's connection.
        assertEquals(1, server.takeRequest().sequenceNumber) // the connection was given back
    }

    @Test fun configSendsImeiAndTenantAndParsesTheRoute() {
        reply("""{"frecuencia":15,"ruta":[{"lat":1.5,"lng":2.5}]}""")
        reply("""{"ruta":[]}""")
        assertEquals(ApiClient.ConfigResult(15, listOf(1.5 to 2.5)), ApiClient.getConfig(url, "a b", 2))
        // The space in the id is encoded as '+' in the query string.
        assertEquals("/api/v1/config?imei=a+b&tenant_id=2", server.takeRequest().path)
        // A missing frecuencia falls back to 30, and an empty route gives null, not an empty list.
        assertEquals(ApiClient.ConfigResult(30, null), ApiClient.getConfig(url, "a", 2))
    }
}
