package com.obvalin.model

/**
 * One line of a job's earning or pricing breakdown: its label and the computed amount as text.
 */
class FormulaField(var display_name: String? = null, var sum: String? = null) : java.io.Serializable
