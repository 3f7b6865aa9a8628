/*
 * Plain mutable holder of one rule. actionType and exportBarcode are the keys a rule is found by.
 * Every Boolean starts false, so a flag counts as off unless something sets it.
 */
package com.obvalin.model.userdata

/**
 * What the agent may do in one area of the app (tasks 1, agent profile 2, schedule 7), as the
 * fleet's action rules say. Rules are looked up by actionType and by exportBarcode.
 */
class RuleDefinition {
    var actionType: Int = 0

    var exportBarcode: Int = 0

    var isExportBardCode: Boolean = false

    var isCreate: Boolean = false

    var isUpdate: Boolean = false

    var isRead: Boolean = false

    var isUpdateCustomField: Boolean = false

    var isUpdateProfilePic: Boolean = false

    var isChangeJobStatus: Boolean = false

    var issCreateUnassignedTask: Boolean = false
}
