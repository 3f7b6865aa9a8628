/*
 * Checks DateUtils on the date strings its screens pass it: week steps, month and year names, day
 * counts and parseDateAs rewrites. Most inputs are fixed strings in the app's 12-hour form. A few
 * assertions start from getTodaysDate, so they check relations that hold on any day rather than
 * fixed values.
 */
package com.obvalin.utility

import com.obvalin.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** DateUtils as the earnings, heat map, calendar and task screens use it (dates in the app's form "yyyy-MM-dd hh:mm aa"). */
@RunWith(RobolectricTestRunner::class)
class DateUtilsTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val dates = DateUtils.getInstance()

    @Test
    fun weeksRunMondayToSundayAndStepBySevenDaysAcrossMonthsAndYears() {
        assertEquals("2021-03-01 10:15 AM", dates.getMondayDate("2021-03-03 10:15 AM"))
        assertEquals("2021-03-01 10:15 AM", dates.getMondayDate("2021-03-01 10:15 AM"))
        // A Sunday maps back six days to its Monday, not forward, and the time of day and AM/PM
        // marker stay as they were.
        assertEquals("2021-03-01 10:15 PM", dates.getMondayDate("2021-03-07 10:15 PM"))
        // The week crosses a year boundary, so its Monday falls in the previous year.
        assertEquals("2020-12-28 09:00 AM", dates.getMondayDate("2021-01-03 09:00 AM"))

        assertEquals("2021-02-22 10:15 AM", dates.getPreSevenDate("2021-03-01 10:15 AM"))
        assertEquals("2021-01-04 11:30 PM", dates.getPostSevenDate("2020-12-28 11:30 PM"))
        // Stepping forward and then back by seven days gives the same string again, across a
        // leap-year February.
        assertEquals("2024-02-26 08:00 AM", dates.getPreSevenDate(dates.getPostSevenDate("2024-02-26 08:00 AM")))

        // EarningsActivity opens on the week of today: a Monday at most six days back.
        val format = SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH)
        val monday = Calendar.getInstance().apply { time = format.parse(dates.getMondayDate(dates.getTodaysDate()))!! }
        val today = Calendar.getInstance().apply { time = format.parse(dates.getTodaysDate())!! }
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK))
        // Both values keep today's time of day, so the difference is a whole number of days. A
        // result of 0 means today is itself a Monday.
        val daysBack = (today.timeInMillis - monday.timeInMillis) / DateUtils.DAY_IN_MILLIS
        assertTrue("Monday $daysBack days back", daysBack in 0..6)
    }

    @Test
    fun monthsAreNamedShortAndCountedZeroBased() {
        // The earnings week header shows both months when the week crosses one, and the year of its end.
        assertEquals("Mar", dates.getMonthByDate("2021-03-29 09:00 AM"))
        // getPostSixDate gives the Sunday that ends the week starting on the given Monday, which
        // here falls in the next month.
        assertEquals("Apr", dates.getMonthByDate(dates.getPostSixDate("2021-03-29 09:00 AM")))
        assertEquals("2021", dates.getYearByDate(dates.getPostSixDate("2020-12-28 09:00 AM")))
        // The header colours today only when today's full month name holds its short name.
        assertTrue(dates.getMonthForInt(dates.getCurrentMonth()).contains(dates.getMonthByDate(dates.getTodaysDate())))

        // Months count from 0, so 1 is February: 29 days in a leap year and 28 otherwise.
        assertEquals(29, dates.getDaysCount(1, 2024))
        assertEquals(28, dates.getDaysCount(1, 2023))
        assertEquals(31, dates.getDaysCount(11, 2020)) // the December before a January, as the calendar asks
        val february = dates.getAllDatesInMonth(1, 2024)
        assertEquals(29, february.size)
        // Each entry carries day, month and year, with the month in the same zero-based form it
        // was asked for.
        assertEquals(listOf(1, 1, 2024), february.first().let { listOf(it.day, it.month, it.year) })
        assertEquals(listOf(29, 1, 2024), february.last().let { listOf(it.day, it.month, it.year) })
    }

    @Test
    fun datesAreRewrittenFromTheFormsTheCallersHoldAndNullWhenUnreadable() {
        // A calendar day with midnight appended (agent wallet, freelancer calendar).
        assertEquals("March 05", dates.parseDateAs("2021-03-05 00:00:00", "MMMM dd", Locale.US, context))
        // The heat map's weekly label: start day and full end date of dates in the app's form.
        val label = dates.parseDateAs("2021-03-01 10:15 AM", "dd", context) + "-" +
                dates.parseDateAs("2021-03-07 10:15 AM", "dd MMM yyyy", context)
        assertEquals("01-07 Mar 2021", label)
        // A 12-hour time the calendar field reparses to 24 hours.
        assertEquals("14:30", dates.parseDateAs("02:30 PM", "hh:mm aa", "HH:mm"))
        // Incentive history: server times with milliseconds and a literal Z.
        assertEquals("05", dates.parseDateAs("2021-03-05T18:20:00.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd"))
        assertEquals("Mar 2021", dates.parseDateAs("2021-03-05T18:20:00.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM yyyy"))

        // Input that does not match the pattern gives null rather than an exception, in both
        // overloads.
        assertNull(dates.parseDateAs("05/03/2021", "yyyy-MM-dd HH:mm:ss", "dd MMM"))
        assertNull(dates.parseDateAs("not a date", "dd", context))
    }

    @Test
    fun theLastLocationTimeReadsAsTimeAgo() {
        // A few milliseconds pass before getTimeAgo reads the clock, so the expected text relies
        // on that extra time being rounded away.
        assertEquals("5 minutes ago", DateUtils.getTimeAgo(context, System.currentTimeMillis() - 5 * 60 * 1000L))
        assertEquals("2 hours ago", DateUtils.getTimeAgo(context, System.currentTimeMillis() - 2 * 60 * 60 * 1000L))
    }
}
