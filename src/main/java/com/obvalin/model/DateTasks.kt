package com.obvalin.model

/**
 * A day's task count of the month calendar (viewTasksForMonth); nothing reads its fields yet.
 */
class DateTasks
