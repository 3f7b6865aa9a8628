/*
 * Deletes a synced custom field from the offline Realm store and drives the sync progress dialog.
 * Each call runs an async transaction that raises the shared hit counter and deletes rows whose
 * insertId or serverInsertId matches the given id. The success and error callbacks both update the
 * progress, and once the counter reaches the expected size they refresh the task list. The counter
 * and size are one-element arrays, so all listeners and resolvers built with the same arrays share
 * and change one value.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.database.RealmOperations.TAG
import com.obvalin.database.RealmOperations.dataSyncingDialog
import com.obvalin.database.RealmOperations.refreshTasksFragment
import com.obvalin.database.RealmOperations.totalHitCounts
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import io.realm.Realm

/**
 * nonImagesHitCount is a fixed offset added to hitsCount[0] when progress is computed.
 */
class CustomFieldUpdateRealm(private val activity: Activity,
                             private val hitsCount: IntArray,
                             private val nonImagesHitCount: Int,
                             private val size: IntArray,
                             private val isPositive: Boolean,
                             private val reason: String?) {

    fun updateRealmCustomField(insertId: String?) {
        try {
            // If no Realm instance is available, the call returns without counting this hit.
            val realm = RealmOperations.getRealmInstance(activity) ?: return
            // The counter is raised inside the background transaction, before the id check, so ids
            // without data still count.
            val onTransaction = Realm.Transaction { realm ->
                hitsCount[0]++
                if (Utils.hasData(insertId)) {
                    val results = realm.where(RealmCustomFields::class.java).equalTo("insertId", insertId).or()
                            .equalTo("serverInsertId", insertId).findAll()
                    if (results != null && results.size > 0) {
                        results.forEach { it.deleteFromRealm() }
                        Log.e(TAG, "Delete 1 Realm :: Exit :: $insertId")
                    } else {
                        Log.e(TAG, "Not Found 1 Realm :: Exit :: $insertId")
                        // Ids stored as numbers may come back with a trailing ".0"
                        if (insertId!!.endsWith(".0")) {
                            val anotherId = insertId.substring(0, insertId.length - 2)
                            val results1 = realm.where(RealmCustomFields::class.java).equalTo("insertId", anotherId).or()
                                    .equalTo("serverInsertId", anotherId).findAll()
                            if (results1 != null && results1.size > 0) {
                                results1.forEach { it.deleteFromRealm() }
                                Log.e(TAG, "Delete 2 Realm :: Exit :: $anotherId")
                            } else {
                                Log.e(TAG, "Not Found 2 Realm :: Exit :: $anotherId")
                            }
                        }
                    }
                }
            }
            val onSuccess = Realm.Transaction.OnSuccess {
                Log.e(TAG, "Realm Success")
                val hitCount = nonImagesHitCount + hitsCount[0]
                // Progress is the percentage of totalHitCounts done. For example, 3 non-image hits
                // plus 2 here out of 10 gives 50.
                dataSyncingDialog!!.setProgress((hitCount.toDouble() / totalHitCounts * 100).toInt())
                // Because the check uses >=, every call after the counter reaches size[0]
                // refreshes again.
                if (hitsCount[0] >= size[0])
                    refreshTasksFragment(activity, isPositive, reason)
            }
            // Errors take the same progress path as success, so a failed delete does not stall the
            // dialog.
            val onError = Realm.Transaction.OnError { error ->
                Log.e(TAG, "Realm Error :: ${error.message}")
                val hitCount = nonImagesHitCount + hitsCount[0]
                dataSyncingDialog!!.setProgress((hitCount.toDouble() / totalHitCounts * 100).toInt())
                if (hitsCount[0] >= size[0])
                    refreshTasksFragment(activity, isPositive, reason)
            }
            realm.executeTransactionAsync(onTransaction, onSuccess, onError)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
