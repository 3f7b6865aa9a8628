package com.obvalin.model

/**
 * A day's tasks: the plain ones in data and, per route, the routed ones.
 */
class FullDayTaskData(var data: ArrayList<Task>? = null, var routed_tasks: ArrayList<ArrayList<Task>>? = null)
