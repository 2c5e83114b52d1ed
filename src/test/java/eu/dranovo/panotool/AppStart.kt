/*
 * Resolves the launcher activity's class by name from the launch intent and drives it through a
 * full start-up. It then lets queued main-thread work run, walks the latest dialog's view tree and
 * prints every text it holds.
 */
package eu.dranovo.panotool

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test: the README's start command. Starts the launcher activity of the manifest under
 * Robolectric, as a launcher would, and prints the text it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a NullPointerException when the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // setup runs create, start, post-create, resume and visible in order, as a real start
        // would.
        val activity = Robolectric.buildActivity(cls, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Runs work posted to the main looper during start-up, such as a dialog shown from a
        // posted task, before anything is printed.
        ShadowLooper.idleMainLooper()
        println("Started ${activity.javaClass.simpleName}")
        ShadowDialog.getLatestDialog()?.let { println(texts(it.window!!.decorView)) }
    }

    /**
     * Depth-first in child order, one line per TextView; other leaf views add nothing.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }
}
