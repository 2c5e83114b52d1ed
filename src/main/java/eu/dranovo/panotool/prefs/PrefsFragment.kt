/*
 * Builds the settings screen from the preferences XML and copies each user change into the shared
 * preferences returned by PreferenceProvider. onCreatePreferences inflates the hierarchy first and
 * then calls initPrefs, which looks up preferences by key. That order is required, or the non-null
 * lookups throw. The premium flag from the launching intent decides whether the premium group is
 * enabled and whether its listeners are attached at all. Two switches decide whether their
 * dropdowns can be edited, both when the screen opens and on every toggle.
 */
package eu.dranovo.panotool.prefs

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.preference.DropDownPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import eu.dranovo.panotool.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrefsFragment : PreferenceFragmentCompat() {

    val TAG = this.javaClass.simpleName

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // A missing intent or a missing extra both give false, so premium options stay disabled by
        // default.
        val hasPremiumPrefs = requireActivity().intent?.getBooleanExtra(PrefsActivity.KEY_PURCHASED_PREMIUM, false) ?: false
        Log.d(TAG, "Can enable premium prefs: $hasPremiumPrefs")
        initPrefs(hasPremiumPrefs)
    }

    /**
     * Each listener writes the new value itself and returns true, which lets the preference widget
     * accept and show the change as well.
     */
    fun initPrefs(purchasedPremium: Boolean) {
        val pm = preferenceManager
        val prefEnableScanMode = getString(R.string.key_enable_scan_mode)
        pm.findPreference<Preference>(prefEnableScanMode)!!.setOnPreferenceChangeListener { _, any ->
            PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean(prefEnableScanMode, any as Boolean).apply()
            true
        }
        
        // When not purchased, the group stays visible but cannot be edited.
        pm.findPreference<Preference>(getString(R.string.key_premium_prefs_group))!!.isEnabled = purchasedPremium

        val prefEnableSaveFormat = getString(R.string.key_enable_image_save_format)
        val prefSaveFormat = getString(R.string.key_save_image_format)
        val prefSwitch = pm.findPreference<SwitchPreferenceCompat>(prefEnableSaveFormat)!!
        val formatDropDown = pm.findPreference<DropDownPreference>(prefSaveFormat)!!
        prefSwitch.setOnPreferenceChangeListener { _, any ->
            // toggle override save format
            Log.d(TAG, "changed image format to $any")
            PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                .putBoolean(prefEnableSaveFormat, any as Boolean).apply()
            formatDropDown.isEnabled = any
            true
        }
        // Matches the dropdown to the switch's current state when the screen opens, since the
        // listener only fires on later toggles.
        formatDropDown.isEnabled = prefSwitch.isChecked

        formatDropDown.setOnPreferenceChangeListener { _, any ->
            PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                .putString(prefSaveFormat, any.toString()).apply()
            true
        }

        // Without premium, none of the listeners below are attached, so changes to those keys are
        // not copied by this fragment.
        if (purchasedPremium) {
            val prefStitchQuality: String = getString(R.string.key_stitch_out_quality)
            pm.findPreference<SeekBarPreference>(prefStitchQuality)!!.setOnPreferenceChangeListener { _, any ->
                val intVal = any as Int
                // Clamps the written value to 1..100, so 0 becomes 1 and 150 becomes 100, while
                // values in range pass unchanged.
                val goodValue = if (intVal < 1) 1 else if (intVal > 100) 100 else intVal
                PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                    .putInt(prefStitchQuality, goodValue).apply()
                true
            }

            val prefEnableSampleSize = getString(R.string.key_enable_sample_size)
            val prefSampleSize = getString(R.string.key_sample_size)
            val sampleSizeSwitch = pm.findPreference<SwitchPreferenceCompat>(prefEnableSampleSize)!!
            val sampleSizeDropDown = pm.findPreference<DropDownPreference>(prefSampleSize)!!
            Log.d(TAG, "enabling premium settings")
            sampleSizeSwitch.setOnPreferenceChangeListener { _, any ->
                Log.d(TAG, "changed subsampling to $any")
                PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                    .putBoolean(prefEnableSampleSize, any as Boolean).apply()
                sampleSizeDropDown.isEnabled = any
                true
            }
            sampleSizeDropDown.isEnabled = sampleSizeSwitch.isChecked

            sampleSizeDropDown.setOnPreferenceChangeListener { _, any ->
                PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(prefSampleSize, any.toString()).apply()
                true
            }

            val featureAlgPref = getString(R.string.key_feature_alg)
            // The lookup here may return null, so if the key is absent from the XML this listener
            // is skipped instead of throwing.
            val featureAlgDropDown = pm.findPreference<Preference>(featureAlgPref)
            featureAlgDropDown?.setOnPreferenceChangeListener { _, any ->
                PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(featureAlgPref, any.toString()).apply()
                true
            }

            val prefSetPanoConfidence = getString(R.string.key_set_pano_confidence_thresh)
            pm.findPreference<SeekBarPreference>(prefSetPanoConfidence)!!.setOnPreferenceChangeListener { _, any ->
                lifecycleScope.launch(Dispatchers.IO) {
                    Log.d(TAG, "tst change conf: $any")
                    (any.toString().toIntOrNull())?.also {
                        PreferenceProvider.getDefaultSharedPreferences(requireContext()).edit()
                            .putInt(prefSetPanoConfidence, it).apply()
                    }
                }
                true
            }
        }
    }

}
