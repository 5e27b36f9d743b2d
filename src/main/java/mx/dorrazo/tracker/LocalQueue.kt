/*
 * Keeps position reports that could not be sent in a local SQLite table and replays them in
 * insertion order. enqueue stores one row with a timestamp, and count says how many are waiting.
 * flush sends up to 50 of the oldest rows through ApiClient.report and deletes each row once it is
 * accepted, making one blocking network call per row.
 */
package mx.dorrazo.tracker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Cola SQLite local para reportes offline.
 * Guarda reportes pendientes para reenviarlos con flush().
 */
class LocalQueue(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME    = "stargate_queue.db"
        private const val DB_VERSION = 1
    }

    /**
     * The columns mirror ApiClient.report's parameters, and the autoincrement id fixes the replay
     * order.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE pending_positions (
                id          INTEGER PRIMARY KEY AUTOINCREMENT,
                lat         REAL    NOT NULL,
                lng         REAL    NOT NULL,
                velocidad   REAL    NOT NULL,
                heading     INTEGER NOT NULL,
                bateria     INTEGER NOT NULL,
                precision_m INTEGER NOT NULL,
                evento      TEXT    NOT NULL,
                ts          INTEGER NOT NULL
            )
        """.trimIndent())
    }

    /**
     * Any version change drops the table, losing every unsent report.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS pending_positions")
        onCreate(db)
    }

    fun enqueue(lat: Double, lng: Double, velocidad: Double, heading: Int, bateria: Int,
                precision: Int, evento: String, ts: Long = 0) {
        val cv = ContentValues().apply {
            put("lat",         lat)
            put("lng",         lng)
            put("velocidad",   velocidad)
            put("heading",     heading)
            put("bateria",     bateria)
            put("precision_m", precision)
            put("evento",      evento)
            // A non-positive ts is replaced by the current time, so every stored row has ts > 0
            // and report always sends it.
            put("ts",          if (ts > 0) ts else System.currentTimeMillis())
        }
        writableDatabase.insert("pending_positions", null, cv)
    }

    fun count(): Int {
        val c = readableDatabase.rawQuery("SELECT COUNT(*) FROM pending_positions", null)
        // COUNT(*) returns one row, and the 0 fallback covers an empty cursor.
        val n = if (c.moveToFirst()) c.getInt(0) else 0
        c.close(); return n
    }

    /** Intenta enviar hasta 50 pendientes en orden. Borra los que se enviaron con éxito. */
    fun flush(serverUrl: String, apiKey: String, tenantId: Int): Int {
        val db  = writableDatabase
        val cur = db.rawQuery(
            "SELECT id,lat,lng,velocidad,heading,bateria,precision_m,evento,ts FROM pending_positions ORDER BY id LIMIT 50",
            null
        )
        var sent = 0
        while (cur.moveToNext()) {
            val id = cur.getLong(0)
            val ok = ApiClient.report(
                serverUrl, apiKey, tenantId,
                cur.getDouble(1), cur.getDouble(2), cur.getDouble(3),
                cur.getInt(4),    cur.getInt(5),    cur.getInt(6),
                cur.getString(7), cur.getLong(8)
            )
            // Deleting each row right after its success keeps that progress if a later send fails.
            // Stopping at the first failure keeps the order intact.
            if (ok) {
                db.delete("pending_positions", "id=?", arrayOf(id.toString()))
                sent++
            } else break  // detener en el primer envío fallido
        }
        cur.close()
        // Returns the number of rows sent. With 60 queued and the third send failing, it returns 2
        // and 58 remain. A backlog above 50 needs repeated calls.
        return sent
    }
}
