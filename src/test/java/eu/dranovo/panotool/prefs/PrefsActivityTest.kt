/*
 * Opens PrefsActivity with and without the premium extra. It checks that the fragment enables the
 * premium options only when premium is bought, that changes made there reach the values read
 * through PreferenceProvider, and that the save-format override decides the format of the file the
 * crop screen writes.
 */
package eu.dranovo.panotool.prefs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import eu.dranovo.panotool.R
import eu.dranovo.panotool.crop
import eu.dranovo.panotool.openCrop
import eu.dranovo.panotool.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val providerPrefs = PreferenceProvider.getDefaultSharedPreferences(context)

    private fun openSettings(purchased: Boolean?): PrefsFragment {
        val intent = Intent(context, PrefsActivity::class.java)
        // Null sends no extra at all, which is a case distinct from false.
        purchased?.let { intent.putExtra(PrefsActivity.KEY_PURCHASED_PREMIUM, it) }
        val activity = Robolectric.buildActivity(PrefsActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PrefsFragment
    }

    private fun <T : Preference> PrefsFragment.pref(key: Int): T = findPreference<T>(getString(key))!!

    @Test
    fun premiumGroupIsEnabledOnlyWhenPurchasedAndChangesReachTheProvider() {
        for (purchased in listOf(null, false)) {
            // Both a missing extra and false must leave the premium option disabled.
            assertFalse(openSettings(purchased).pref<Preference>(R.string.key_feature_alg).isEnabled)
        }
        val settings = openSettings(true)
        assertTrue(settings.pref<Preference>(R.string.key_feature_alg).isEnabled)

        settings.pref<SwitchPreferenceCompat>(R.string.key_enable_scan_mode).performClick()
        // callChangeListener only invokes the listener, so a value reaching the provider shows
        // that the fragment's listener writes it there.
        settings.pref<DropDownPreference>(R.string.key_feature_alg).callChangeListener("BRISK")
        settings.pref<SeekBarPreference>(R.string.key_stitch_out_quality).callChangeListener(0)
        settings.pref<SeekBarPreference>(R.string.key_set_pano_confidence_thresh).callChangeListener(40)

        // these are the values StitchingService reads
        assertTrue(providerPrefs.getBoolean(context.getString(R.string.key_enable_scan_mode), false))
        assertEquals("BRISK", providerPrefs.getString(context.getString(R.string.key_feature_alg), ""))
        // A chosen 0 is expected to be stored as 1.
        assertEquals(1, providerPrefs.getInt(context.getString(R.string.key_stitch_out_quality), 100))
        // Polled rather than read once, so a write that lands after the call returns still counts.
        waitFor { providerPrefs.getInt(context.getString(R.string.key_set_pano_confidence_thresh), 100).takeIf { it == 40 } }
    }

    /**
     * Crops a 60x30 picture and returns the one file written.
     */
    private fun crop() = crop(openCrop(Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888))).second

    @Test
    fun saveFormatOverrideDecidesTheCroppedFileFormat() {
        val settings = openSettings(null)
        val formats = settings.pref<DropDownPreference>(R.string.key_save_image_format)
        // The format list stays disabled until the override switch is on.
        assertFalse(formats.isEnabled)
        settings.pref<SwitchPreferenceCompat>(R.string.key_enable_image_save_format).performClick()
        assertTrue(formats.isEnabled)
        formats.callChangeListener("PNG")

        val png = crop()
        assertEquals("png", png.extension)
        // Decoding bounds only reads the header, which is enough for the MIME type, so this checks
        // that the content matches the extension.
        assertEquals("image/png", BitmapFactory.Options().also {
            it.inJustDecodeBounds = true
            BitmapFactory.decodeFile(png.path, it)
        }.outMimeType)

        settings.pref<SwitchPreferenceCompat>(R.string.key_enable_image_save_format).performClick()
        // With the override off again, the crop is saved as jpg.
        assertEquals("jpg", crop().extension)
    }
}
