/*
 * Exposes SharedPreferences through a ContentProvider, so values are read and written through a
 * content URI instead of a preferences object. Readers use the nested Prefs class: each getter
 * builds a URI with getUri from the key, a type name and an optional encoded file name. query
 * answers with a one-column cursor that holds the value, or has no row when the key is absent.
 * Writers collect values in an Editor, whose apply hands them to insert, and clear maps to delete.
 * A null file name selects the default preferences.
 */
package eu.dranovo.panotool.prefs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import androidx.preference.PreferenceManager

class PreferenceProvider : ContentProvider() {
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        var prefsFile: String? = null
        // query expects the path segments key, type and an optional file. A URI with fewer than
        // two segments makes these index lookups throw.
        val keyName = uri.pathSegments[0]
        val valueType = uri.pathSegments[1]
        if (uri.pathSegments.size > 2) {
            prefsFile = Uri.decode(uri.pathSegments[2])
        }

        // The single column is named after the key. When the key is missing the cursor has zero
        // rows, and the Prefs getters then return their default.
        val cursor = MatrixCursor(arrayOf(keyName))

        val prefs = if (prefsFile != null) context!!.getSharedPreferences(prefsFile, Context.MODE_PRIVATE)
        else PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext)

        if (prefs.contains(keyName)) {
            val builder = cursor.newRow()

            // The match ignores case. Prefs sends Java simple names, so getInt sends "int" and
            // matches the Int branch, while getString sends "String".
            when (valueType.lowercase()) {
                "String".lowercase() -> builder.add(prefs.getString(keyName, null))
                Int::class.java.simpleName.lowercase() -> builder.add(prefs.getInt(keyName, 0))
                Long::class.java.simpleName.lowercase() -> builder.add(prefs.getLong(keyName, 0))
                Float::class.java.simpleName.lowercase() -> builder.add(prefs.getFloat(keyName, 0f))
                // Booleans are stored as 1 or 0, and Prefs.getBoolean reads them back with getInt
                // compared to 1.
                Boolean::class.java.simpleName.lowercase() -> builder.add(if (prefs.getBoolean(keyName, false)) 1 else 0)
                else -> {
                    // An unknown type still leaves the row created above, with an empty cell.
                    Log.e(TAG, "Not implemented for type: $valueType")
                }
            }
        }

        return cursor
    }

    override fun getType(uri: Uri): String? {
        return context?.packageName + ".PreferenceProvider"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Here the file name is the first segment, not the third as in query. getUri builds that
        // shape when key and type are blank, which is how Editor calls it.
        val editor = if (uri.pathSegments.size > 0) context!!.getSharedPreferences(Uri.decode(uri.pathSegments[0]), Context.MODE_PRIVATE).edit()
        else PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext).edit()

        for (valuePair in values!!.valueSet()) {
            // The type is picked from the Java simple name of the boxed value. Int needs
            // javaObjectType because its boxed name is "Integer", while Boolean, Long, Float and
            // String match their Kotlin names. A null value throws here.
            val valueType = valuePair.value!!::class.java.simpleName
            if (valueType == Boolean::class.simpleName) {
                editor.putBoolean(valuePair.key, valuePair.value as Boolean)
            } else if (valueType == Int::class.javaObjectType.simpleName) {
                editor.putInt(valuePair.key, valuePair.value as Int)
            } else if (valueType == Long::class.simpleName) {
                editor.putLong(valuePair.key, valuePair.value as Long)
            } else if (valueType == Float::class.simpleName) {
                editor.putFloat(valuePair.key, valuePair.value as Float)
            } else if (valueType == String::class.simpleName) {
                editor.putString(valuePair.key, valuePair.value as String)
            } else {
                Log.e(TAG, "Not implemented for ${valuePair.value?.javaClass?.name}..vs ${String::class.simpleName} TODO")
            }
        }
        // All collected values are written in one asynchronous batch.
        editor.apply()
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val editor = if (uri.pathSegments.size > 0) context!!.getSharedPreferences(Uri.decode(uri.pathSegments[0]), Context.MODE_PRIVATE).edit()
        else PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext).edit()

        // Every key in the chosen file is removed, and 0 is returned regardless.
        editor.clear().apply()
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        Log.e(TAG, "Update not implemented")
        return -1
    }

    override fun onCreate(): Boolean {
        return true
    }


    /**
     * Editor buffers puts in memory until apply sends them to insert. clear goes straight to
     * delete and leaves the pending values untouched.
     */
    class Editor(val context: Context, val prefsFile: String?) {
        val values: ContentValues = ContentValues()

        fun apply() {
            val uri = getUri(context, prefsFile = prefsFile)
            try {
                context.contentResolver.insert(uri, values)
            } catch (e: Exception) {
                Log.e(TAG, "Cannot insert uri=$uri values=$values")
                // The exception is rethrown after logging, so the caller still sees the failure.
                throw e
            }
        }

        fun clear() {
            context.contentResolver.delete(getUri(context, prefsFile = prefsFile), null, null)
        }

        /**
         * Each put returns this so that calls can be chained.
         */
        fun putString(key: String, value: String): Editor {
            values.put(key, value)
            return this
        }

        fun putInt(key: String, value: Int): Editor {
            values.put(key, value)
            return this
        }

        fun putBoolean(key: String, value: Boolean): Editor {
            values.put(key, value)
            return this
        }

        fun putLong(key: String, value: Long): Editor {
            values.put(key, value)
            return this
        }

        fun putFloat(key: String, value: Float): Editor {
            values.put(key, value)
            return this
        }

    }

    /**
     * Prefs is the read side: each getter runs one query and falls back to the given default when
     * no row comes back.
     */
    class Prefs(val context: Context, val prefsFile: String? = null) {
        fun edit(): Editor {
            return Editor(context, prefsFile)
        }

        fun getString(key: String, defaultValue: String): String {
            var value: String? = null
            val uri = getUri(context, key, "String", prefsFile)
            // Only getString and getInt catch query failures and return the default. getBoolean,
            // getLong and getFloat let exceptions propagate.
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) value = cursor.getString(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return value ?: defaultValue
        }

        fun getInt(key: String, defaultValue: Int): Int {
            var value: Int? = null
            try {
                context.contentResolver.query(getUri(context, key, Int::class.java.simpleName, prefsFile), null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) value = cursor.getInt(0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return value ?: defaultValue
        }

        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            var value: Boolean? = null
            context.contentResolver.query(getUri(context, key, Boolean::class.java.simpleName, prefsFile), null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) value = cursor.getInt(0) == 1
            }
            return value ?: defaultValue
        }

        fun getLong(key: String, defaultValue: Long): Long {
            var value: Long? = null
            context.contentResolver.query(getUri(context, key, Long::class.java.simpleName, prefsFile), null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) value = cursor.getLong(0)
            }
            return value ?: defaultValue
        }

        fun getFloat(key: String, defaultValue: Float): Float {
            var value: Float? = null
            context.contentResolver.query(getUri(context, key, Float::class.java.simpleName, prefsFile), null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) value = cursor.getFloat(0)
            }
            return value ?: defaultValue
        }

    }

    companion object {
        val TAG: String = "PrefsProvider"

        fun getUri(context: Context, key: String = "", type: String = "", prefsFile: String? = null): Uri {
            var uri: Uri = Uri.parse("content://" + context.packageName + ".PREFS_PROVIDER_AUTHORITY")

            if (!key.isBlank() && !type.isBlank()) {
                uri = uri.buildUpon().appendPath(key).appendPath(type).build()
            }

            if (prefsFile != null) {
                // Encoding keeps a file name containing "/" as a single segment, and the provider
                // decodes it.
                uri = uri.buildUpon().appendPath(Uri.encode(prefsFile)).build()
            }
            return uri
        }

        fun getDefaultSharedPreferences(context: Context): Prefs {
            return Prefs(context, null)
        }

        fun getSharedPreferences(context: Context, prefsFile: String): Prefs {
            return Prefs(context, prefsFile)
        }
    }
}
