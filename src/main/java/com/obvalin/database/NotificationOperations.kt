/*
 * Keeps notifications in a SQLite table, each one stored whole as JSON by Gson. insert appends a
 * row, allNotifications reads every row back in id order, and deleteAllNotifications empties the
 * table.
 */
package com.obvalin.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.obvalin.model.AppNotification

/**
 * The notifications kept on the device, one JSON row each, in the order they arrived.
 */
class NotificationOperations(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_NOTIFICATION TEXT NOT NULL)")
    }

    /**
     * Any version change drops the table and every notification stored in it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    fun insert(notification: AppNotification) {
        val values = ContentValues()
        values.put(COLUMN_NOTIFICATION, Gson().toJson(notification))
        writableDatabase.insert(TABLE, null, values)
    }

    /**
     * Every stored notification, oldest first.
     */
    val allNotifications: ArrayList<AppNotification>
        get() {
            val notifications = ArrayList<AppNotification>()
            // AUTOINCREMENT ids only grow, so ordering by id gives arrival order; use closes the
            // cursor even if parsing throws.
            readableDatabase.query(TABLE, arrayOf(COLUMN_NOTIFICATION), null, null, null, null, "$COLUMN_ID ASC").use { cursor ->
                while (cursor.moveToNext()) {
                    notifications.add(Gson().fromJson(cursor.getString(0), AppNotification::class.java))
                }
            }
            return notifications
        }

    fun deleteAllNotifications() {
        // Removes every row; AUTOINCREMENT still never reuses the old ids.
        writableDatabase.delete(TABLE, null, null)
    }

    companion object {
        private const val DATABASE_NAME = "notifications.db"
        /**
         * Raising this number wipes all stored notifications through onUpgrade.
         */
        private const val DATABASE_VERSION = 1
        private const val TABLE = "notifications"
        private const val COLUMN_ID = "id"
        private const val COLUMN_NOTIFICATION = "notification"
    }
}
