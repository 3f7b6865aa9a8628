/*
 * Keeps an offline copy of tasks in a Realm database, records the changes made while offline, and
 * later replays them to the server. Tasks are stored as JSON strings in RealmTask rows, with an
 * isPending flag marking tasks that hold unsent work. Status changes go to PendingActions rows,
 * table cells to RealmSubTasks rows, and media or custom-field entries to RealmCustomFields rows.
 * syncPendingTask sends one updateOfflineData body per pending task, built from statuses, custom
 * fields, notes, barcodes and table cells; sendCustomField uploads each stored custom-field record
 * through uploadFile and a REST call. refreshTasksFragment ends a sync by dismissing the shared
 * dialog and returning control to the current screen, and the singleton fields syncingFail,
 * dataSyncingDialog and totalHitCounts carry state between these steps.
 */
package com.obvalin.database

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.DataSyncingDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.Task
import com.obvalin.model.offlinedatabase.CustomImageField
import com.obvalin.model.offlinedatabase.PendingActions
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.model.offlinedatabase.RealmTask
import com.obvalin.model.offlinedatabase.RealmTaskStatuses
import com.obvalin.model.subtask.RealmSubTasks
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

object RealmOperations {
    internal val TAG: String = RealmOperations::class.java.name
    @JvmField
    var syncingFail = false
    /**
     * Created on the UI thread by showSyncDialog and dismissed after a delay by
     * dismissAlertDialog. The empty branch of sendCustomField dereferences it, so that path
     * expects a sync dialog to have been shown first.
     */
    internal var dataSyncingDialog: DataSyncingDialog? = null
    /**
     * Set by syncPendingTask to the number of custom-field records plus pending tasks. For
     * example, 3 RealmCustomFields rows and 2 pending tasks give 5; sendCustomField later
     * subtracts its own record count, which gives 5 - 3 = 2.
     */
    internal var totalHitCounts = 0

    /**
     * Returns the default Realm, or null when it cannot be opened. The first attempt fails if
     * Realm has not been initialised in this process. The fallback initialises Realm with the
     * given context, installs a default configuration and tries again. Every caller must handle a
     * null result, and each instance it gets is a separate handle that only that caller can close.
     */
    @JvmStatic
    fun getRealmInstance(context: Context?): Realm? {
        return try {
            Realm.getDefaultInstance()
        } catch (e: Exception) {
            try {
                Realm.init(context)
                // With deleteRealmIfMigrationNeeded, a schema change deletes the whole database
                // instead of migrating it. Stored tasks and any unsent offline changes are lost in
                // that case.
                Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
                Realm.getDefaultInstance()
            } catch (e2: Exception) {
                e2.printStackTrace()
                null
            }
        }
    }

    @JvmStatic
    fun updateRealmDatabase(context: Context?, currentTask: Task?) {
        val realm = getRealmInstance(context)
        val realmTask = realm?.where(RealmTask::class.java)
                ?.equalTo("taskId", currentTask?.job_id)?.findFirst()
        if (realmTask != null) {
            // realm cannot be null here, because realmTask was found through it.
            realm!!.beginTransaction()
            realmTask.task = currentTask.toString()
            realmTask.isPending = true
            realm.commitTransaction()
            realm.close()
        } else
            insertTaskInDb(context, currentTask)
    }

    @JvmStatic
    fun updateTaskIfExist(activity: Activity?, currentTask: Task?) {
        if (currentTask == null || activity == null)
            return
        val realm = getRealmInstance(activity) ?: return
        val realmTask = realm.where(RealmTask::class.java)
                .equalTo("taskId", currentTask.job_id).findFirst()
        if (realmTask != null) {
            try {
                realm.beginTransaction()
                realmTask.task = currentTask.toString()
                realm.commitTransaction()
                realm.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    @JvmStatic
    fun getTaskViaId(context: Context, jobId: String?): Task? {
        var task: Task? = null
        val realm = getRealmInstance(context) ?: return null
        val realmTask = realm.where(RealmTask::class.java)
                .equalTo("taskId", jobId).findFirst()
        if (realmTask != null)
            task = Gson().fromJson(realmTask.task, Task::class.java)
        return task
    }

    /** The cached copy of the task while it holds work not yet on the server, else null. */
    @JvmStatic
    fun getPendingTaskViaId(context: Context, jobId: String?): Task? = getRealmInstance(context)?.where(RealmTask::class.java)
            ?.equalTo("taskId", jobId)?.equalTo("isPending", true)?.findFirst()?.let { Gson().fromJson(it.task, Task::class.java) }

    /** The tasks kept on the device for a day (saveTaskInDb, insertTaskInDb). */
    @JvmStatic
    fun getTasksOfDate(context: Context, date: String?): List<Task> = getRealmInstance(context)?.where(RealmTask::class.java)
            ?.equalTo("date", date)?.findAll()?.map { Gson().fromJson(it.task, Task::class.java) } ?: emptyList()

    @JvmStatic
    fun getRelatedTask(context: Context, currentTask: Task): ArrayList<Task>? {
        var timeSortedTasksList: ArrayList<Task>? = null
        val realm = getRealmInstance(context) ?: return null
        val fleetInfo = AppManager.getInstance().fleetInfo
        val realmTasks = realm.where(RealmTask::class.java).findAll()
        if (Utils.isEmpty(realmTasks))
            return null
        try {
            val jsonObject = JSONObject()
            val jsonArray = JSONArray()
            // Each stored string must be a JSON object. Any other string makes JSONObject throw,
            // and the catch below then returns null.
            for (i in realmTasks) {
                val task = i.task
                jsonArray.put(JSONObject(task))
                Log.i("realm task", "==" + i.task)
            }
            jsonObject.put("data", jsonArray)
            // The array is wrapped in an object and read back out. Gson then turns it into typed
            // Task objects through the TypeToken, which keeps the generic ArrayList<Task> type.
            timeSortedTasksList = Gson().fromJson(jsonObject.getJSONArray("data").toString(), object : TypeToken<ArrayList<Task>>() {

            }.type)
            timeSortedTasksList = getParentTaskList(timeSortedTasksList, currentTask)
            timeSortedTasksList = getLinkTaskStatus(context, fleetInfo,
                    timeSortedTasksList)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return timeSortedTasksList
    }

    /**
     * IF current task is `Routed` task, then parent's list will contain routed task's list,
     * else parents list will contain it's childs.
     *
     * @param timeSortedTasksList All jobs.
     * @param currentTask         current task.
     * @return list of tasks.
     */
    private fun getParentTaskList(timeSortedTasksList: ArrayList<Task>?, currentTask: Task): ArrayList<Task> {
        // For a routed current task, every stored routed task that is not completed is kept,
        // whatever its relationship. Otherwise the match is on pickupDeliveryRelationship,
        // ignoring case, so "AB12" and "ab12" fall in one group. The current task's own stored
        // copy is included when it is incomplete.
        val listToBeReturned = ArrayList<Task>()
        if (!timeSortedTasksList.isNullOrEmpty()) {
            if (currentTask.isRoutedTask) {
                for (task in timeSortedTasksList) {
                    if (task.isRoutedTask && !task.isCompleted) {
                        listToBeReturned.add(task)
                    }
                }
            } else {
                for (task in timeSortedTasksList) {
                    if (currentTask.pickupDeliveryRelationship
                                    .equals(task.pickupDeliveryRelationship, ignoreCase = true) && !task.isCompleted) {
                        listToBeReturned.add(task)
                    }
                }
            }
        }
        return listToBeReturned
    }

    /**
     * Groups the tasks by pickup/delivery relationship (routed tasks form one group placed first)
     * and returns them flattened, each carrying its linking status.
     */
    private fun getLinkTaskStatus(context: Context, fleetRoutingInfo: FleetInfo?, allTaskList: ArrayList<Task>?): ArrayList<Task>? {
        // The parameter is shadowed so the variable can be swapped for the flattened result at the
        // end. The caller's list is still changed in place: completed and routed entries are
        // removed from it.
        var allTaskList = allTaskList
        if (!allTaskList.isNullOrEmpty()) {
            if (fleetRoutingInfo != null) {
                // Completed tasks are dropped only when the fleet's isActiveTask flag is set.
                // Without fleet info, completed tasks stay in the groups.
                if (fleetRoutingInfo.isActiveTask) {
                    val completedTasks = ArrayList<Task>()
                    for (task in allTaskList) {
                        if (task.isCompleted) {
                            completedTasks.add(task)
                        }
                    }
                    if (!completedTasks.isEmpty())
                        allTaskList.removeAll(completedTasks)
                }
            }
            // list for same pickup_id and delivery_id tasks
            val linkedTaskList = ArrayList<Task>()
            // all type of tasks which can be linked.
            val listToBeLinked = ArrayList<ArrayList<Task>>()
            // final list to be returned.
            val taskList = ArrayList<Task>()
            // routed task list
            val routedTasks = ArrayList<Task>()
            for (task in allTaskList) {
                if (task.isRoutedTask) {
                    routedTasks.add(task)
                }
            }
            // Routed tasks are taken out of the pool by job_id so the grouping loop below does not
            // place them in relationship groups. Only the first entry with each job_id is removed.
            if (Utils.hasData(routedTasks)) {
                for (routedTask in routedTasks) {
                    for (i in 0..allTaskList.size - 1) {
                        if (routedTask.job_id == allTaskList[i].job_id) {
                            allTaskList.removeAt(i)
                            break
                        }
                    }
                }
            }
            // Each pass takes the relationship of the first remaining task and collects every task
            // with the same relationship, ignoring case. It then removes those tasks from the
            // pool. The first task always matches itself, even when its relationship is null, so
            // every pass removes at least one task and the loop ends. For example, relationships
            // [A, B, a, B] give the groups [A, a] and [B, B].
            while (allTaskList.isNotEmpty()) {
                val pickupId = allTaskList[0].pickupDeliveryRelationship
                linkedTaskList.clear()
                for (task in allTaskList) {
                    if (task.pickupDeliveryRelationship
                                    .equals(pickupId, ignoreCase = true)) {
                        linkedTaskList.add(task)
                    }
                }
                if (!linkedTaskList.isEmpty()) {

                    listToBeLinked.add(ArrayList(linkedTaskList))
                    for (task in linkedTaskList) {
                        for (i in 0..allTaskList.size - 1) {
                            if (task.job_id == allTaskList[i].job_id) {
                                allTaskList.removeAt(i)
                                break
                            }
                        }
                    }
                }
            }
            val fleetInfo = AppManager.getInstance().fleetInfo
            // When the fleet works sequentially, each relationship group is reordered by time. The
            // routed group is added only after this step, so its stored order is kept.
            if (fleetInfo != null && fleetInfo.isSequentialTask) {
                for (i in listToBeLinked.indices) {
                    val timwSortedList = getTimeSortedJobList(context, listToBeLinked[i])

                    listToBeLinked[i] = timwSortedList
                }
            }
            // routed tasks come first
            if (!routedTasks.isEmpty()) {
                listToBeLinked.add(0, routedTasks)
            }
            //adding linked status property in task
            for (linkedTaskLists in listToBeLinked) {
                for (i in 0..linkedTaskLists.size - 1) {
                    val linkedTask = linkedTaskLists[i]
                    if (linkedTaskLists.size == 1) {
                        linkedTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                    } else if (i == 0) {
                        linkedTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                    } else if (i == linkedTaskLists.size - 1) {
                        linkedTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
                    } else {
                        linkedTask.linkedLineStatus = Constants.TASK_LINKING_STATUS.NONE.status
                    }
                    taskList.add(linkedTask)
                }
            }
            // An empty or null input is returned unchanged; otherwise the result is the newly
            // built flattened list.
            allTaskList = taskList
        }
        return allTaskList
    }


    /**
     * Sorts delivery tasks and all other tasks separately by time, then appends the deliveries
     * after the rest. A delivery at 09:00 therefore still comes after a pickup at 11:00.
     */
    private fun getTimeSortedJobList(context: Context, timeSortedTasksList: List<Task>): ArrayList<Task> {
        val pickupTaskList = ArrayList<Task>()
        val deliverTaskList = ArrayList<Task>()
        val finalSortedTasksList = ArrayList<Task>()
        //Finding delivery jobs and separating them, all other tasks will be sorted together.
        for (task in timeSortedTasksList) {
            if (task.taskType == Constants.TaskType.DELIVERY) {
                deliverTaskList.add(task)
            } else {
                pickupTaskList.add(task)
            }
        }
        // Uses the app's date-and-time format. Locale.ENGLISH keeps month and day names parseable
        // whatever the device language is.
        val sdf = SimpleDateFormat(Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH)
        if (!pickupTaskList.isEmpty()) {
            // A time that fails to parse makes the comparator return 0, so that pair is treated as
            // equal.
            pickupTaskList.sortWith(Comparator<Task> { o1, o2 ->
                try {
                    val date1 = sdf.parse(o1.getTimeOfTaskForSorting(context))
                    val date2 = sdf.parse(o2.getTimeOfTaskForSorting(context))
                    return@Comparator date1!!.compareTo(date2)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                0
            })
            finalSortedTasksList.addAll(pickupTaskList)
        }
        if (!deliverTaskList.isEmpty()) {
            deliverTaskList.sortWith(Comparator<Task> { o1, o2 ->
                try {

                    val date1 = sdf.parse(o1.getTimeOfTaskForSorting(context))
                    val date2 = sdf.parse(o2.getTimeOfTaskForSorting(context))
                    return@Comparator date1!!.compareTo(date2)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                0
            })
            finalSortedTasksList.addAll(deliverTaskList)
        }
        return finalSortedTasksList
    }

    /**
     * A new row is flagged pending and dated from the task's own dateAsString. saveTaskInDb, by
     * contrast, uses the date it is given. Failures are only printed, so the caller cannot tell
     * whether the row was stored.
     */
    private fun insertTaskInDb(context: Context?, task: Task?) {
        if (task == null)
            return
        val realm = getRealmInstance(context) ?: return
        try {
            val realmTask = RealmTask()
            realmTask.task = task.toString()
            realmTask.isPending = true
            realmTask.pickupDeliveryRelationship = task.pickupDeliveryRelationship
            realmTask.taskId = task.job_id
            realmTask.date = task.dateAsString
            realm.beginTransaction()
            realm.copyToRealm(realmTask)
            realm.commitTransaction()
            realm.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Queues one media or custom-field entry for sendCustomField, which picks its request by type.
     * insertId is a fresh UUID that goes out later as app_id, so every queued entry carries its
     * own id. When a field is given, its labels and conditional parent are copied so the label
     * parameters can be rebuilt at send time. Nothing is stored if Realm is unavailable.
     */
    fun insertImage(context: Context, customField: CustomField?, type: String?, jobId: String?, data: String?, serverInsertId: String?, caption: String?) {
        val realmCustomFields = RealmCustomFields()
        realmCustomFields.jobId = Utils.assign(jobId)
        realmCustomFields.type = type
        realmCustomFields.data = data
        realmCustomFields.insertId = UUID.randomUUID().toString()
        realmCustomFields.serverInsertId = serverInsertId
        realmCustomFields.caption = caption
        if (customField != null) {
            realmCustomFields.label = customField.label
            realmCustomFields.parentLabel = customField.parentLabel
            realmCustomFields.childLabel = customField.childLabel
            val insertID = realmCustomFields.insertId
            // The parent record attached here shares this record's insertId.
            addConditionalLevel(customField, realmCustomFields, insertID)
            realmCustomFields.conditionalLevel = customField.conditionalLevel
            realmCustomFields.data_type = customField.data_type
        }
        val realm = getRealmInstance(context) ?: return
        realm.beginTransaction()
        realm.copyToRealm(realmCustomFields)
        realm.commitTransaction()
        realm.close()
    }


    /**
     * Works as a toggle keyed on data alone, across all jobs. If a queued record with the same
     * data exists, that entry never reached the server, so dropping it cancels the addition.
     * Otherwise a record of the given type is queued so sendCustomField sends it later. When Realm
     * cannot be opened, insertImage is tried anyway; it opens Realm itself and stores nothing if
     * that fails too.
     */
    fun deleteImage(context: Context, data: String?, customField: CustomField?, type: String?, jobId: String?, serverInsertId: String?) {
        val realm = getRealmInstance(context)
        if (realm != null) {
            val realmCustomFields = realm.where(RealmCustomFields::class.java)
                    .equalTo("data", data)
                    .findFirst()
            if (realmCustomFields != null) {
                realm.beginTransaction()
                realmCustomFields.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
            } else {
                insertImage(context, customField, type, jobId, data, serverInsertId, "")
            }
        } else {
            insertImage(context, customField, type, jobId, data, serverInsertId, "")
        }
    }


    /**
     * Same as insertImage but without a caption. Nothing is stored when Realm is unavailable.
     */
    fun insertAudio(context: Context, customField: CustomField?, type: String?, jobId: String?, data: String?, serverInsertId: String?) {
        val realmCustomFields = RealmCustomFields()
        realmCustomFields.jobId = Utils.assign(jobId)
        realmCustomFields.type = type
        realmCustomFields.data = data
        realmCustomFields.insertId = UUID.randomUUID().toString()
        realmCustomFields.serverInsertId = serverInsertId
        if (customField != null) {
            realmCustomFields.label = customField.label
            realmCustomFields.parentLabel = customField.parentLabel
            realmCustomFields.childLabel = customField.childLabel
            val insertID = realmCustomFields.insertId
            addConditionalLevel(customField, realmCustomFields, insertID)
            realmCustomFields.conditionalLevel = customField.conditionalLevel
            realmCustomFields.data_type = customField.data_type
        }
        val realm = getRealmInstance(context)
        if (realm != null) {
            realm.beginTransaction()
            realm.copyToRealm(realmCustomFields)
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Same toggle as deleteImage, except that nothing is queued when Realm cannot be opened.
     */
    fun deleteAudio(context: Context, data: String?, customField: CustomField?, type: String?, jobId: String?, serverInsertId: String?) {
        val realm = getRealmInstance(context)
        if (realm != null) {
            val realmCustomFields = realm.where(RealmCustomFields::class.java)
                    .equalTo("data", data).findFirst()
            if (realmCustomFields != null) {
                realm.beginTransaction()
                realmCustomFields.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
            } else {
                insertAudio(context, customField, type, jobId, data, serverInsertId)
            }
        }
    }


    /**
     * Keeps at most the newest queued signature per job and type, in so far as each call removes
     * one earlier record. The new record has no field labels and an empty caption, and it is
     * inserted even when Realm could not be opened for the delete.
     */
    fun updateSignature(context: Context, type: String?, jobId: String?, data: String?, serverInsertId: String?) {
        val realm = getRealmInstance(context)
        if (realm != null) {
            // This deletes the first custom-field record for the job with the same type, and then
            // stores the new signature.
            val realmCustomFields = realm.where(RealmCustomFields::class.java)
                    .equalTo("jobId", jobId)
                    .equalTo("type", type)
                    .findFirst()
            if (realmCustomFields != null) {
                realm.beginTransaction()
                realmCustomFields.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
            }
        }
        insertImage(context, null, type, jobId, data, serverInsertId, "")
    }

    /**
     * A table cell is identified by jobId, label, row and col. Replacing it means deleting the
     * first matching row and inserting a fresh one with a new timestamp. getTableData later sends
     * every stored cell of the field.
     */
    fun updateSubTask(context: Context, label: String?, jobId: String?, data: String, row: String?, col: String?) {
        val realm = getRealmInstance(context)
        if (realm != null) {
            val realmCustomFields = realm.where(RealmSubTasks::class.java)
                    .equalTo("jobId", jobId)
                    .equalTo("label", label)
                    .equalTo("row", row)
                    .equalTo("col", col)
                    .findFirst()
            if (realmCustomFields != null) {
                realm.beginTransaction()
                realmCustomFields.deleteFromRealm()
                realm.commitTransaction()
                realm.close()
            }
        }
        insertSubTask(context, label, jobId, data, row, col)
    }

    private fun insertSubTask(context: Context, label: String?, jobId: String?, data: String, row: String?, col: String?) {
        val realmSubTask = RealmSubTasks()
        realmSubTask.jobId = Utils.assign(jobId)
        realmSubTask.label = label
        realmSubTask.value = data
        realmSubTask.row = row
        realmSubTask.col = col
        // UTC timestamp with a literal 'Z' suffix, the same format that insertPendingAction uses.
        realmSubTask.timestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val realm = getRealmInstance(context) ?: return
        realm.beginTransaction()
        realm.copyToRealm(realmSubTask)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Like insertImage but with no serverInsertId and no caption, so those parameters go out empty
     * when the record is sent.
     */
    fun insertSignature(context: Context, customField: CustomField?, type: String?, jobId: String?, data: String?) {
        val realmCustomFields = RealmCustomFields()
        realmCustomFields.jobId = Utils.assign(jobId)
        realmCustomFields.type = type
        realmCustomFields.data = data
        realmCustomFields.insertId = UUID.randomUUID().toString()
        if (customField != null) {
            realmCustomFields.label = customField.label
            realmCustomFields.parentLabel = customField.parentLabel
            realmCustomFields.childLabel = customField.childLabel
            val insertID = realmCustomFields.insertId
            addConditionalLevel(customField, realmCustomFields, insertID)
            realmCustomFields.conditionalLevel = customField.conditionalLevel
            realmCustomFields.data_type = customField.data_type
        }
        val realm = getRealmInstance(context) ?: return
        realm.beginTransaction()
        realm.copyToRealm(realmCustomFields)
        realm.commitTransaction()
        realm.close()

    }

    /**
     * Sends every stored custom-field record that has a jobId. The record's type chooses how it is
     * sent. Upload types first send the file through uploadFile and make the REST call from the
     * upload callback. Deletions are posted directly. Image-field additions are grouped per job
     * and label and sent as one request. All REST responses go to one shared
     * CustomFieldResponseResolver. With no records, the sync ends here through
     * refreshTasksFragment.
     */
    internal fun sendCustomField(activity: Activity, isPositive: Boolean, reason: String?) {
        var realmCustomFields: RealmResults<RealmCustomFields>? = null
        val realm = getRealmInstance(activity)
        if (realm != null) {
            val realmQuery = realm.where(RealmCustomFields::class.java)
            if (realmQuery != null) {
                val realmQuery2 = realmQuery.isNotNull("jobId")
                if (realmQuery2 != null) {
                    realmCustomFields = realmQuery2.findAll()
                }
            }
        }
        if (realmCustomFields != null && realmCustomFields.size > 0) {
            // One-element arrays let the counters be changed through a shared reference, so
            // CustomFieldUpdateRealm and every callback created in this pass see the same values.
            val totalHits = intArrayOf(realmCustomFields.size)
            val hitCount = intArrayOf(0)
            Log.i(TAG, "Total Custom Fields :: " + totalHits[0])
            // The third argument is totalHitCounts minus this pass's record count. With 5 counted
            // at sync start and 3 records here, that is 2, the number of pending tasks counted
            // then.
            val updateRealm = CustomFieldUpdateRealm(activity, hitCount, totalHitCounts - totalHits[0], totalHits, isPositive, reason)
            val responseResolver = CustomFieldResponseResolver(updateRealm, activity)

            // Both maps are keyed by jobId + "_" + label, for example "42_Photos". They collect
            // all custom_field_image_added records of one field in one job so the field is updated
            // once with all its images.
            val imageFields = HashMap<String, CustomImageField>()
            val savedImagesFields = HashMap<String, ArrayList<CustomImageField.SavedImageField>>()
            for (realmCustomField in realmCustomFields) {
                val data = realmCustomField.data
                val jobId = realmCustomField.jobId
                val parentLabel = Utils.assign(realmCustomField.parentLabel, realmCustomField.label)
                val type = realmCustomField.type
                val caption = realmCustomField.caption
                val childLabel = realmCustomField.childLabel
                val label = realmCustomField.label
                Log.e(TAG, "$type Api Inserted ID :: " + realmCustomField.insertId)
                // holder so the upload callbacks can set the request params
                val multipartParams = arrayOfNulls<MultipartParams>(1)

                // A failed file upload is reported to updateRealm with the record's
                // serverInsertId, and no request is sent for that record.
                when (type) {
                    "image_added", "signature_image_added" -> AppManager.getInstance().uploadFile(activity, data, "acknowledgement_images", object : AWSUploadListener {
                        override fun onUploaded(urlOfUploadedFile: String) {
                            val multipartParams = MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                                    .add("signature", urlOfUploadedFile)
                                    .add("job_id", jobId)
                                    .add("type", type)
                                    .add("extra_fields", caption)
                                    .add("app_id", realmCustomField.insertId)
                                    .add("lat", LocationUtils.getLATITUDE(activity))
                                    .add("lng", LocationUtils.getLONGITUDE(activity)).build()
                            // Both types send the uploaded URL as "signature". image_added goes to
                            // clientsSignatureUpload and signature_image_added goes to
                            // signatureUpload.
                            if (type == "image_added") {
                                RestClient.getApiInterface(activity).clientsSignatureUpload(multipartParams.map).enqueue(responseResolver)
                            } else {
                                RestClient.getApiInterface(activity).signatureUpload(multipartParams.map).enqueue(responseResolver)
                            }
                        }

                        override fun onError(error: String) {
                            updateRealm.updateRealmCustomField(realmCustomField.serverInsertId)
                        }
                    })
                    "delete" -> {
                        // The builder starts from getParamsAccordingToLevel with the record's data
                        // as value. It is then built again for the request.
                        val paramsBuilder = realmCustomField.getParamsAccordingToLevel(CommonParamJson.Builder(), data)
                        paramsBuilder.add("access_token", Dependencies.getAccessToken(activity))
                                .add("job_id", jobId)
                                .add("status", type)
                                .add("app_id", realmCustomField.insertId)
                                .add("lat", LocationUtils.getLATITUDE(activity))
                                .add("lng", LocationUtils.getLONGITUDE(activity)).build()
                        RestClient.getApiInterface(activity).updateCustomFields(paramsBuilder.build().map).enqueue(responseResolver)
                    }
                    "audio_added" -> AppManager.getInstance().uploadFile(activity, data, "task_audios", object : AWSUploadListener {
                        override fun onUploaded(urlOfUploadedFile: String) {
                            // The audio request attaches the local file itself as fleet_audio,
                            // with the record's insertId as app_id.
                            val multipartParams = MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                                    .add("job_id", jobId)
                                    .add("type", type)
                                    .add("app_id", realmCustomField.insertId)
                                    .add("lat", LocationUtils.getLATITUDE(activity))
                                    .add("lng", LocationUtils.getLONGITUDE(activity))
                                    .addFile("fleet_audio", File(data)).build()
                            RestClient.getApiInterface(activity).updateTaskDetail(multipartParams.map).enqueue(responseResolver)
                        }

                        override fun onError(error: String) {
                            updateRealm.updateRealmCustomField(realmCustomField.serverInsertId)
                        }
                    })
                    "image_deleted" -> {
                        // No upload is needed here; serverInsertId is sent as "id" to name the
                        // server entry being removed.
                        val commonParams = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                                .add("type", "image_deleted")
                                .add("job_id", jobId)
                                .add("id", realmCustomField.serverInsertId)
                                .add("lat", LocationUtils.getLATITUDE(activity))
                                .add("lng", LocationUtils.getLONGITUDE(activity)).build()
                        RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.map).enqueue(responseResolver)
                    }
                    "custom_field_image_added" -> {
                        // The first record for a key creates the CustomImageField, whose builder
                        // is prefilled with label parameters, token, job and location. Later
                        // records for the same key only add their path, caption and ids to the
                        // saved list.
                        var customImageFieldList = savedImagesFields[jobId + "_" + label]
                        if (customImageFieldList == null) {
                            customImageFieldList = ArrayList<CustomImageField.SavedImageField>()
                        }
                        customImageFieldList.add(CustomImageField.SavedImageField(data, caption, realmCustomField.insertId, realmCustomField.serverInsertId))
                        savedImagesFields.put(jobId + "_" + label, customImageFieldList)
                        var customImageField: CustomImageField? = imageFields[jobId + "_" + label]
                        if (customImageField == null) {
                            val commonParamJson = CommonParamJson.Builder()
                            customImageField = CustomImageField(commonParamJson)
                            // Empty data is passed because the image values are added after
                            // upload, as custom_url, captions and app_id.
                            realmCustomField.getParamsAccordingToLevel(commonParamJson, "")
                                    .add("access_token", Dependencies.getAccessToken(activity))
                                    .add("job_id", jobId)
                                    .add("lat", LocationUtils.getLATITUDE(activity))
                                    .add("lng", LocationUtils.getLONGITUDE(activity))
                        }
                        imageFields.put(jobId + "_" + label, customImageField)
                    }
                    "custom_field_doc_added" -> AppManager.getInstance().uploadFile(activity, data, "task_docs", object : AWSUploadListener {
                        override fun onUploaded(urlOfUploadedFile: String) {
                            val builder = CommonParamJson.Builder()
                            // The uploaded URL is used both as the level's data and as custom_url.
                            realmCustomField.getParamsAccordingToLevel(builder, urlOfUploadedFile)
                            val params = builder.add("access_token", Dependencies.getAccessToken(activity))
                                    .add("job_id", jobId)
                                    .add("lat", LocationUtils.getLATITUDE(activity))
                                    .add("lng", LocationUtils.getLONGITUDE(activity))
                                    .add("status", type)
                                    .add("captions", caption)
                                    .add("custom_url", urlOfUploadedFile)
                                    .add("app_id", realmCustomField.insertId)
                                    .build()

                            RestClient.getApiInterface(activity).updateCustomFields(params.map).enqueue(responseResolver)
                        }

                        override fun onError(error: String) {
                            updateRealm.updateRealmCustomField(realmCustomField.serverInsertId)
                        }
                    })
                    "custom_field_signature_added" -> AppManager.getInstance().uploadFile(activity, data, "acknowledgement_images", SignatureUploadListener(realmCustomField, activity, jobId, responseResolver, updateRealm))
                    "signature_image_updated" -> AppManager.getInstance().uploadFile(activity, data, "acknowledgement_images", object : AWSUploadListener {
                        override fun onUploaded(urlOfUploadedFile: String) {
                            // Sends the local file as custom_image. serverInsertId goes out as
                            // task_history_id, and the label, child label and item label are
                            // included.
                            multipartParams[0] = MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                                    .add("job_id", jobId)
                                    .add("type", type)
                                    .add("custom_field_label", parentLabel)
                                    .add("task_history_id", realmCustomField.serverInsertId)
                                    .add("captions", caption)
                                    .addFile("custom_image", File(data))
                                    .add("app_id", realmCustomField.insertId)
                                    .add("lat", LocationUtils.getLATITUDE(activity))
                                    .add("lng", LocationUtils.getLONGITUDE(activity))
                                    .add("child_label", childLabel)
                                    .add("item_label", label)
                                    .build()
                            RestClient.getApiInterface(activity).updateCustomFieldForFile(multipartParams[0]!!.map).enqueue(responseResolver)
                        }

                        override fun onError(error: String) {
                            updateRealm.updateRealmCustomField(realmCustomField.serverInsertId)
                        }
                    })
                    else -> {
                        // Any other type is sent at once as a multipart file request, with no
                        // uploadFile step. data is used as a local file path.
                        Log.e(TAG, "Realm conditional level default case >>>>>: " + realmCustomField.conditionalLevel)
                        multipartParams[0] = MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(activity))
                                .add("custom_field_label", parentLabel)
                                .add("job_id", jobId)
                                .addFile("custom_image", File(data))
                                .add("captions", caption)
                                .add("app_id", realmCustomField.insertId)
                                .add("lat", LocationUtils.getLATITUDE(activity))
                                .add("lng", LocationUtils.getLONGITUDE(activity))
                                .add("child_label", childLabel)
                                .add("item_label", label)
                                .build()
                        RestClient.getApiInterface(activity).updateCustomFieldForFile(multipartParams[0]!!.map).enqueue(responseResolver)
                    }
                }
            }
            // Each grouped field gets its own upload chain, started on the main looper. The chain
            // uploads the images one at a time, gathers the URLs, captions and app ids into the
            // CustomImageField, and sends a single updateCustomFields request after the last
            // image. A failed image is reported to updateRealm, and the final request still goes
            // out with whatever images succeeded.
            for (key in imageFields.keys) {
                Handler(Looper.getMainLooper()).post {
                    val savedImages = savedImagesFields[key]
                    uploadMultipleImagesOnAws(activity, savedImages!!, 0, object : ImageUtils.MultiImageUploadCallback<CustomImageField.SavedImageField> {
                        override fun allImagesUploaded() {
                            val customImageField = imageFields[key]
                            val builder = customImageField!!.paramsBuilder
                                    .add("custom_url", customImageField.images)
                                    .add("captions", customImageField.captions)
                                    .add("app_id", customImageField.appIds)
                            RestClient.getApiInterface(activity).updateCustomFields(builder.build().map).enqueue(responseResolver)
                        }

                        override fun imageUploadSuccess(url: String?, obj: CustomImageField.SavedImageField) {
                            val customImageField = imageFields[key]
                            customImageField!!.add(url!!, obj.caption, obj.insertId)
                            imageFields.put(key, customImageField)
                        }

                        override fun imageUploadError(error: String?, obj: CustomImageField.SavedImageField) {
                            Log.e(TAG, "On Upload Error ::$error")
                            updateRealm.updateRealmCustomField(obj.serverInsertId)
                        }
                    })
                }
            }
        } else {
            // With no records to send, the progress is set to 100 and the sync ends here.
            dataSyncingDialog!!.setProgress(100)
            refreshTasksFragment(activity, isPositive, reason)
        }
    }

    private fun showSyncDialog(message: String, activity: Activity) {
        // Runs on the UI thread because dialogs must be shown there. An earlier dialog is
        // dismissed before the shared field is replaced; the OK listener does nothing.
        activity.runOnUiThread {
            if (dataSyncingDialog != null)
                dataSyncingDialog!!.dismiss()
            dataSyncingDialog = DataSyncingDialog.Builder(activity).message(message)
                    .button(R.string.ok_text).listener(object : DataSyncingDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {

                        }
                    }).build()
            dataSyncingDialog!!.show()
        }
    }

    private fun dismissAlertDialog() {
        if (dataSyncingDialog != null) {
            // The field is read when the delayed task runs, 300 ms later, so a dialog assigned in
            // the meantime is the one that gets dismissed.
            Handler(Looper.getMainLooper()).postDelayed({ dataSyncingDialog!!.dismiss() }, 300)
        }
    }

    @JvmStatic
    fun syncPendingTask(activity: Activity, isPositive: Boolean, reason: String?) {
        val pendingTasks = getPendingTasks(activity)
        syncingFail = false
        val failedTasksList = ArrayList<String>()
        totalHitCounts = getTotalHitCount(activity)
        if (Utils.hasData(pendingTasks)) {
            showSyncDialog(Restring.getString(activity, R.string.syncing_in_progress_please_wait_for_while), activity)
            val totalHits = intArrayOf(pendingTasks!!.size)
            Log.i(TAG, "---->" + totalHits)
            val hitCount = intArrayOf(0)

            for (task in pendingTasks) {
                try {
                    val vehicleUpdateParams = JSONObject()
                    // The body takes the form {access_token, fleet_id, job_id, data: {statuses,
                    // custom_field, notes, barcode, tb_custom_field}}. Each part is a JSON array
                    // built from the task and its Realm rows.
                    vehicleUpdateParams.put("statuses", getChangedStatusesArray(activity, task.job_id))
                    vehicleUpdateParams.put("custom_field", getUpdatableCustomFields(task))
                    Log.i(TAG, "---->" + getUpdatableCustomFields(task))
                    vehicleUpdateParams.put("notes", getNotes(task))
                    vehicleUpdateParams.put("barcode", getBarcodes(task))
                    vehicleUpdateParams.put("tb_custom_field", getTableData(activity, task))
                    val finalPramas = JSONObject()
                    finalPramas.put("access_token", Dependencies.getAccessToken(activity))
                    finalPramas.put("fleet_id", Dependencies.getFleetId(activity))
                    finalPramas.put("job_id", task.job_id)
                    finalPramas.put("data", vehicleUpdateParams)
                    // Retrofit takes a Gson JsonObject here, so the org.json object is reparsed
                    // through its string form.
                    val gsonObject = JsonParser().parse(finalPramas.toString()) as JsonObject
                    // logged copy without the access token
                    val loggedBody = JsonParser().parse(finalPramas.toString()) as JsonObject
                    loggedBody.remove("access_token")
                    Utils.logRequestBody(loggedBody)
                    RestClient.getApiInterface(activity).updateOfflineData(gsonObject).enqueue(RealmSyncPendingTaskResolver(activity, task, failedTasksList, hitCount, totalHits, isPositive, reason))
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

            }
        } else {
            refreshTasksFragment(activity, isPositive, reason)
        }
    }

    /**
     * Clears isNeedsSync and needsUpdate on every top-level custom field, and on nested
     * conditional items through updateConditionalStatus. It then rewrites the stored JSON without
     * changing isPending. task must not be null, and a task without custom fields is left as it
     * is.
     */
    internal fun updateCustomFieldStatus(activity: Activity?, task: Task?) {
        if (task!!.hasCustomFields()) {
            val customFieldList = task.fields.custom_field
            for (customField in customFieldList) {
                customField.isNeedsSync = false
                customField.setNeedsUpdate(false)
                if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                    updateConditionalStatus(customField)
                }
            }
            updateTaskIfExist(activity, task)
        }
    }

    /**
     * Walks childItemList, then each child's items, recursing for as long as conditional dropdowns
     * or checkboxes are nested.
     */
    private fun updateConditionalStatus(customField: CustomField) {
        if (Utils.hasData(customField.childItemList)) {
            val childList = customField.childItemList
            for (k in childList.indices) {
                val fields = childList[k].items
                for (field in fields) {
                    field.setNeedsUpdate(false)
                    field.isNeedsSync = false
                    if (field.data_type == "Conditional-Dropdown" || field.data_type == "Conditional-Checkbox") {
                        updateConditionalStatus(field)
                    }
                }
            }
        }
    }

    /**
     * Returns every pending task parsed from its stored JSON. It returns null when none is
     * pending. An unavailable Realm makes realm!! throw, and the catch then also returns null.
     */
    private fun getPendingTasks(activity: Activity): ArrayList<Task>? {
        try {
            val realm = getRealmInstance(activity)
            val realmTasks = realm!!.where(RealmTask::class.java).equalTo("isPending", true).findAll()
            if (realmTasks != null && realmTasks.size > 0) {
                val jsonObject = JSONObject()
                val jsonArray = JSONArray()
                for (i in realmTasks) {
                    jsonArray.put(JSONObject(i.task))
                }
                jsonObject.put("data", jsonArray)
                return Gson().fromJson(jsonObject.getJSONArray("data").toString(), object : TypeToken<ArrayList<Task>>() {

                }.type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Lists every recorded status change for the job in query order, except those whose intended
     * status is NONE. Each entry carries job_status, latitude, longitude, utc_timestamp and
     * reason. If Realm is unavailable, realm!! throws to the caller.
     */
    private fun getChangedStatusesArray(context: Context, taskId: String): JSONArray {
        val jsonarray = JSONArray()
        val realm = getRealmInstance(context)
        val pendingActions = realm!!.where(PendingActions::class.java).equalTo("jobId", taskId).findAll()
        if (pendingActions != null && pendingActions.size > 0) {
            for (action in pendingActions) {
                try {
                    if (action.intendedStatus != Constants.TaskStatus.NONE.value) {
                        val obj = JSONObject()
                        obj.put("job_status", action.intendedStatus)
                        obj.put("latitude", action.latitude)
                        obj.put("longitude", action.longitude)
                        obj.put("utc_timestamp", action.timeStamp)
                        obj.put("reason", action.reason)
                        jsonarray.put(obj)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        return jsonarray
    }

    /**
     * Lists the non-media custom fields to send. Audio, image and document types are skipped
     * because they go through sendCustomField. A field is sent if it is shown and either needs
     * sync or, on a completed task, needs update. The value comes from Utils.assign over
     * updatedValue, fleet_data and data, in that order, and is written back into fleet_data so the
     * in-memory task holds what was sent.
     */
    private fun getUpdatableCustomFields(task: Task): JSONArray {
        val jsonUpdatedCustomFields = JSONArray()
        try {
            if (task.hasCustomFields()) {
                val customFieldList = task.fields.custom_field
                for (customField in customFieldList) {
                    Log.i("need Sync", "" + customField.isNeedsSync)
                    if (Utils.isOrEqualTo(customField.data_type, "Audio", "Image", "Document", "DocumentWithExpiry"))
                        continue
                    // && binds tighter than ||, so this reads isShow && (isNeedsSync ||
                    // (isCompleted && needsUpdate())). A shown field on an open task is sent only
                    // when it needs sync.
                    if (customField.isShow && (customField.isNeedsSync || task.isCompleted && customField.needsUpdate())) {
                        val value = Utils.assign(customField.updatedValue, Utils.assign(customField.fleet_data, customField.data))
                        val jsonUpdatedCustomField = JSONObject()
                        jsonUpdatedCustomField.put("custom_field_label", Utils.assign(customField.parentLabel, customField.label))
                        jsonUpdatedCustomField.put("data", value)
                        jsonUpdatedCustomField.put("utc_timestamp", customField.updatedTimestamp)
                        customField.fleet_data = value
                        jsonUpdatedCustomFields.put(jsonUpdatedCustomField)
                    }
                    // Conditional fields are checked for children even when the parent itself is
                    // not sent.
                    if (customField.data_type == "Conditional-Dropdown" || customField.data_type == "Conditional-Checkbox") {
                        getUpdatableConditionalFields(customField, task, jsonUpdatedCustomFields)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonUpdatedCustomFields
    }

    private fun getUpdatableConditionalFields(customField: CustomField, task: Task, customFieldArray: JSONArray) {
        // Children are looked at only when the parent has fleet_data. Each child that passes the
        // same filter is added with label parameters from getParamsAccordingToLevel. Its
        // fleet_data is then updated and needsUpdate cleared, while isNeedsSync is left as it is.
        if (Utils.hasData(customField.fleet_data)) {
            val list = customField.childItemList
            for (i in list.indices) {
                val fields = list[i].items
                for (field in fields) {
                    if (Utils.isOrEqualTo(field.data_type, "Audio", "Image", "Document", "DocumentWithExpiry"))
                        continue
                    val isNeedsUpdate = field.isShow && (field.isNeedsSync
                            || task.isCompleted && field.needsUpdate())
                    if (isNeedsUpdate) {
                        val jsonUpdatedCustomField = JSONObject()
                        Utils.assign(field.parentLabel, field.label)
                        var value = Utils.assign(
                                field.updatedValue, Utils.assign(field.fleet_data, field.data))
                        // modifying string value to boolean
                        if (!Utils.isEmpty(value)) {
                            // Case variants such as "TRUE" or "False" are normalised to lowercase;
                            // all other values pass through unchanged.
                            if (value.equals("true", ignoreCase = true)) {
                                value = "true"
                            } else if (value.equals("false", ignoreCase = true)) {
                                value = "false"
                            }
                        }
                        field.getParamsAccordingToLevel(jsonUpdatedCustomField, value)
                        try {
                            jsonUpdatedCustomField.put("utc_timestamp", field.updatedTimestamp)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The child's own timestamp is the one sent; only afterwards does the
                        // child take the parent's updatedTimestamp.
                        field.updatedTimestamp = customField.updatedTimestamp
                        field.fleet_data = value
                        field.setNeedsUpdate(false)
                        customFieldArray.put(jsonUpdatedCustomField)
                    }
                    if (field.data_type == "Conditional-Dropdown" || field.data_type == "Conditional-Checkbox") {
                        getUpdatableConditionalFields(field, task, customFieldArray)
                    }
                }
            }
        }
    }

    /**
     * Ends a sync for whichever screen started it; for any other activity type, only the dialog is
     * dismissed. On the home screen, syncingFail records whether any task is still pending. A
     * "logout" reason logs out only once nothing is pending, and any other reason refreshes the
     * home data.
     */
    internal fun refreshTasksFragment(activity: Activity, isPositive: Boolean, reason: String?) {
        dismissAlertDialog()
        if (activity is HomeActivity) {
            syncingFail = isPending(activity)
            // A null reason is not equal to "logout", so it takes the refresh branch.
            if (reason.equals("logout", ignoreCase = true)) {
                if (!syncingFail) {
                    performLogoutAction(activity)
                }
            } else {
                AppManager.getInstance().refreshHomeData(activity, "home_refresh_realm_sync", 0)
            }
        } else if (activity is TaxiActivity) {
            activity.runOnUiThread {
                val change = { activity.performChangeTaskStatus(isPositive, reason, isPending(activity)) }
                // As on the task screen: with nothing left pending the ride is reloaded from the server, so the status goes from the synced ride.
                if (isPending(activity)) change() else activity.loadRide(change)
            }
        } else if (activity is TaskDetailsActivity) {
            activity.runOnUiThread {
                val change = { activity.performChangeTaskStatus(isPositive, reason, isPending(activity)) }
                // Once its work is on the server the screen takes the server's copy, so the entries sent are not sent again as "offline" ones.
                if (getPendingTaskViaId(activity, activity.currentTaskJobId) == null) activity.getTaskById(activity.currentTaskJobId, change) else change()
            }
        }
    }


    /**
     * Method to perform logout action
     */
    private fun performLogoutAction(activity: Activity) {
        val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity)).build()
        // The logout response is handled by LogoutResponseResolver.
        RestClient.getApiInterface(activity).fleetLogout(commonParams.map).enqueue(LogoutResponseResolver(activity))
    }

    @JvmStatic
    fun isPending(context: Context): Boolean {
        try {
            val realm = getRealmInstance(context) ?: return true
            val realmTasks = realm.where(RealmTask::class.java).equalTo("isPending", true).findFirst()
            Log.i("Pending", "==" + realmTasks)
            return realmTasks != null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }


    /**
     * Removes the task row and its subtasks, pending actions and status rows in one transaction.
     * If the task row is missing, task!! throws before anything is deleted, and the empty
     * transaction is still committed. RealmCustomFields rows for the job are not removed here.
     */
    internal fun deleteTaskFromRealm(context: Context, taskId: String?) {
        val realm = getRealmInstance(context) ?: return

        try {
            realm.beginTransaction()
            val task = realm.where(RealmTask::class.java)
                    .equalTo("taskId", taskId)
                    .findFirst()
            task!!.deleteFromRealm()
            realm.where(RealmSubTasks::class.java).equalTo("jobId", taskId).findAll().deleteAllFromRealm()
            realm.where(PendingActions::class.java).equalTo("jobId", taskId).findAll().deleteAllFromRealm()
            realm.where(RealmTaskStatuses::class.java).equalTo("taskId", taskId).findAll().deleteAllFromRealm()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm.commitTransaction()
            realm.close()
        }

    }

    /**
     * Only history entries whose id contains "offline" were created on the device, so only those
     * are sent. For text_added the id is null, and org.json drops a key whose value is put as
     * null. For updates and deletes, "offline" is stripped from the id, so "123offline" becomes
     * "123".
     */
    private fun getNotes(task: Task): JSONArray {
        val notesList = JSONArray()
        try {
            if (task.hasNotes()) {
                val taskHistory = task.task_history
                for (history in taskHistory) {
                    if (history.type == "text_added" || history.type == "text_updated" || history.type == "text_deleted") {
                        if (history.id.contains("offline")) {
                            val notesParams = JSONObject()
                            val id = if (history.type != "text_added")
                                history.id.replace("offline".toRegex(), "")
                            else
                                null
                            notesParams.put("latitude", history.latitude)
                            notesParams.put("longitude", history.longitude)
                            notesParams.put("utc_timestamp", history.creation_datetime)
                            notesParams.put("data", history.description)
                            notesParams.put("type", history.type)
                            notesParams.put("id", id)
                            notesList.put(notesParams)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return notesList
    }

    /**
     * Same rules as getNotes, applied to barcode_added, barcode_updated and barcode_deleted
     * entries.
     */
    private fun getBarcodes(task: Task): JSONArray {
        val barcodesList = JSONArray()
        try {
            if (task.hasBarcode()) {
                val taskHistory = task.task_history
                for (history in taskHistory) {
                    if (history.type == "barcode_added" || history.type == "barcode_updated" ||
                            history.type == "barcode_deleted") {
                        if (history.id.contains("offline")) {
                            val notesParams = JSONObject()
                            val id = if (history.type != "barcode_added")
                                history.id.replace("offline".toRegex(), "")
                            else
                                null
                            notesParams.put("latitude", history.latitude)
                            notesParams.put("longitude", history.longitude)
                            notesParams.put("utc_timestamp", history.creation_datetime)
                            notesParams.put("data", history.description)
                            notesParams.put("type", history.type)
                            notesParams.put("id", id)
                            barcodesList.put(notesParams)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return barcodesList
    }

    /**
     * For each shown Table field, every stored cell for the job and label is sent with its row,
     * col, label, value and timestamp. A cell whose col is the empty string also gets flag 1,
     * while a null col gets no flag. If Realm cannot be opened, the cells gathered so far are
     * returned.
     */
    private fun getTableData(context: Context, task: Task): JSONArray {
        val tableList = JSONArray()
        try {
            if (task.hasCustomFields()) {
                for (customField in task.fields.custom_field) {
                    if (customField.isShow && customField.data_type.equals("Table", true)) {
                        val realm = getRealmInstance(context) ?: return tableList
                        val subtasks = realm.where(RealmSubTasks::class.java)
                                .equalTo("jobId", task.job_id)
                                .equalTo("label", customField.label)
                                .findAll()
                        if (subtasks != null) {
                            for (subtask in subtasks) {
                                val notesParams = JSONObject()
                                notesParams.put("row", subtask.row)
                                notesParams.put("col", subtask.col)
                                notesParams.put("custom_field_label", subtask.label)
                                notesParams.put("data", subtask.value)
                                notesParams.put("utc_timestamp", subtask.timestamp)
                                if (subtask.col.equals("", true)) {
                                    notesParams.put("flag", 1)
                                }
                                tableList.put(notesParams)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return tableList
    }

    @JvmStatic
    fun insertPendingAction(context: Context, jobId: String?, intendedStatus: Int, reason: String?) {
        val pendingActions = PendingActions()
        pendingActions.jobId = Utils.assign(jobId)
        pendingActions.intendedStatus = intendedStatus
        pendingActions.reason = reason
        pendingActions.timeStamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        pendingActions.latitude = LocationUtils.LATITUDE.toString()
        pendingActions.longitude = LocationUtils.LONGITUDE.toString()
        val realm = getRealmInstance(context) ?: return
        realm.beginTransaction()
        realm.copyToRealm(pendingActions)
        realm.commitTransaction()
        realm.close()
    }

    @JvmStatic
    fun saveTaskInDb(context: Context, timeSortedTasksList: ArrayList<Task>?, date: String?) {
        val realm = getRealmInstance(context) ?: return
        try {
            realm.beginTransaction()
            realm.where(RealmTask::class.java).findAll().deleteAllFromRealm()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm.commitTransaction()
            realm.close()
        }

        timeSortedTasksList ?: return
        val realm2 = getRealmInstance(context) ?: return
        for (task in timeSortedTasksList) {
            val realmTask = RealmTask()
            realmTask.task = task.toString()
            realmTask.taskId = task.job_id
            realmTask.date = date
            realmTask.pickupDeliveryRelationship = task.pickupDeliveryRelationship
            try {
                // Each task is inserted in its own transaction, so a failed insert skips only that
                // task.
                realm2.beginTransaction()
                realm2.copyToRealm(realmTask)
                realm2.commitTransaction()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        realm2.close()

    }

    @JvmStatic
    fun clearOfflineData(context: Context) {
        val realm = getRealmInstance(context) ?: return
        try {
            realm.beginTransaction()
            realm.where(RealmTask::class.java).findAll().deleteAllFromRealm()
            realm.where(RealmSubTasks::class.java).findAll().deleteAllFromRealm()
            realm.where(PendingActions::class.java).findAll().deleteAllFromRealm()
            realm.where(RealmTaskStatuses::class.java).findAll().deleteAllFromRealm()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            realm.commitTransaction()
            realm.close()
        }
    }

    /**
     * Counts every RealmCustomFields row, including rows without a jobId that sendCustomField does
     * not query, and adds the number of pending tasks. For example, 4 rows and 1 pending task give
     * 5. It returns 0 when Realm cannot be opened.
     */
    private fun getTotalHitCount(activity: Activity): Int {
        val realm = getRealmInstance(activity) ?: return 0
        var pendingTasksCount = 0
        val customFields = realm.where(RealmCustomFields::class.java).findAll()
        val customFieldsCount = if (customFields == null) 0 else customFields.size
        if (getPendingTasks(activity) != null) {
            pendingTasksCount = getPendingTasks(activity)!!.size
        }
        return customFieldsCount + pendingTasksCount
    }

    private fun addConditionalLevel(customField: CustomField, realmCustomFields: RealmCustomFields, insertID: String) {
        // For conditional dropdowns or checkboxes with a level above 0, the level is lowered by
        // one. At level 1 the parent record is copied from the field itself, and at level 2 from
        // its parentCustomField. A Conditional-Dropdown at level 2 therefore copies itself, while
        // a plain field at level 2 copies its parent. At any other level no parent is attached.
        val level = if (customField.conditionalLevel > 0 && (customField.data_type.equals("Conditional-Checkbox", true) || customField.data_type.equals("Conditional-Dropdown", true)))
            customField.conditionalLevel - 1
        else
            customField.conditionalLevel
        when (level) {
            1 -> {
                val parentCustomFields = RealmCustomFields()
                parentCustomFields.parentLabel = customField.parentLabel
                parentCustomFields.childLabel = customField.childLabel
                parentCustomFields.label = customField.label
                parentCustomFields.conditionalLevel = customField.conditionalLevel
                parentCustomFields.insertId = insertID
                realmCustomFields.parentCustomField = parentCustomFields
            }
            2 -> {
                val parentCustomFields = RealmCustomFields()
                parentCustomFields.parentLabel = customField.parentCustomField.parentLabel
                parentCustomFields.childLabel = customField.parentCustomField.childLabel
                parentCustomFields.label = customField.parentCustomField.label
                parentCustomFields.conditionalLevel = customField.parentCustomField.conditionalLevel
                parentCustomFields.insertId = insertID
                realmCustomFields.parentCustomField = parentCustomFields
            }
        }
    }

    /**
     * Uploads the images one at a time; the next upload starts only from the previous upload's
     * callback. position must be a valid index, so the list must not be empty. A failure is passed
     * on with an empty error text and the chain moves to the next image. allImagesUploaded is
     * called once, after the last image, whether that upload succeeded or failed.
     */
    internal fun uploadMultipleImagesOnAws(activity: Activity, savedImagesFields: ArrayList<CustomImageField.SavedImageField>, position: Int, multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<CustomImageField.SavedImageField>) {
        val savedImageField = savedImagesFields[position]
        AppManager.getInstance().uploadFile(activity, savedImageField.imagePath, "task_images", object : AWSUploadListener {
            override fun onUploaded(urlOfUploadedFile: String) {
                multiImageUploadCallback.imageUploadSuccess(urlOfUploadedFile, savedImageField)
                if (savedImagesFields.size > position + 1) {
                    uploadMultipleImagesOnAws(activity, savedImagesFields, position + 1, multiImageUploadCallback)
                } else {
                    multiImageUploadCallback.allImagesUploaded()
                }
            }

            override fun onError(error: String) {
                multiImageUploadCallback.imageUploadError("", savedImageField)

                if (savedImagesFields.size > position + 1) {
                    uploadMultipleImagesOnAws(activity, savedImagesFields, position + 1, multiImageUploadCallback)
                } else {
                    multiImageUploadCallback.allImagesUploaded()
                }
            }
        })
    }
}
