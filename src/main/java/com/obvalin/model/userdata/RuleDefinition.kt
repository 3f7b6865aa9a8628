package com.obvalin.model.userdata

import com.google.gson.annotations.SerializedName

/**
 * What the agent may do in one area of the app (tasks 1, agent profile 2, schedule 7), as the
 * fleet's action rules say. Rules are looked up by actionType and by exportBarcode.
 */
class RuleDefinition {
    @SerializedName("action_type")
    var actionType: Int = 0

    @SerializedName("export_barcode")
    var exportBarcode: Int = 0

    @SerializedName("is_export_barcode")
    var isExportBardCode: Boolean = false

    @SerializedName("create")
    var isCreate: Boolean = false

    @SerializedName("update")
    var isUpdate: Boolean = false

    @SerializedName("read")
    var isRead: Boolean = false

    @SerializedName("update_custom_field")
    var isUpdateCustomField: Boolean = false

    @SerializedName("update_profile_pic")
    var isUpdateProfilePic: Boolean = false

    @SerializedName("change_job_status")
    var isChangeJobStatus: Boolean = false

    @SerializedName("create_unassigned_task")
    var issCreateUnassignedTask: Boolean = false
}
