/*
 * Lets the user reach PanoActivity only after accepting the licence: onCreate checks a private
 * preference and either forwards at once or shows EulaChecker, whose accept and decline callbacks
 * return here.
 */
package eu.dranovo.panotool

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity(), EulaChecker.OnEulaCheckedListener {

    companion object {
        private const val MAIN_PREFS = "main_prefs"
        private const val EULA_ACCEPTED_KEY = "bugjaeger_accepted"
        private const val EULA_VERSION_KEY = "bugjaeger_version"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initView()
        startMainIfEulaConfirmed()
    }

    private fun initView() {

    }

    // Opens the main screen if the EULA was accepted, otherwise shows the EULA dialog
    private fun startMainIfEulaConfirmed() {
        var eulaAccepted: String? = ""
        try {
            eulaAccepted = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE)
                .getString(EULA_ACCEPTED_KEY, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Acceptance is stored as the value EulaChecker.LICENSE_FILE_NAME rather than a boolean; a
        // missing key or a failed read leaves "", so the dialog is shown.
        if (eulaAccepted == EulaChecker.LICENSE_FILE_NAME) {
            val intent = Intent(applicationContext, PanoActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            val eula = EulaChecker.create()
            // Keeps the dialog fragment from being shown a second time while it is already
            // attached.
            if (!eula.isAdded && !eula.isVisible) {
                eula.show(supportFragmentManager)
            }
        }
    }

    override fun onAccept() {
        // commit writes synchronously, so the marker is saved before this activity finishes.
        getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(EULA_ACCEPTED_KEY, EulaChecker.LICENSE_FILE_NAME)
            .commit()
        val intent = Intent(applicationContext, PanoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onDecline() {
        // Nothing is saved, so the dialog appears again on the next launch.
        finish()
    }
}
