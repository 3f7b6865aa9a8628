/*
 * One helper per process, reached through getInstance, keeps two tables. current_path gets one row
 * per recorded segment, and metering holds a single row that is inserted only in onCreate and
 * afterwards only updated. Writers insert a segment, flip section_incomplete and google_path once
 * its directions path resolves, and after an upload pass the uploaded ids to the acknowledge
 * method, which deletes them. currentPathItemsToUpload reads only finished, unacknowledged rows,
 * so the uploader sees each segment until it is acknowledged.
 */
package com.obvalin.metering

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.android.gms.maps.model.LatLng
import com.obvalin.metering.datastructure.CurrentPathItem

/**
 * The metering store: the recorded path segments waiting for upload, and the meter's total
 * distance. A segment whose directions path is still being fetched is section-incomplete and is
 * not uploaded; the decoded sub-segments of a directions path carry its row as parent.
 */
class DatabaseMM private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "metering.db", null, 1) {

    companion object {
        private const val PATH = "current_path"
        private const val METERING = "metering"

        private var instance: DatabaseMM? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DatabaseMM {
            // @Synchronized keeps two threads from building two helpers. The helper holds the
            // application context, so passing an activity here does not keep that activity alive.
            if (instance == null) instance = DatabaseMM(context)
            return instance!!
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // acknowledged defaults to 0, so every inserted row starts out pending upload.
        db.execSQL("CREATE TABLE $PATH (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER," +
                " s_lat REAL, s_lng REAL, d_lat REAL, d_lng REAL, distance REAL, section_incomplete INTEGER," +
                " google_path INTEGER, acknowledged INTEGER DEFAULT 0, timestamp INTEGER, mock INTEGER," +
                " accuracy REAL, high_accuracy INTEGER, speed REAL, altitude REAL, internet INTEGER," +
                " battery INTEGER, bearing REAL)")
        // One row: the total distance (-1 until metering counts) and the metering state.
        db.execSQL("CREATE TABLE $METERING (total_distance REAL, metering_state TEXT)")
        // metering_state is written only here; no method of this class changes it.
        db.execSQL("INSERT INTO $METERING VALUES (-1, 'off')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Stores a segment and returns its row id. */
    fun insertCurrentPathItem(
        parentId: Long, sLat: Double, sLng: Double, dLat: Double, dLng: Double, distance: Double,
        sectionIncomplete: Int, googlePath: Int, timestamp: Long, mock: Int, accuracy: Double,
        highAccuracy: Int, speed: Double, altitude: Double, internet: Int, battery: Int, bearing: Float
    ): Long {
        val values = ContentValues()
        values.put("parent_id", parentId)
        values.put("s_lat", sLat)
        values.put("s_lng", sLng)
        values.put("d_lat", dLat)
        values.put("d_lng", dLng)
        values.put("distance", distance)
        values.put("section_incomplete", sectionIncomplete)
        values.put("google_path", googlePath)
        values.put("timestamp", timestamp)
        values.put("mock", mock)
        values.put("accuracy", accuracy)
        values.put("high_accuracy", highAccuracy)
        values.put("speed", speed)
        values.put("altitude", altitude)
        values.put("internet", internet)
        values.put("battery", battery)
        values.put("bearing", bearing)
        // insert returns -1 when the row could not be written, and that is then the id the caller
        // gets.
        return writableDatabase.insert(PATH, null, values)
    }

    fun updateCurrentPathItemSectionIncomplete(rowId: Long, sectionIncomplete: Int) {
        val values = ContentValues()
        values.put("section_incomplete", sectionIncomplete)
        // id is the AUTOINCREMENT key, so at most one row changes; an unknown id changes nothing.
        writableDatabase.update(PATH, values, "id = ?", arrayOf(rowId.toString()))
    }

    fun updateCurrentPathItemSectionIncompleteAndGooglePath(rowId: Long, sectionIncomplete: Int, googlePath: Int) {
        val values = ContentValues()
        values.put("section_incomplete", sectionIncomplete)
        values.put("google_path", googlePath)
        writableDatabase.update(PATH, values, "id = ?", arrayOf(rowId.toString()))
    }

    /** Marks the rows acknowledged; rows the server has acknowledged are then removed. */
    fun updateCurrentPathItemAcknowledgedForArray(ids: List<Long>, acknowledged: Int) {
        val db = writableDatabase
        val values = ContentValues()
        values.put("acknowledged", acknowledged)
        for (id in ids) {
            db.update(PATH, values, "id = ?", arrayOf(id.toString()))
        }
        // The delete removes every row whose acknowledged is 1, not just the listed ids. Example:
        // ids [4, 5] with 1 are marked and then deleted; with 0 they return to pending and stay,
        // while rows acknowledged earlier are still deleted.
        db.delete(PATH, "acknowledged = ?", arrayOf("1"))
    }

    /** Complete, unacknowledged segments in path order (sub-segments right after their parent). */
    val currentPathItemsToUpload: List<CurrentPathItem>
        get() {
            val items = ArrayList<CurrentPathItem>()
            // The sort key files each sub-segment under its parent's id, and a parent_id of 0 or
            // less marks a top-level row. Example: row 7, rows 8 and 9 with parent_id 7, and row
            // 10 get the keys 7, 7, 7, 10, so they come out in the order 7, 8, 9, 10.
            readableDatabase.rawQuery(
                "SELECT id, s_lat, s_lng, d_lat, d_lng, google_path, timestamp, accuracy, altitude, speed, mock," +
                        " high_accuracy, internet, battery, bearing FROM $PATH" +
                        " WHERE acknowledged = ? AND section_incomplete = ?" +
                        " ORDER BY CASE WHEN parent_id > 0 THEN parent_id ELSE id END, id",
                arrayOf("0", "0")
            ).use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the SELECT list, so adding or reordering a column
                    // there means changing these indexes as well.
                    items.add(CurrentPathItem(c.getLong(0), LatLng(c.getDouble(1), c.getDouble(2)),
                        LatLng(c.getDouble(3), c.getDouble(4)), c.getInt(5), c.getLong(6), c.getDouble(7),
                        c.getDouble(8), c.getDouble(9), c.getInt(10), c.getInt(11), c.getInt(12), c.getInt(13),
                        c.getFloat(14)))
                }
            }
            return items
        }

    fun updateTotalDistance(totalDistance: Double) {
        val values = ContentValues()
        values.put("total_distance", totalDistance)
        // There is no WHERE clause, so every row of metering is updated, which is the single row
        // created in onCreate.
        writableDatabase.update(METERING, values, null, null)
    }

    /**
     * -1.0 on an empty result matches the initial value, so it reads the same as a meter that has
     * not counted yet.
     */
    val totalDistance: Double
        get() = readableDatabase.rawQuery("SELECT total_distance FROM $METERING", null).use { c ->
            if (c.moveToFirst()) c.getDouble(0) else -1.0
        }

    val metringState: String?
        get() = readableDatabase.rawQuery("SELECT metering_state FROM $METERING", null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
}
