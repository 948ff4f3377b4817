// The start: plays the phone around MainActivity under Robolectric, the host. Not a test; the README's
// start command runs it (mvn -q test -Dtest=LaunchApp), with the phone's state and the user's taps as -D options.
package com.solreno.pro.stubs

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solreno.pro.MainActivity
import com.solreno.pro.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** The phone: its battery, disk and storage provider, the folder picker's answer, and a finger. */
object Phone {
    fun start(battery: Int, charging: Boolean): MainActivity {
        val batteryManager = RuntimeEnvironment.getApplication().getSystemService(BatteryManager::class.java)
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery)
        shadowOf(batteryManager).setIsCharging(charging)
        val disk = Environment.getExternalStorageDirectory()
        ShadowStatFs.registerStats(disk, (disk.totalSpace / 4096).toInt(), (disk.freeSpace / 4096).toInt(),
            (disk.usableSpace / 4096).toInt())
        FolderProvider.register()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Taps the bottom-nav item, the dialog button or the shown view whose text is [label] ("Delete#2": the second). */
    fun tap(activity: MainActivity, label: String, folder: File? = null) {
        val text = label.substringBefore('#')
        val nav = activity.requireViewById<BottomNavigationView>(R.id.bottomNav)
        val item = (0 until nav.menu.size()).map { nav.menu.getItem(it) }.firstOrNull { it.title == text }
        if (item != null) nav.selectedItemId = item.itemId
        else {
            val views = shown(roots(activity).last()).filter { (it as? TextView)?.text?.toString() == text }
            // performClick runs the listener even on a disabled view, unlike a real finger, so
            // tapping a greyed-out button still acts.
            views.getOrNull(label.substringAfter('#', "1").toInt() - 1)?.performClick()
                ?: throw IllegalArgumentException("Nothing shown says \"$label\"")
        }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Every activity started for a result is answered OK with the tree URI of folder, whatever
        // it asked for, while a real picker lets the user choose or cancel.
        if (picker != null && folder != null) {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderProvider.treeUri(folder)))
        }
        settle(activity)
    }

    /** Lets the app's background jobs end and their results reach the screen, waiting 10 s at most. */
    private fun settle(activity: MainActivity) {
        val progress = activity.requireViewById<View>(R.id.progressIndicator)
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (progress.visibility != View.VISIBLE) return
            Thread.sleep(5)
        }
    }

    /** The texts shown, with buttons in brackets and check boxes ticked or not. */
    fun screen(activity: MainActivity): List<String> = roots(activity).flatMap(::shown).mapNotNull {
        when {
            it is CheckBox -> (if (it.isChecked) "[x] " else "[ ] ") + it.text
            it is TextView && it.isClickable -> "[${it.text}]"
            it is TextView && it.text.isNotEmpty() -> it.text.toString()
            else -> null
        }
    }

    /** The activity's window, and the dialog's over it if one shows. */
    private fun roots(activity: MainActivity) =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun shown(view: View): List<View> = when {
        view.visibility != View.VISIBLE || view is BottomNavigationView -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> listOf(view)
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val activity = Phone.start(System.getProperty("battery", "100").toInt(), System.getProperty("charging") == "true")
        val folder = System.getProperty("folder")?.let { File(it) }
        for (label in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
            println("> $label")
            Phone.tap(activity, label.trim(), folder)
        }
        Phone.screen(activity).forEach(::println)
    }
}
