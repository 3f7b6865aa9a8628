/*
 * Plays the money screens opened from Home's menu against the seeded backend. These are the
 * earnings by week, day and tab with paging and a task breakdown, the wallet's balances, calendar
 * and filters, plan and tag-based incentives by week, and payout history and accounts. A screen
 * started for a result is built by hand in openForResult from the app's next started intent, with
 * its caller set. Its result goes back through backWithResult or resultTo. Pager pages are found
 * through the fragment manager once they exist, and list rows are read by scrolling each into
 * view. held() asks the backend directly, so a save can be checked apart from what the screen
 * shows.
 */
package com.obvalin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.activities.AgentTagBasedIncentivesActivity
import com.obvalin.activities.AgentWalletActivity
import com.obvalin.activities.EarningDetailsActivity
import com.obvalin.activities.EarningsActivity
import com.obvalin.activities.PayTmDetailsActivity
import com.obvalin.activities.PayoutActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.fragment.PayTmHistoryFragment
import com.obvalin.fragment.PayTmMethodsFragment
import com.obvalin.fragment.earning.HourlyEarningFragment
import com.obvalin.fragment.earning.MealEarningFragment
import com.obvalin.fragment.earning.TaskEarningFragment
import com.obvalin.fragment.incentive.IncentiveFragment
import com.obvalin.fragment.incentive.IncentiveHistoryFragment
import com.obvalin.fragment.tagbasedincentives.HistoryTagIncentivesFragment
import com.obvalin.fragment.tagbasedincentives.TodayTagIncentivesFragment
import com.obvalin.model.PayoutDetails
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** The money jobs: earnings, wallet, incentives, tag-based incentives and payouts, each opened from Home's menu. */
@RunWith(RobolectricTestRunner::class)
class MoneyTest : DeviceTest() {
    /** Opens Home's menu entry [label] and waits for its screen. */
    private inline fun <reified A> fromMenu(home: HomeActivity, label: String): A {
        menu(home, label)
        // Reified A lets the wait check the top screen's type and makes the cast that follows
        // match it.
        waitFor(label) { top() is A }
        return top() as A
    }

    /** Starts the activity [caller] started for a result, as the system does: it knows its caller. */
    private fun openForResult(caller: Activity) {
        // Takes the intent the app last started through the shadow application; the !! on its
        // component fails when no activity was started.
        val intent = shadowOf(app).nextStartedActivity
        // The current top is paused before the new screen is set up, as when one screen covers
        // another.
        stack.last().pause()
        // The calling activity is set before setup, so the child knows its caller from its first
        // lifecycle callbacks onward; the built controller joins the stack.
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .also { shadowOf(it.get()).setCallingActivity(caller.componentName) }.setup()
    }

    /** Presses back on the top screen and hands its result to the screen below, as the system does. */
    private fun backWithResult() = top().let { child -> child.onBackPressed(); resultTo(stack[stack.size - 2].get(), child) }

    /**
     * Hands the child's result to the caller, then lets follow() catch the stack up with the
     * finished child.
     */
    private fun resultTo(caller: Activity, child: Activity) {
        handBack(child, caller)
        follow()
    }

    /**
     * Unlike JobsTest's tap, this one ignores performClick's result and idles a second after the
     * click as well, so posted work and the backend's reply can run before the test reads the
     * screen.
     */
    private fun tap(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // an agent's taps are a moment apart
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private inline fun <reified F : Fragment> fragment(a: Activity): F {
        waitFor("the page ${F::class.simpleName}") { (a as FragmentActivity).supportFragmentManager.fragments.any { it is F } } // made once the pager is laid out
        // single() fails if two pages of the same fragment type exist.
        return (a as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<F>().single()
    }

    /**
     * Gives null when no snackbar text view is in the window's views.
     */
    private fun snackbar(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.id == R.id.snackbar_text }?.text?.toString()

    /** The payout method the backend holds for the logged-in agent, read through the app's own call. */
    private fun held(): PayoutDetails? = RestClient.getApiInterface(app).getPaytmDetails(CommonParams.Builder().add("access_token", Dependencies.getAccessToken(app)).build().map)
        .execute().body()!!.takeIf { it.status == 200 }?.toResponseModel(PayoutDetails::class.java)

    /** Each row's texts, scrolled to one by one as the agent would. */
    private fun rows(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        // A short idle lets the layout manager lay out the scrolled-to row. findViewByPosition
        // returns null for a row that is not laid out, and the !! then fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        texts(list.layoutManager!!.findViewByPosition(i)!!)
    }

    /**
     * Each offset is counted back from today and formatted as "dd MMM" in English, joined by " -
     * "; week(13, 7) spans from thirteen to seven days ago, older date first.
     */
    private fun week(from: Long, to: Long) = listOf(from, to).joinToString(" - ") { LocalDate.now().minusDays(it).format(java.time.format.DateTimeFormatter.ofPattern("dd MMM", java.util.Locale.ENGLISH)) }

    private fun shown(v: View) = v.visibility == View.VISIBLE

    @Test
    fun earningsShowTheWeeksBarsByDayThePreviousAndNextWeekTheTabsAndATasksBreakdown() {
        val earnings = fromMenu<EarningsActivity>(logIn("money@example.com", "money123"), app.getString(R.string.earnings))
        // Monday is 0 and Sunday 6, matching the bar ids tvBarValue0 to tvBarValue6.
        val today = LocalDate.now().dayOfWeek.value - 1
        // The bar views are found by ids built from their index, and a hidden bar counts as an
        // empty text.
        val bars = { (0..6).map { earnings.findViewById<TextView>(app.resources.getIdentifier("tvBarValue$it", "id", app.packageName)) }.map { if (shown(it)) it.text.toString() else "" } }
        // only(v) is seven texts with v at today's index: on a Wednesday, only("16.5") is "", "",
        // "", "16.5"... no, index 2 holds "16.5" and the other six are "".
        val only = { value: String -> List(7) { if (it == today) value else "" } }
        val total = earnings.findViewById<TextView>(R.id.tvTotalEarnings)
        waitFor("this week's bars") { shown(earnings.layoutEarnings) && bars() == only("16.5") }
        // A bar shows one decimal while the total shows two, so 16.5 reads 16.50.
        assertEquals("16.50", total.text.toString())
        val tasks = fragment<TaskEarningFragment>(earnings).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the week's task") { tasks.adapter!!.itemCount == 1 }

        // Goes back a week and then forward again. One more step forward, past this week, gives
        // the empty state with the earnings layout hidden, and stepping back restores it.
        earnings.findViewById<View>(R.id.tvPreWeek).performClick()
        waitFor("last week's bar") { shown(earnings.layoutEarnings) && bars() == only("7.0") }
        earnings.findViewById<View>(R.id.tvNextWeek).performClick()
        waitFor("this week again") { shown(earnings.layoutEarnings) && bars() == only("16.5") }
        earnings.findViewById<View>(R.id.tvNextWeek).performClick()
        waitFor("next week's empty state") { shown(earnings.frameNoTask) && !shown(earnings.layoutEarnings) }
        earnings.findViewById<View>(R.id.tvPreWeek).performClick()
        // childCount also checks that the row is laid out, not only counted by the adapter.
        waitFor("this week's task") { shown(earnings.layoutEarnings) && tasks.adapter!!.itemCount == 1 && tasks.childCount == 1 }
        assertTrue("07:20 - Delivery  Successful" in texts(tasks)) // the type by name, the time as HH:mm

        val tabs = earnings.findViewById<TabLayout>(R.id.tabLayout)
        // The tabs are tasks, hourly and meals, in that order, read from their labels.
        assertEquals(listOf(R.string.task_earning, R.string.hourly_earning, R.string.meals).map { app.getString(it) }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        val hourly = fragment<HourlyEarningFragment>(earnings).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the hourly bars") { bars() == only("30.0") && total.text.toString() == "30.00" }
        // Today's hourly row, without its first text, holds the duration and the amount; the meal
        // row that follows reads the same way.
        assertEquals(listOf("2h 30m", "30.0"), rows(hourly)[today].drop(1))
        tabs.getTabAt(2)!!.select()
        val meals = fragment<MealEarningFragment>(earnings).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the meal bars") { bars() == only("6.0") && total.text.toString() == "6.00" }
        assertEquals(listOf("Number of Meals: 2", "Amount: 6.0"), rows(meals)[today].drop(1))

        tabs.getTabAt(0)!!.select()
        waitFor("the task bars") { bars() == only("16.5") }
        // Tapping a task starts the breakdown screen for a result, so openForResult builds it with
        // earnings as its caller.
        tasks.getChildAt(0).findViewById<View>(R.id.rlTask).performClick()
        openForResult(earnings)
        waitFor("the breakdown") { top() is EarningDetailsActivity && "Base fare" in texts(top().findViewById(R.id.recyclerview)) }
        assertTrue(texts(top().window.decorView).containsAll(listOf("6401", "Distance")))
    }

    @Test
    fun walletShowsTheBalancesAndAChosenDaysTransactionsAndFiltersNarrowThem() {
        val wallet = fromMenu<AgentWalletActivity>(logIn("money@example.com", "money123"), app.getString(R.string.agent_wallet))
        val list = wallet.findViewById<RecyclerView>(R.id.rvTransactionList)
        // Each row's description line, cut after ": " to leave the text alone. first throws if a
        // row has no such line.
        val described = { rows(list).map { r -> r.first { it.startsWith(app.getString(R.string.description)) }.substringAfter(": ") } }
        waitFor("today's transaction") { shown(list) && list.adapter!!.itemCount == 1 }
        assertEquals("41.50", wallet.findViewById<TextView>(R.id.tvWalletBalanceValue).text.toString())
        assertEquals("8.00", wallet.findViewById<TextView>(R.id.tvCreditBalanceValue).text.toString())

        val day = LocalDate.now().minusDays(1)
        tap(wallet.findViewById(R.id.llDate))
        // If yesterday falls in the previous month, the calendar is paged back before the day is
        // looked for.
        if (day.monthValue != LocalDate.now().monthValue) tap(wallet.findViewById(R.id.btnPrevious))
        val grid = wallet.findViewById<GridView>(R.id.gvCalendar)
        // The grid is ready once it holds 42 cells, six rows of seven.
        waitFor("the month") { grid.childCount == 42 }
        // The cell must be clickable and show exactly the day's number as its only text; a
        // non-clickable cell with the same number is skipped.
        tap((0 until grid.childCount).map { grid.getChildAt(it) }.first { it.isClickable && texts(it) == listOf("${day.dayOfMonth}") })
        tap(wallet.findViewById(R.id.btnViewTasks))
        waitFor("yesterday's transactions") { shown(list) && list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Referral credit", "Fuel advance", "Weekend bonus"), described())
        assertTrue(views(list).filter { it.id == R.id.tvDate }.all { (it as TextView).text.isNotEmpty() })

        // Opens the filter panel, taps each id in order, sets the search text and applies. Filters
        // left by the previous call stay set, which is why later calls clear a type first.
        fun filter(vararg taps: Int, search: String = "") {
            tap(wallet.findViewById(R.id.llFilterIcon))
            taps.forEach { tap(wallet.findViewById(it)) }
            wallet.etSearch.setText(search)
            tap(wallet.findViewById(R.id.btnApplyFilter))
        }
        // Wallet type set to credit leaves only the credit transaction.
        filter(R.id.llWalletBar, R.id.rl_filter_wallet_credit)
        waitFor("the credits wallet") { shown(list) && described() == listOf("Referral credit") }
        // Clears the wallet type set before, then narrows the transaction type to debit.
        filter(R.id.rl_clear_wallet_type, R.id.llTransactionBar, R.id.rl_filter_transaction_debit)
        waitFor("the debits") { shown(list) && described() == listOf("Fuel advance") }
        // Clears the transaction type and searches by reference; the lower-case "rf-301" still
        // finds the row, so the match ignores case.
        filter(R.id.rl_clear_transaction_type, search = "rf-301")
        waitFor("the reference") { shown(list) && described() == listOf("Weekend bonus") }
        // A reference with no match gives the empty state with the no-result text.
        filter(search = "RF-999")
        waitFor("the empty state") { shown(wallet.llNoDataFound) }
        assertEquals(app.getString(R.string.no_result_found), wallet.findViewById<TextView>(R.id.tvAllClear).text.toString())
    }

    @Test
    fun viewTransactionsWithNoDayPickedReloadsTheShownDay() {
        val wallet = fromMenu<AgentWalletActivity>(logIn("money@example.com", "money123"), app.getString(R.string.agent_wallet))
        val list = wallet.findViewById<RecyclerView>(R.id.rvTransactionList)
        waitFor("today's transaction") { shown(list) && list.adapter!!.itemCount == 1 }
        tap(wallet.findViewById(R.id.llDate))
        // View Tasks with no day picked reloads the day already shown, and the date label still
        // reads today in "MMMM dd" form.
        tap(wallet.findViewById(R.id.btnViewTasks))
        waitFor("today's transaction again") { shown(list) && list.adapter!!.itemCount == 1 }
        assertEquals(LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MMMM dd", java.util.Locale.ENGLISH)),
            wallet.findViewById<View>(R.id.llDate).let { texts(it).single() })
    }

    @Test
    fun incentivesShowThePlansProgressAndTheHistoryWeekByWeek() {
        val incentives = fromMenu<AgentIncentivesActivity>(logIn("money@example.com", "money123"), app.getString(R.string.lbl_incentives))
        val plan = fragment<IncentiveFragment>(incentives).requireView()
        // The plan's total reads "$5.0" once it has loaded.
        waitFor("the plan") { incentives.tvTotalIncentives!!.text.toString() == "$5.0" }
        // The completed-tasks text starts with a space, " 1", as the screen sets it.
        assertEquals(listOf("2", "$15", " 1"), listOf(R.id.nextTasks, R.id.nextIncentive, R.id.totalCompletedTasks).map { plan.findViewById<TextView>(it).text.toString() })

        val history = fragment<IncentiveHistoryFragment>(incentives).requireView()
        val days = history.findViewById<RecyclerView>(R.id.rvWeekReport)
        // A worked day is a row whose third text ends in " 1"; its first text, the day of month as
        // two digits, is kept.
        val worked = { rows(days).filter { it[2].endsWith(" 1") }.map { it[0] } }
        waitFor("this week's days") { days.adapter!!.itemCount == 7 }
        assertEquals(listOf("%02d".format(LocalDate.now().dayOfMonth)), worked())
        assertEquals("$5", history.findViewById<TextView>(R.id.tvTotalIncentives).text.toString())
        tap(history.findViewById(R.id.tvPreWeek))
        // Seven days back lands on the same weekday of the week before, e.g. a 15th becomes the
        // 08th.
        waitFor("the week before") { worked() == listOf("%02d".format(LocalDate.now().minusDays(7).dayOfMonth)) }
        tap(history.findViewById(R.id.tvPreWeek))
        // Two weeks back still lists seven days, but none of them is worked and the total falls to
        // "$0".
        waitFor("an empty week") { days.adapter!!.itemCount == 7 && worked().isEmpty() }
        assertEquals("$0", history.findViewById<TextView>(R.id.tvTotalIncentives).text.toString())
    }

    @Test
    fun tagIncentivesShowTodaysAndTheHistoryOfADateRange() {
        val tags = fromMenu<AgentTagBasedIncentivesActivity>(logIn("money@example.com", "money123"), app.getString(R.string.home_tag_incentives))
        val today = fragment<TodayTagIncentivesFragment>(tags).requireView().findViewById<TextView>(R.id.tvtodayIncentives)
        waitFor("today's incentive") { today.text.toString() == app.getString(R.string.today_s_incentive) + " 3" }
        val history = fragment<HistoryTagIncentivesFragment>(tags).requireView()
        val list = history.findViewById<RecyclerView>(R.id.rvWeekReport)
        // Today's history holds one plan row with its name and amount, and the total matches the
        // amount.
        assertEquals(listOf(listOf("Plan Name: Night drops", "3")), rows(list))
        assertEquals("3", history.findViewById<TextView>(R.id.tvTotalIncentives).text.toString())
        tap(history.findViewById(R.id.tvPreWeek))
        // Once the label reads from thirteen to seven days ago, the week before is shown with one
        // row.
        waitFor("the week before") { history.findViewById<TextView>(R.id.tvCurrentWeek).text.toString() == week(13, 7) && rows(list).size == 1 }
        tap(history.findViewById(R.id.tvPreWeek))
        // Two weeks back there are no rows, the no-history view shows and the total reads "0".
        waitFor("an empty week") { list.adapter!!.itemCount == 0 && shown(history.findViewById(R.id.tvNoHistoryFound)) }
        assertEquals("0", history.findViewById<TextView>(R.id.tvTotalIncentives).text.toString())
    }

    @Test
    fun payoutsListTheHistoryAndAnAccountIsDeletedAddedAfterARefusalAndListed() {
        val home = logIn()
        val payout = fromMenu<PayoutActivity>(home, app.getString(R.string.lbl_payout))
        val history = fragment<PayTmHistoryFragment>(payout).requireView().findViewById<RecyclerView>(R.id.rv_frag_PaytmHistory)
        // The history lists both payouts and a pending status, and every row has its time and type
        // filled.
        waitFor("the payout history") { texts(history).containsAll(listOf("#5001", "#5002", app.getString(R.string.payout_pending))) }
        assertTrue(views(history).filter { it.id == R.id.tvTimeAndType }.all { (it as TextView).text.isNotEmpty() })

        val methods = fragment<PayTmMethodsFragment>(payout)
        val bank = methods.requireView().findViewById<View>(R.id.vBankDetailsUnderLay)
        waitFor("the bank account") { shown(bank) && methods.tvBankInfo1.text.toString() == "00123456789" }
        // Deleting hides the bank account and clears it on the backend too, as held() returns
        // null.
        tap(methods.btnBankDelete)
        waitFor("no account") { !shown(bank) && held() == null }

        // Choosing UPI with no account held starts the details screen for a result.
        tap(methods.cbUpi)
        openForResult(payout)
        val details = top() as PayTmDetailsActivity
        details.findViewById<TextView>(R.id.metUpiPhoneNumber).text = "+15550100"
        tap(details.findViewById(R.id.btnSavePaymentDetails))
        // Only the phone is filled, so the save is refused with a snackbar and the backend still
        // holds nothing.
        assertEquals(app.getString(R.string.please_enter_required_fields), snackbar(details))
        assertEquals(null, held())
        details.findViewById<TextView>(R.id.metUpiVpa).text = "alex@upi"
        tap(details.findViewById(R.id.btnSavePaymentDetails))
        // A valid save finishes the details screen, and the backend then holds transfer mode 1
        // with the VPA and the phone.
        waitFor("the saved account") { details.isFinishing }
        assertEquals(listOf(1, "alex@upi", "+15550100"), held()!!.let { listOf(it.transferMode, it.beneficiaryVPA, it.beneficiaryPhoneNo) })
        // The result goes to payouts by hand, after which the UPI account shows in the methods
        // page.
        resultTo(payout, details)
        waitFor("the UPI account listed") { top() === payout && shown(methods.vUpiUnderLay) && methods.tvUpiInfo2.text.toString() == "alex@upi" }

        // Back from payouts reaches Home. The next payout start carries the held mode as the
        // transferMode extra, with -1 only if the extra is missing.
        backWithResult()
        waitFor("Home") { top() === home }
        menu(home, app.getString(R.string.lbl_payout))
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("transferMode", -1))
    }

    @Test
    fun aDaysBarNarrowsTheEarningsToThatDayAndTappedAgainGoesBackToTheWeek() {
        val earnings = fromMenu<EarningsActivity>(logIn("money@example.com", "money123"), app.getString(R.string.earnings))
        val tasks = fragment<TaskEarningFragment>(earnings).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the week's task") { tasks.adapter!!.itemCount == 1 }
        val today = LocalDate.now().dayOfWeek.value - 1
        // llBar0 to llBar6 are indexed like the bar values, Monday first.
        val bar = { day: Int -> earnings.findViewById<View>(app.resources.getIdentifier("llBar$day", "id", app.packageName)) }
        // Tapping today's bar narrows the list to today, which still has its one task.
        tap(bar(today))
        waitFor("today's task") { !earnings.loading && tasks.adapter!!.itemCount == 1 }
        // (today + 1) % 7 wraps Sunday, 6, to Monday, 0; that day has no task, so the list
        // empties.
        tap(bar((today + 1) % 7))
        waitFor("an empty day") { !earnings.loading && tasks.adapter!!.itemCount == 0 }
        // Tapping the same bar again drops the day and reloads the whole week.
        tap(bar((today + 1) % 7))
        waitFor("the week again") { !earnings.loading && tasks.adapter!!.itemCount == 1 && earnings.tvCurrentWeek.text.isNotEmpty() }
    }

    @Test
    fun theTasksTabChosenBeforeAnotherWeekLoadsShowsThatWeekOnceLoaded() {
        val earnings = fromMenu<EarningsActivity>(logIn("money@example.com", "money123"), app.getString(R.string.earnings))
        val tabs = earnings.findViewById<TabLayout>(R.id.tabLayout)
        waitFor("this week") { shown(earnings.layoutEarnings) && earnings.tvCurrentWeek.text.isNotEmpty() }
        // Hourly is chosen, last week is asked for, and tasks are chosen back before the reply
        // arrives. The tasks bars must still show last week's 7.0 once it lands.
        tabs.getTabAt(1)!!.select()
        earnings.findViewById<View>(R.id.tvPreWeek).performClick()
        tabs.getTabAt(0)!!.select() // before last week's answer
        waitFor("last week's bar") { shown(earnings.layoutEarnings) && (0..6).any { earnings.findViewById<TextView>(app.resources.getIdentifier("tvBarValue$it", "id", app.packageName)).text.toString() == "7.0" } }
    }

    @Test
    fun scrolledToTheEndTheEarningsListLoadsTheNextPageOfTheWeeksTasks() {
        // Twelve copies of held task 6401, given new job ids and relationship values, make 13
        // tasks in the week.
        val done = heldTask("6401")
        (1..12).forEach { i -> backend.tasks().add(done.deepCopy().apply { addProperty("job_id", "${6410 + i}"); addProperty("pickup_delivery_relationship", "R${6410 + i}") }) }
        val earnings = fromMenu<EarningsActivity>(logIn("money@example.com", "money123"), app.getString(R.string.earnings))
        val tasks = fragment<TaskEarningFragment>(earnings).requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // The first page holds 10 tasks.
        waitFor("the first page") { tasks.adapter!!.itemCount == 10 }
        // Scrolling far past the end asks for the next page, bringing 10 + 3 = 13.
        tasks.scrollBy(0, 100_000)
        waitFor("the next page") { tasks.adapter!!.itemCount == 13 }
        // Every row has a distinct id line, so no task repeats across pages.
        assertEquals(13, rows(tasks).map { r -> r.first { it.startsWith(app.getString(R.string.id) + " ") } }.distinct().size)
        // Hourly keeps one row per day, seven, whatever the number of tasks.
        assertEquals(7, fragment<HourlyEarningFragment>(earnings).requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount)
    }

    @Test
    fun payoutDetailsRefuseAMissingFieldOrABadEmailAndKeepTheHeldAccountUntilSaved() {
        val payout = fromMenu<PayoutActivity>(logIn(), app.getString(R.string.lbl_payout))
        val methods = fragment<PayTmMethodsFragment>(payout)
        waitFor("the bank account") { shown(methods.vBankDetailsUnderLay) }
        tap(methods.btnBankChange)
        openForResult(payout)
        var details = top() as PayTmDetailsActivity
        // The details screen opens filled from the held bank account.
        assertEquals("ACME0001", details.findViewById<TextView>(R.id.metBankDetailsIfsc).text.toString())
        details.findViewById<TextView>(R.id.metBankDetailsIfsc).text = ""
        tap(details.findViewById(R.id.btnSavePaymentDetails))
        // An emptied IFSC is refused with a snackbar.
        assertEquals(app.getString(R.string.please_enter_required_fields), snackbar(details))
        // Back without saving returns to payouts, and the backend keeps the same bank account.
        backWithResult()
        assertTrue(top() === payout && shown(methods.vBankDetailsUnderLay))
        assertEquals("ACME0001", held()!!.beneficiaryIFSC)

        tap(methods.cbPaytm)
        openForResult(payout)
        details = top() as PayTmDetailsActivity
        details.findViewById<TextView>(R.id.metPaytmEmail).text = "alex@"
        tap(details.findViewById(R.id.btnSavePaymentDetails))
        // An address with nothing after the at sign is refused with the invalid-email snackbar.
        assertEquals(app.getString(R.string.invalid_email), snackbar(details))
        // Until a save succeeds, the held account is still the bank one, with transfer mode 2.
        assertEquals(2, held()!!.transferMode)
        details.findViewById<TextView>(R.id.metPaytmEmail).text = "alex@example.com"
        tap(details.findViewById(R.id.btnSavePaymentDetails))
        waitFor("the saved account") { details.isFinishing }
        // The valid email is saved as transfer mode 3, and once the result is handed back it shows
        // in the Paytm part of the page.
        assertEquals(listOf(3, "alex@example.com"), held()!!.let { listOf(it.transferMode, it.beneficiaryEmail) })
        resultTo(payout, details)
        waitFor("the Paytm account listed") { shown(methods.vPaytmUnderLay) && methods.tvPaytmInfo1.text.toString() == "alex@example.com" }
    }
}
