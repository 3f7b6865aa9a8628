package com.obvalin.model

/**
 * The tasks offered to the agent, as the new-tasks call returns them.
 */
class NewTaskData(var newTasks: ArrayList<NewTask>? = null)
