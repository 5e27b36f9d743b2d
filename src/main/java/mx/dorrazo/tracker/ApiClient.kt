/*
 * Sends three JSON requests to the server: device registration, one position report, and the
 * device's configuration. All share one client and call execute(), so each blocks its thread for
 * up to the 15-second timeouts. Any failure, whether a network error, a non-2xx status or a bad
 * reply, becomes null or false rather than an exception. register yields the key and tenant id
 * that report then sends.
 */
package mx.dorrazo.tracker

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente HTTP → StarGate API
 */
object ApiClient {

    /**
     * One shared client lets every request reuse its connection pool.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    data class RegisterResult(val apiKey: String, val deviceId: Int, val tenantId: Int, val frecuencia: Int)
    data class ConfigResult(
        val frecuencia: Int,
        val ruta: List<Pair<Double, Double>>? = null,  // waypoints de la ruta, si vienen
    )

    // ── POST /register ────────────────────────────────────────────────────
    fun register(serverUrl: String, deviceId: String, nombre: String): RegisterResult? {
        return try {
            val body = JSONObject().apply {
                put("imei", deviceId)
                put("nombre", nombre)
            }.toString().toRequestBody(JSON)

            val resp = client.newCall(
                Request.Builder().url("$serverUrl/api/v1/register").post(body).build()
            ).execute()

            if (resp.isSuccessful) {
                // The elvis return exits register with null when the reply has no body.
                val j = JSONObject(resp.body?.string() ?: return null)
                // Only api_key is required: without it getString throws and the catch yields null.
                // A reply of {"api_key":"k"} gives deviceId 0, tenantId 1 and frecuencia 30.
                RegisterResult(
                    apiKey    = j.getString("api_key"),
                    deviceId  = j.optInt("device_id", 0),
                    tenantId  = j.optInt("tenant_id", 1),
                    frecuencia = j.optInt("frecuencia", 30),
                )
            } else { resp.close(); null }
        } catch (e: Exception) { null }
    }

    // ── POST /report ──────────────────────────────────────────────────────
    fun report(
        serverUrl: String, apiKey: String, tenantId: Int,
        lat: Double, lng: Double, velocidad: Double,
        heading: Int, bateria: Int, precision: Int, evento: String,
        ts: Long = 0L,
    ): Boolean {
        return try {
            val body = JSONObject().apply {
                put("tenant_id", tenantId)
                put("lat", lat)
                put("lng", lng)
                put("velocidad", velocidad)
                put("heading", heading)
                put("bateria", bateria)
                put("precision_m", precision)
                put("evento", evento)
                // ts is sent only when positive, so live reports with the default 0 omit it, while
                // rows replayed by LocalQueue carry their stored time.
                if (ts > 0) put("ts", ts)
            }.toString().toRequestBody(JSON)

            // Success is judged by HTTP status alone; the reply is closed unread.
            client.newCall(
                Request.Builder().url("$serverUrl/api/v1/report")
                    .post(body)
                    .header("X-API-Key", apiKey)
                    .build()
            ).execute().use { it.isSuccessful }
        } catch (e: Exception) { false }
    }

    // ── GET /config ───────────────────────────────────────────────────────
    fun getConfig(serverUrl: String, deviceId: String, tenantId: Int): ConfigResult? {
        return try {
            // Only the device id is URL-encoded; the tenant id is an Int and needs no escaping.
            val imei = URLEncoder.encode(deviceId, "UTF-8")
            val resp = client.newCall(
                Request.Builder()
                    .url("$serverUrl/api/v1/config?imei=$imei&tenant_id=$tenantId")
                    .get().build()
            ).execute()
            if (resp.isSuccessful) {
                val j = JSONObject(resp.body?.string() ?: return null)

                // Parsear ruta si viene en la respuesta
                val ruta = mutableListOf<Pair<Double, Double>>()
                // isNull is true for both a missing key and an explicit JSON null, so either one
                // leaves the route empty.
                if (!j.isNull("ruta")) {
                    val arr = j.getJSONArray("ruta")
                    for (i in 0 until arr.length()) {
                        val pt = arr.getJSONObject(i)
                        // A point lacking a numeric lat or lng throws, which discards the whole
                        // config, not just that point.
                        ruta.add(Pair(pt.getDouble("lat"), pt.getDouble("lng")))
                    }
                }

                // An empty route array is returned as null, the same as no route at all.
                ConfigResult(
                    frecuencia = j.optInt("frecuencia", 30),
                    ruta       = if (ruta.isNotEmpty()) ruta else null,
                )
            } else { resp.close(); null }
        } catch (e: Exception) { null }
    }
}
