package app.framework.registry

import android.content.Context
import android.content.Intent

object ReceiverRegistry {
    /**
     * The listeners of SyretorMessageManager, by action.
     */
    @JvmField
    val RECEIVERS = HashMap<String, MutableList<(Context, Intent) -> Any?>>()
}
