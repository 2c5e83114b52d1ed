/*
 * Sends named events to Firebase Analytics unless the device's Android ID is one of the IDs in
 * testDevices. It also lets callers ask whether the current device is one of those devices.
 */
package eu.dranovo.panotool

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    val testDevices = arrayOf("e13cdd9cc56f5466", "d278433dd4d4a25b", "3a30b12f0f6a5361")

    @JvmOverloads
    fun logAnalyticsEvent(instance: FirebaseAnalytics, context: Context, name : String, bundle: Bundle? = null){
        // Any exception, including one from reading the ID, is printed and swallowed rather than
        // passed back to the caller.
        try {
            val androidID = context.getAndroidID()
            // Events from test devices are not logged
            if (!contains(androidID, testDevices)){
                instance.logEvent(name, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isTestDevice(context: Context) : Boolean{
        return contains(context.getAndroidID(), testDevices)
    }
}
