/*
 * Answers permission questions for the current user by looking up a RuleDefinition under a fixed
 * integer key in the map returned by Dependencies.getActionType: key 1 for task rules, 2 for agent
 * rules and 7 for schedule rules. Each public check picks one of the three lookups and reads a
 * single flag from the result. When no definition is found, most checks return false, but task
 * creation and schedule reading fall back to flags on AppManager's fleet info, and schedule
 * updating returns a default the caller supplies. Barcode export skips the rule map entirely.
 */
package com.obvalin.appdata

import android.content.Context
import com.obvalin.model.userdata.RuleDefinition

object AccessControl {

    private fun getTaskRules(context: Context): RuleDefinition? {
        return getAccessControlRules(context, 1)
    }

    fun getAgentRules(context: Context): RuleDefinition? {
        return getAccessControlRules(context, 2)
    }

    private fun getScheduleRules(context: Context): RuleDefinition? {
        return getAccessControlRules(context, 7)
    }

    /**
     * Returns null in three cases: no action-type object, a null map, or no entry for the key.
     * Nothing is cached, so every check asks Dependencies again.
     */
    private fun getAccessControlRules(context: Context, key: Int): RuleDefinition? {
        var ruleDefinition: RuleDefinition? = null
        val ruleDefinationLocal = Dependencies.getActionType(context)
        if (ruleDefinationLocal != null && ruleDefinationLocal.mapActionType != null) {
            ruleDefinition = ruleDefinationLocal.mapActionType[key]
        }

        return ruleDefinition
    }

    @JvmStatic
    fun isCreateTask(context: Context): Boolean {
        val ruleDefinationLocal = getTaskRules(context)
        // A present definition wins even when its isCreate is false. The fleet-info flag is read
        // only when no task rules exist, and a null fleetInfo then gives false.
        return ruleDefinationLocal?.isCreate ?: (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo.isCreateTaskEnable)
    }

    @JvmStatic
    fun isUpdateTask(context: Context): Boolean {
        val ruleDefinationLocal = getTaskRules(context)
        return ruleDefinationLocal?.isUpdate ?: false
    }

    fun isUpdateCustomField(context: Context): Boolean {
        val ruleDefinationLocal = getTaskRules(context)
        return ruleDefinationLocal?.isUpdateCustomField ?: false
    }

    fun isUpdateProfilePic(context: Context): Boolean {
        val ruleDefinationLocal = getAgentRules(context)
        return ruleDefinationLocal?.isUpdateProfilePic ?: false
    }

    fun isUpdateProfileData(context: Context): Boolean {
        val ruleDefinationLocal = getAgentRules(context)
        return ruleDefinationLocal?.isUpdate ?: false
    }

    @JvmStatic
    fun isReadSchedule(context: Context): Boolean {
        val ruleDefinationLocal = getScheduleRules(context)
        // Follows the same fallback as isCreateTask: schedule rules decide when present, otherwise
        // fleet info's isViewSchedule decides, and a missing fleetInfo yields false.
        return ruleDefinationLocal?.isRead ?: (AppManager.getInstance().fleetInfo != null && AppManager.getInstance().fleetInfo.isViewSchedule)
    }

    /**
     * The fallback is chosen by the caller. For example, with no schedule rules and defaultValue
     * true, this returns true, while present rules with isUpdate false return false whatever the
     * default.
     */
    fun isUpdateSchedule(context: Context, defaultValue: Boolean): Boolean {
        val ruleDefinationLocal = getScheduleRules(context)
        return if (ruleDefinationLocal != null) ruleDefinationLocal.isUpdate else defaultValue
    }

    @JvmStatic
    fun isChangeJobStatus(context: Context): Boolean {
        val ruleDefinationLocal = getTaskRules(context)
        return ruleDefinationLocal?.isChangeJobStatus ?: false
    }

    @JvmStatic
    fun isExportBardCodeStatus(context: Context): Boolean {
        val ruleDefinationLocal = getTaskRules(context)
        return ruleDefinationLocal?.isExportBardCode ?: false
    }

    fun isCreateUnassignedTask(context: Context): Boolean {
        val ruleDefinationLocal = getTaskRules(context)
        return ruleDefinationLocal?.issCreateUnassignedTask ?: false
    }

    /**
     * Unlike isExportBardCodeStatus, this ignores the task RuleDefinition and returns
     * Dependencies.getBarCodeType directly.
     */
    @JvmStatic
    fun isExportBarCode(context: Context): Boolean {
        return Dependencies.getBarCodeType(context)
    }
}
