/*
 * Stores the tracker's settings as typed properties over one private SharedPreferences file. Each
 * getter reads the stored value on every access, and each setter saves with apply(), which writes
 * to disk in the background. Unset values read as empty strings, tenant 1, frequency 30, tracking
 * inactive and last sync 0.
 */
package mx.dorrazo.tracker

import android.content.Context

/**
 * Preferencias persistentes
 */
class Prefs(context: Context) {
    private val p = context.getSharedPreferences("stargate", Context.MODE_PRIVATE)

    var serverUrl: String get() = p.getString("server_url", "") ?: ""
        set(v) = p.edit().putString("server_url", v).apply()

    var tenantId: Int get() = p.getInt("tenant_id", 1)
        set(v) = p.edit().putInt("tenant_id", v).apply()

    var apiKey: String get() = p.getString("api_key", "") ?: ""
        set(v) = p.edit().putString("api_key", v).apply()

    var deviceId: String get() = p.getString("device_id", "") ?: ""
        set(v) = p.edit().putString("device_id", v).apply()

    var frequency: Int get() = p.getInt("frequency", 30)
        set(v) = p.edit().putInt("frequency", v).apply()

    var lastRouteHash: String get() = p.getString("last_route_hash", "") ?: ""
        set(v) = p.edit().putString("last_route_hash", v).apply()

    var trackingActive: Boolean get() = p.getBoolean("tracking_active", false)
        set(v) = p.edit().putBoolean("tracking_active", v).apply()

    var lastSync: String get() = p.getString("last_sync", "") ?: ""
        set(v) = p.edit().putString("last_sync", v).apply()

    var lastSyncMs: Long get() = p.getLong("last_sync_ms", 0L)
        set(v) = p.edit().putLong("last_sync_ms", v).apply()

    /**
     * Only apiKey and serverUrl are checked, so deviceId and tenantId can still be unset.
     */
    val isConfigured: Boolean get() = apiKey.isNotEmpty() && serverUrl.isNotEmpty()
}
