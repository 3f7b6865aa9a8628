/*
 * Takes the server's reply for one week of earnings and writes it into the state of
 * EarningsActivity, which owns every list, flag and view touched here. On success the reply is
 * parsed into Earnings and the hourly, meal and task lists are filled according to the activity's
 * flags. For a seven-day request it also fills the bar labels and values, the month and week
 * labels, and scales the graph range. On failure it only resets the loading state and shows the
 * empty screen when no tasks are held. Both paths finish by notifying the adapter with the same
 * three lists and clearing FLAG_NOT_TOUCHABLE so the window accepts touches again.
 */
package com.obvalin.activities

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.model.earnings.AgentMealData
import com.obvalin.model.earnings.Earnings
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils

             /**
              * The date is the first day of the report, and each later day is derived from it one
              * getNextDate step at a time. numberOfDays is compared only with 7, and updateGraph
              * is passed unchanged to graphUpdateAccordingToPager.
              */
             class EarningsWeekDataResolver(
                 val activity: EarningsActivity,
                 private val date: String,
                 private val numberOfDays: Int,
                 val updateGraph: Int
             ) : ResponseResolver<CommonResponse>(activity, false,true) {
                 override fun success(commonResponse: CommonResponse) {
                     activity.shimmerFrameLayout.visibility = View.GONE
                     // The reply is converted to Earnings and cast directly, so a reply that does
                     // not map to Earnings throws here instead of reaching failure.
                     val earnings = commonResponse.toResponseModel(Earnings::class.java) as Earnings
                     // The value is reset before the flag check, so a reply without
                     // week_hourly_earnings, or with the addon off, leaves zero for the
                     // empty-screen check below.
                     activity.week_hourly_earnings = 0.0
                     // A next page (offset past 0) brings the week's days again: they replace the days held, not double them.
                     if (activity.offset != 0) {
                         activity.hourlyEarningData.clear()
                         activity.agentMealList.clear()
                     }
                     if (activity.isAgentHourlyEarningAddonEnabled) {
                         earnings.week_hourly_earnings?.let {
                             activity.week_hourly_earnings = it.earnings
                         }
                         // Each report day is paired with a date counted from the start date, so
                         // day i gets start date plus i days.
                         var nextDate = date
                         for (i in 0 until earnings.week_report.size) {
                            activity.hourlyEarningData.add(
                                HourlyEarningData(
                                    nextDate,earnings.week_report[i].hourly_earnings_data.onDutyTime, earnings.week_report[i]
                                        .hourly_earnings_data.earnings
                                ))
                             nextDate = DateUtils.getInstance().getNextDate(nextDate)
                             // range holds the largest value seen across hourly earnings, meal
                             // amounts and bar totals. It starts from whatever the activity
                             // already held and is never reset in this class.
                             if (activity.range < activity.hourlyEarningData[i].earning)
                                 activity.range = activity.hourlyEarningData[i].earning
                         }
                     }
                     if (activity.isMealEarningsEnable) {
                         earnings.week_agent_meals?.let {
                             // Unlike the hourly total, this value is not reset first, so a null
                             // week_agent_meals keeps the previous amount.
                             activity.totalAgentMealEarning = it.amount
                         }
                         var nextDate = date
                         for (i in 0 until earnings.week_report.size) {
                             activity.agentMealList.add(
                                 AgentMealData(
                                     nextDate,earnings.week_report[i].agent_meals_data.mealsEaten, earnings.week_report[i]
                                         .agent_meals_data.amount
                                 ))
                             nextDate = DateUtils.getInstance().getNextDate(nextDate)
                             if (activity.range < activity.agentMealList[i].amount)
                                 activity.range = activity.agentMealList[i].amount
                         }
                     }
                     // week_tasks is a list of task lists. Each inner list is flattened into
                     // weekTaskList, and its tasks are marked so the line linking them can be
                     // drawn.
                     for (weekTaskArrayList in earnings.week_tasks) {
                         for (i in weekTaskArrayList.indices) {
                             if(weekTaskArrayList.size == 1){
                                 weekTaskArrayList[i].linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
                             }else {
                                 // Only the ends are set. In a list of three, index 0 becomes
                                 // FIRST_TASK, index 2 becomes LAST_TASK, and index 1 keeps
                                 // whatever status it already had.
                                 when (i) {
                                     0, weekTaskArrayList.size - 1 -> {
                                         if (i == 0)
                                             weekTaskArrayList[i].linkedLineStatus =
                                                 Constants.TASK_LINKING_STATUS.FIRST_TASK.status
                                         else if (i == weekTaskArrayList.size - 1)
                                             weekTaskArrayList[i].linkedLineStatus =
                                                 Constants.TASK_LINKING_STATUS.LAST_TASK.status
                                     }
                                 }
                             }
                             // weekTaskList is never cleared in this class, so each reply adds to
                             // the tasks already held.
                             activity.weekTaskList.add(weekTaskArrayList[i])
                         }
                     }
                     // Labels, bars and range scaling run only for a seven-day request. Shorter
                     // requests update the lists and totals only.
                     if (numberOfDays == 7) {
                         // getPostSixDate gives the last day of the seven, so a week that crosses
                         // a month boundary is detected by comparing the months of its two ends.
                         if (DateUtils.getInstance().getMonthByDate(date) == DateUtils.getInstance().getMonthByDate(
                                 DateUtils.getInstance().getPostSixDate(date)
                             )
                         )
                             activity.tvCurrentMonth.text = DateUtils.getInstance().getMonthByDate(date)
                         else {
                             // trimIndent strips the shared indent and the blank first and last
                             // lines, leaving two lines: the start month followed by a slash, then
                             // the end month.
                             activity.tvCurrentMonth.text = """
                            ${DateUtils.getInstance().getMonthByDate(date)}/
                            ${DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSixDate(date))}
                            """.trimIndent()
                         }
         
         
                         // week_report needs at least seven entries, because the week label below
                         // reads items 0 and 6.
                         activity.weekReportList = earnings.week_report
                         for (i in 0 until activity.weekReportList.size) {
         
                             // Each label is the day on one line and the date on the next, and the
                             // highlight loop below depends on this layout.
                             val bold = SpannableStringBuilder(
                                 """
                                 ${activity.weekReportList[i].day}
                                 ${activity.weekReportList[i].date}
                                 """.trimIndent()
                             )
         
                             // Only the first character of the label, the start of the day text,
                             // is bold.
                             bold.setSpan(
                                 StyleSpan(Typeface.BOLD), 0, 1,
                                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                             )
         
         
                             // barDateList must already hold a view for every report day, because
                             // the !! and the index fail otherwise.
                             activity.barDateList!![i]!!.text = bold
         
                             activity.barValueList!!.add(activity.weekReportList[i].total)
         
                             if (activity.range < activity.barValueList!![i])
                                 activity.range = activity.barValueList!![i]
                         }
         
                         // The range is rounded, raised to the next multiple of 100, then split
                         // into four steps. For example, 237.4 becomes 237, then 300, then 75. A
                         // range of 0 stays 0 because 0 % 100 is already 0.
                         activity.range =
                             java.lang.Math.round(activity.range).toDouble()
                         while (activity.range % 100 != 0.0)
                             activity.range += 1.0 // rounding off the number to next hundred //
                         activity.range /= 4
                         activity.setRange(activity.range)
         
                         // setting and calculating current week //
                         activity.tvCurrentWeek.text =
                             activity.weekReportList[0].date + "-" + activity.weekReportList[6].date + " " + DateUtils.getInstance()
                                 .getMonthByDate(DateUtils.getInstance().getPostSixDate(date)) + " " + DateUtils.getInstance()
                                 .getYearByDate(DateUtils.getInstance().getPostSixDate(date))
         
                         // Meal earnings are not part of this test, so a week with only meal
                         // earnings still shows the no-task screen.
                         if (activity.weekTaskList.isEmpty() && (!activity.isAgentHourlyEarningAddonEnabled || activity.week_hourly_earnings == 0.0)) {
                             activity.showNoTaskScreen() // week screen no task found //
                             activity.layoutEarnings.visibility = View.GONE
                         } else {
                             activity.frameNoTask.visibility = View.GONE
                             activity.layoutEarnings.visibility = View.VISIBLE
                         }
         
         
                         // This is today's day of the month, matched against each bar label's date
                         // part below.
                         val currentDayOfMont = DateUtils.getInstance().getCurrentDay()
                         val currentDate =
                             DateUtils.getInstance().getMonthForInt(DateUtils.getInstance().getCurrentMonth())
                         for (i in activity.barDateList!!.indices) {
                             // This local date shadows the constructor's date, which is why the
                             // year checks use this.date.
                             val date = activity.barDateList!![i]!!.text.toString()
         
                             // Dropping two characters removes the day and the newline when the
                             // day text is a single character, leaving only the date number.
                             val dateAfterSubstring = date.substring(2)
                             // Highlighting applies only when the week's first or last day falls
                             // in today's year. None of the tested conditions depend on i, so a
                             // failed test breaks out on the first label and every color stays as
                             // it was.
                             if (DateUtils.getInstance()
                                     .getYearByDate(this.date) == DateUtils.getInstance()
                                     .getYearByDate(DateUtils.getInstance().getTodaysDate()) || DateUtils.getInstance()
                                     .getYearByDate(DateUtils.getInstance().getPostSixDate(this.date)) == DateUtils.getInstance()
                                     .getYearByDate(DateUtils.getInstance().getTodaysDate())
                             ) {
                                 if (currentDate.contains(DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getTodaysDate()))) {
                                     // The bar whose date number equals today's day gets the full
                                     // text color, and every other bar gets the 50 variant.
                                     if (dateAfterSubstring == currentDayOfMont.toString()) {
                                         activity.barDateList!![i]!!.setTextColor(
                                             ContextCompat.getColor(
                                                 activity,
                                                 R.color.text_color
                                             )
                                         )
                                     } else {
                                         activity.barDateList!![i]!!.setTextColor(
                                             ContextCompat.getColor(
                                                 activity,
                                                 R.color.text_color_50
                                             )
                                         )
                                     }
                                 } else
                                     break
                             } else
                                 break
                         }
                         // The loop's local date is out of scope here, so the constructor's start
                         // date is stored.
                         activity.currentMondayDate = date
         
                     }
                     activity.loading = false
                     // week_total is stored whatever the request length, before the graph is
                     // updated for the page given by updateGraph.
                     activity.taskWeekEarning = earnings.week_total
                     activity.graphUpdateAccordingToPager(updateGraph)
                     // The offset is replaced with the reply's own offset, so the next reply
                     // clears the hourly and meal days first whenever this offset is non-zero.
                     activity.offset = earnings.offset
                     // The adapter receives the activity's own lists, so it sees every entry added
                     // above.
                     activity.adapter!!.notifyDataSetChanged(
                         activity.weekTaskList,
                         activity.hourlyEarningData,
                         activity.agentMealList
                     )
                     // Clearing this flag lets the window take touches again, which it ignores
                     // while the flag is set.
                     activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
         
                 }
         
                 /**
                  * A failed request adds no data. It resets the loading state and refreshes the
                  * adapter with whatever lists are already held.
                  */
                 public override fun failure(error: APIError<*>) {
                     activity.loading = false
                     activity.shimmerFrameLayout.visibility = View.GONE
                     // The empty screen appears only when no tasks from earlier replies are held,
                     // so a failed later page keeps the earlier tasks visible.
                     if (activity.weekTaskList.isEmpty()) {
                         activity.showNoTaskScreen() // week screen no task found //
                         activity.layoutEarnings.visibility = View.GONE
                     }
                     activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                     activity.adapter!!.notifyDataSetChanged(
                         activity.weekTaskList,
                         activity.hourlyEarningData,
                         activity.agentMealList
                     )
         
                 }
             }
