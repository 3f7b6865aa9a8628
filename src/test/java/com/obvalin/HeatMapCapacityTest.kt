/*
 * Checks two menu screens against the seeded jobs: the heat map's points for a day and for a week,
 * with the date label each mode shows, and the capacity figures. Each test logs in, opens its
 * screen with MenuTest's open and the menu entry's string, and waits until the drawn data matches.
 */
package com.obvalin

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.obvalin.activities.CapacityActivity
import com.obvalin.activities.HeatMapActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeatMapCapacityTest : MenuTest() {
    /**
     * Gathers the points of every heat map overlay into one set, so order and overlay count don't
     * affect the comparison.
     */
    private fun points(map: GoogleMap) = map.tileOverlays.flatMap { (it.tileProvider as HeatmapTileProvider).data }.toSet()

    @Test
    fun theHeatMapShowsTheAgentsJobLocationsOfTodayAndOfTheWeek() {
        open(logIn(), R.string.heatmap)
        waitFor("the heat map") { top() is HeatMapActivity }
        val heat = top() as HeatMapActivity
        var map: GoogleMap? = null
        (heat.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        val today = setOf(LatLng(51.5101, -0.1340), LatLng(51.5155, -0.1412))
        waitFor("today's jobs") { map != null && points(map!!) == today }
        val day = DateTimeFormatter.ofPattern("dd MMM yyyy")
        assertEquals(LocalDate.now().format(day), heat.findViewById<TextView>(R.id.tvCurrentWeek).text.toString())

        heat.findViewById<View>(R.id.btnCurrentFilter).performClick()
        heat.findViewById<View>(R.id.tvWeekly).performClick()
        // The week adds a third job, and the count below holds it to a single overlay.
        waitFor("the week's jobs") { points(map!!) == today + LatLng(51.5072, -0.1276) }
        assertEquals(1, map!!.tileOverlays.size)
        // The weekly label is the day of month six days back, a dash, then today in the daily
        // format: seven days ending today.
        assertEquals(LocalDate.now().minusDays(6).format(DateTimeFormatter.ofPattern("dd")) + "-" + LocalDate.now().format(day),
            heat.findViewById<TextView>(R.id.tvCurrentWeek).text.toString())

        heat.findViewById<View>(R.id.btnCurrentFilter).performClick()
        heat.findViewById<View>(R.id.tvDayWise).performClick()
        waitFor("today again") { points(map!!) == today }
        heat.findViewById<View>(R.id.ivPreWeek).performClick()
        // The back arrow steps one day in daily mode; yesterday has no jobs, so no overlay is left
        // at all.
        waitFor("yesterday, with no jobs") { map!!.tileOverlays.isEmpty() }
        assertEquals(LocalDate.now().minusDays(1).format(day), heat.findViewById<TextView>(R.id.tvCurrentWeek).text.toString())
    }

    @Test
    fun capacityShowsTheTotalAndWhatTodaysOpenTasksLeave() {
        open(logIn(), R.string.lbl_capacity)
        waitFor("the capacity") { (top() as? CapacityActivity)?.findViewById<TextView>(R.id.tvTotalCapacityText)?.text?.toString() == "20" }
        // Available is the total less today's open tasks: 20 − 2 = 18 with the two tasks seeded
        // for today.
        assertEquals("18", top().findViewById<TextView>(R.id.tvAvailableCapacityText).text.toString())
    }
}
