package app.core.android.framework.service

import com.syretor.android.framework.services.SyretorCoreService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * A part of SyretorCoreService. Subclasses need a public no-argument constructor.
 */
abstract class ChildService : CoroutineScope by MainScope() {
    var service: SyretorCoreService? = null
}
