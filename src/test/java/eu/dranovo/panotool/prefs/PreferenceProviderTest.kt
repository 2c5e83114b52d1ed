/*
 * Checks that PreferenceProvider gives working SharedPreferences for both the default file and a
 * named file. Each typed value written through one editor reads back, and a read of the wrong type
 * gives the default.
 */
package eu.dranovo.panotool.prefs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceProviderTest {

    @Test
    fun typedValuesRoundTripAndClearOnDefaultAndNamedFile() {
        val context = RuntimeEnvironment.getApplication()
        for (prefs in listOf(PreferenceProvider.getDefaultSharedPreferences(context),
                PreferenceProvider.getSharedPreferences(context, "named prefs"))) {
            // 1 shl 40 is 1099511627776, beyond the Int range, so a long stored as an int would
            // not read back.
            prefs.edit().putInt("i", 42).putString("s", "text").putBoolean("b", true)
                .putLong("l", 1L shl 40).putFloat("f", 0.5f).apply()

            assertEquals(42, prefs.getInt("i", -1))
            assertEquals("text", prefs.getString("s", ""))
            assertEquals(true, prefs.getBoolean("b", false))
            assertEquals(1L shl 40, prefs.getLong("l", -1))
            assertEquals(0.5f, prefs.getFloat("f", -1f))
            // a type other than the stored one reads as the default
            assertEquals(-1, prefs.getInt("s", -1))

            prefs.edit().clear()
            assertEquals(-1, prefs.getInt("i", -1))
            assertEquals("none", prefs.getString("s", "none"))
        }
        // the two files are apart: clearing the named one left nothing there, the default too
        assertEquals(-1, PreferenceProvider.getDefaultSharedPreferences(context).getInt("i", -1))
    }
}
