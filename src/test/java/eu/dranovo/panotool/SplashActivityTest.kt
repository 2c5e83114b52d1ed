/*
 * Checks the licence gate at start. SplashActivity shows the EulaChecker dialog; agreeing opens
 * PanoActivity and stores the acceptance, so a later start skips the dialog. Disagreeing or going
 * back finishes the activity without storing anything. The dialog fragment is found by its class
 * name used as a tag, after the main looper has run the posted commit.
 */
package eu.dranovo.panotool

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun eulaDialog(activity: SplashActivity): Dialog {
        // The dialog fragment is added through posted work, so it exists only after the looper
        // idles.
        ShadowLooper.idleMainLooper()
        val eula = activity.supportFragmentManager.findFragmentByTag(EulaChecker::class.java.name) as DialogFragment
        return eula.requireDialog()
    }

    private fun nextActivity(activity: SplashActivity) =
        shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun agreeOpensPanoListAndIsRemembered() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = eulaDialog(activity)
        assertTrue(dialog.findViewById<TextView>(R.id.tv_eula).text.startsWith("END USER LICENSE AGREEMENT"))

        dialog.findViewById<Button>(R.id.but_agree).performClick()
        assertEquals(PanoActivity::class.java.name, nextActivity(activity))
        // The splash finishes once it has handed over to the list.
        assertTrue(activity.isFinishing)

        // a later start goes straight on, with no licence shown
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(PanoActivity::class.java.name, nextActivity(again))
        ShadowLooper.idleMainLooper()
        assertNull(again.supportFragmentManager.findFragmentByTag(EulaChecker::class.java.name))
    }

    @Test
    fun disagreeOrBackClosesWithoutStoring() {
        // The two ways to decline: the disagree button, and back on the dialog.
        for (decline in listOf<(Dialog) -> Unit>({ it.findViewById<Button>(R.id.but_disagree).performClick() },
            { it.onBackPressed() })) {
            val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            decline(eulaDialog(activity))
            ShadowLooper.idleMainLooper()
            assertTrue(activity.isFinishing)
            assertNull(nextActivity(activity))
            // An empty preferences file shows that the declined licence was not recorded.
            assertTrue(activity.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).all.isEmpty())
        }
    }
}
