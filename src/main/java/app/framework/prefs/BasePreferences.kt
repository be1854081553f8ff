/*
 * Wraps one named private SharedPreferences file. The file is opened lazily, so the application
 * context must exist before first use.
 */
package app.framework.prefs

import android.content.Context
import android.content.SharedPreferences
import com.syretor.android.framework.SyretorApplication

/**
 * One SharedPreferences file, opened on first use.
 */
open class BasePreferences(val name: String) {
    val sharedPreferences: SharedPreferences by lazy {
        SyretorApplication.context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun put(event: PreferenceEvent) {
        val editor = sharedPreferences.edit()
        // A Long keeps its type, and any other value is stored as its string, so Int 5 becomes
        // "5".
        when (val value = event.value) {
            is Long -> editor.putLong(event.key, value)
            else -> editor.putString(event.key, value?.toString())
        }
        editor.apply()
    }

    fun putLong(key: String, value: Long) {
        put(PreferenceEvent(key, value))
    }
}
