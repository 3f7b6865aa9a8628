/*
 * A plain class rather than a data class, so equality is by identity. month follows Calendar, so 0
 * is January and 11 is December.
 */
package com.obvalin.model

/**
 * A calendar day; month is 0-based as in Calendar.
 */
class DateItem(val day: Int, val month: Int, val year: Int) {
    companion object {
        /**
         * A day of a neighbouring month, shown only to fill the grid: month and year are -1, so it
         * never equals a real date.
         */
        @JvmStatic
        fun create(day: Int) = DateItem(day, -1, -1)
    }
}
