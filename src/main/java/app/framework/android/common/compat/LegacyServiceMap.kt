package app.framework.android.common.compat

import android.content.Context
import android.net.ConnectivityManager

/**
 * System service names by class, for lookups below API 23.
 */
object LegacyServiceMap {
    val serviceNames: Map<Class<*>, String> = mapOf(
        ConnectivityManager::class.java to Context.CONNECTIVITY_SERVICE
    )
}
