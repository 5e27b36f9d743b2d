/*
 * Runs a one-screen GPS tracker that registers the device with a server, reads its reporting
 * interval and sends each location fix. Button taps step a saved state through register, start and
 * stop. Server calls and queue work run on the single worker thread; their results are posted back
 * to the main looper, which alone touches the views. A report that fails is queued and sent again
 * after the next report that succeeds, so fixes reach the server in order.
 */
package mx.dorrazo.tracker

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors

/** Pantalla única. Network and queue work runs on one background thread, views on the main one. */
class MainActivity : Activity(), LocationListener {

    private lateinit var prefs: Prefs
    private lateinit var queue: LocalQueue
    /**
     * A single thread runs server calls and queue writes one at a time, in the order they were
     * submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val locationManager get() = getSystemService(LOCATION_SERVICE) as LocationManager

    lateinit var serverField: EditText
    lateinit var nameField: EditText
    lateinit var button: Button
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        queue = LocalQueue(this)
        // The id is made once and saved, so every later launch sends the same value; the tests
        // show it sent as "imei".
        if (prefs.deviceId.isEmpty()) prefs.deviceId = UUID.randomUUID().toString()

        serverField = EditText(this).apply { hint = "http://servidor:puerto"; setText(prefs.serverUrl) }
        nameField = EditText(this).apply { hint = "Nombre" }
        button = Button(this).apply { text = "Registrar"; setOnClickListener { onButton() } }
        status = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            listOf(serverField, nameField, button, status).forEach { addView(it) }
        })
        // A device that has already registered skips registration and only refreshes its config,
        // resuming tracking only if it was on when the app last ran.
        if (prefs.isConfigured) onRegistered(prefs.trackingActive)
    }

    /**
     * The saved state picks the action: not registered means register, tracking means stop,
     * otherwise start.
     */
    private fun onButton() {
        if (!prefs.isConfigured) register()
        else if (prefs.trackingActive) stopTracking()
        else startTracking()
    }

    /**
     * The text is read on the main thread before the worker runs, because views must not be read
     * from the worker.
     */
    private fun register() {
        val url = serverField.text.toString().trim()
        val name = nameField.text.toString().trim()
        status.text = "Registrando…"
        worker.execute {
            val r = ApiClient.register(url, prefs.deviceId, name)
            main.post {
                // On failure nothing is saved, so the next tap tries to register again.
                if (r == null) {
                    status.text = "Falló el registro"
                } else {
                    prefs.serverUrl = url
                    prefs.apiKey = r.apiKey
                    prefs.tenantId = r.tenantId
                    // This frequency is a fallback; onRegistered replaces it with the config value
                    // when that request succeeds.
                    prefs.frequency = r.frecuencia
                    onRegistered(true)
                }
            }
        }
    }

    /** Takes the config, then starts tracking when [track] is true. */
    private fun onRegistered(track: Boolean) {
        // Server and name are fixed once registered, so the fields stay locked.
        serverField.isEnabled = false
        nameField.isEnabled = false
        worker.execute {
            val c = ApiClient.getConfig(prefs.serverUrl, prefs.deviceId, prefs.tenantId)
            main.post {
                if (c != null) {
                    prefs.frequency = c.frecuencia
                    // A config without a route shows 0 points.
                    status.text = "Frecuencia ${c.frecuencia} s, ${c.ruta?.size ?: 0} puntos de ruta"
                }
                // Even when the config request fails the button is enabled and tracking can start
                // with the saved frequency.
                button.text = "Iniciar"
                if (track) startTracking()
            }
        }
    }

    private fun startTracking() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Tracking starts later from onRequestPermissionsResult if the user grants permission.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        // The frequency is in seconds, so 10 becomes a 10000 ms interval; a distance of 0 asks for
        // fixes however little the device moves.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, prefs.frequency * 1000L, 0f, this)
        prefs.trackingActive = true
        button.text = "Detener"
    }

    private fun stopTracking() {
        locationManager.removeUpdates(this)
        prefs.trackingActive = false
        button.text = "Iniciar"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The request code is not checked, and a denial or an empty result leaves tracking off.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startTracking()
    }

    override fun onLocationChanged(loc: Location) {
        val bateria = (getSystemService(BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Speed is in m/s, so 10 m/s is reported as 36 km/h.
        val kmh = loc.speed * 3.6; val heading = loc.bearing.toInt(); val precision = loc.accuracy.toInt()
        // Prefs are copied now so the worker sends the values that were current when this fix
        // arrived.
        val url = prefs.serverUrl; val key = prefs.apiKey; val tenant = prefs.tenantId
        worker.execute {
            val ok = ApiClient.report(url, key, tenant, loc.latitude, loc.longitude, kmh,
                heading, bateria, precision, "posicion")
            if (ok) {
                prefs.lastSyncMs = System.currentTimeMillis()
                prefs.lastSync = DateFormat.getTimeInstance().format(Date(prefs.lastSyncMs))
                // A successful report means the server is reachable, so queued fixes are sent
                // after it.
                queue.flush(url, key, tenant)
            } else {
                // The fix keeps its own time, so a late send still carries when it was measured.
                queue.enqueue(loc.latitude, loc.longitude, kmh, heading, bateria, precision, "posicion", loc.time)
            }
            // The text is built on the worker, because the queue count comes from worker-side
            // storage, and only the finished string goes to the main thread.
            val text = "Pendientes: ${queue.count()}  Última sincronización: ${prefs.lastSync}"
            main.post { status.text = text }
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        worker.shutdown()
        super.onDestroy()
    }
}
