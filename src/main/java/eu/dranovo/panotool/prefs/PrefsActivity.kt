/*
 * Settings screen: on creation it sets its layout and places a new PrefsFragment in the settings
 * container, replacing whatever that container held. It also holds a preference key constant.
 */
package eu.dranovo.panotool.prefs

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import eu.dranovo.panotool.R

class PrefsActivity : AppCompatActivity() {

    /* Keys */
    companion object {
        val KEY_PURCHASED_PREMIUM: String = "key.purchased.premium"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_prefs)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_container, PrefsFragment())
            .commit()
    }
}
