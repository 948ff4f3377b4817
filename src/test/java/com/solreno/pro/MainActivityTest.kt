/*
 * Checks MainActivity's frame: which panel each bottom tab shows and the dashboard lines that
 * Refresh reads again. It also checks setBusy, which counts nested jobs and keeps buttons disabled
 * and the progress indicator shown until every true is matched by a false.
 */
package com.solreno.pro

import android.os.BatteryManager
import android.os.Environment
import android.view.View
import com.solreno.pro.stubs.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

class MainActivityTest : AppTest() {
    private val panels = listOf(R.id.viewDashboard, R.id.viewDuplicates, R.id.viewLargeFiles, R.id.viewOrganizer)

    private fun shown(id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startShowsOnlyTheDashboard() {
        assertEquals(listOf(true, false, false, false), panels.map(::shown))
        assertFalse(shown(R.id.progressIndicator))
    }

    @Test
    fun eachTabShowsOnlyItsPanel() {
        // Going in reverse leaves Dashboard, the starting tab, for last, so every tap switches
        // away from another panel.
        for ((i, tab) in listOf("Dashboard", "Duplicates", "Large Files", "Organizer").withIndex().reversed()) {
            tap(tab)
            assertEquals(tab, panels.indices.map { it == i }, panels.map(::shown))
        }
    }

    @Test
    fun refreshReadsBatteryStorageAndCacheAgain() {
        val activity = Phone.start(57, true)
        assertEquals("Battery: 57% (charging)", Phone.screen(activity)[1])
        val battery = shadowOf(activity.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        battery.setIsCharging(false)
        // With 4096-byte blocks: total 1000 × 4096 = 4,096,000 B, or 3.9 MB. Free is 250 available
        // blocks, or 1000.0 KB, not the 300 free ones. Used is the 750 blocks left, about 2.9 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 300, 250)
        File(activity.cacheDir, "c").writeBytes(ByteArray(1536))
        Phone.tap(activity, "Refresh")
        assertEquals(listOf("Battery: 80%", "Storage: 2.9 MB used / 3.9 MB total (1000.0 KB free)",
            "This app's cache: 1.5 KB"), Phone.screen(activity).subList(1, 4))
    }

    @Test
    fun busyStateHoldsUntilTheLastJobEnds() {
        val scan = activity.requireViewById<View>(R.id.dupScanButton)
        activity.setBusy(true)
        activity.setBusy(true)
        activity.setBusy(false)
        assertEquals(false to true, scan.isEnabled to shown(R.id.progressIndicator))
        // Extra falses do not push the count below zero, since one true afterwards makes the
        // activity busy again.
        repeat(3) { activity.setBusy(false) }
        assertEquals(true to false, scan.isEnabled to shown(R.id.progressIndicator))
        activity.setBusy(true)
        assertEquals(false to true, scan.isEnabled to shown(R.id.progressIndicator))
    }
}
