/*
 * Fills a LocalQueue with three fixes and flushes them to a server that accepts two and then
 * refuses. The test checks the send order, the timestamps and what is left in the queue.
 */
package mx.dorrazo.tracker

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalQueueTest {
    private val queue = LocalQueue(RuntimeEnvironment.getApplication())

    @Test fun flushSendsOldestFirstAndStopsAtTheFirstFailure() {
        val before = System.currentTimeMillis()
        queue.enqueue(1.0, 1.0, 0.0, 0, 50, 5, "posicion", 1000)
        // No time is given here, so enqueue stamps the current time; the assert on sent[1] checks
        // it is not earlier than before.
        queue.enqueue(2.0, 2.0, 0.0, 0, 50, 5, "posicion")
        queue.enqueue(3.0, 3.0, 0.0, 0, 50, 5, "posicion", 3000)
        val server = MockWebServer()
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // The third reply is refused, so the third fix must stay in the queue.
        server.enqueue(MockResponse().setResponseCode(503))
        server.start()

        // flush returns the number of fixes the server accepted, 2 here, and stops at the refusal,
        // leaving 1 queued.
        assertEquals(2, queue.flush(server.url("").toString().trimEnd('/'), "k", 1))
        val sent = List(3) { JSONObject(server.takeRequest().body.readUtf8()) }
        assertEquals(listOf(1.0, 2.0, 3.0), sent.map { it.getDouble("lat") })
        assertEquals(1000L, sent[0].getLong("ts"))
        assertTrue(sent[1].getLong("ts") >= before)
        assertEquals(1, queue.count())
        server.shutdown()
    }
}
