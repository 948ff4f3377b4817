/*
 * Base for the screen tests: each test gets a fresh temporary folder and lazily starts
 * MainActivity through Phone at 50% battery, not charging. Labels are tapped in order, and any
 * folder pick is answered with that folder.
 */
package com.solreno.pro

import android.widget.TextView
import com.solreno.pro.stubs.Phone
import java.io.File
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity as the phone starts it, with a folder on disk to pick. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val tmp = TemporaryFolder()
    val activity: MainActivity by lazy { Phone.start(50, false) }

    fun tap(vararg labels: String) = labels.forEach { Phone.tap(activity, it, tmp.root) }

    /** What the shown panel lists below its button [label]. */
    fun screenAfter(label: String) = Phone.screen(activity).run { drop(indexOf(label) + 1) }

    fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    /**
     * Makes the missing parent folders first, so nested paths such as a/b/s3 can be written.
     */
    fun file(path: String, bytes: ByteArray) = File(tmp.root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
}
