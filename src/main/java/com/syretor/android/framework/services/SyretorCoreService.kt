/*
 * Hosts a process-wide set of child services and forwards this Android service's lifecycle
 * callbacks (create, start, configuration change, low memory, trim memory, destroy) to each
 * registered child through forEachChildService. Creation subscribes to two message-manager events
 * and gives each child a reference to this service, and start fills in that reference for any
 * child still without one. Destroy unsubscribes, releases every child and empties the map. Both
 * registries live in the companion object, so they are shared across the process and are not tied
 * to one service instance.
 */
package com.syretor.android.framework.services

import android.app.Service
import android.content.Context
import android.content.res.Configuration
import android.content.Intent
import android.os.IBinder
import app.core.android.framework.service.ChildService
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.message.SyretorMessageManager
import kotlinx.coroutines.cancel

class SyretorCoreService : Service() {
    companion object {
        @JvmField
        val childServiceClasses: MutableList<Class<out ChildService>> = ArrayList()

        @JvmField
        val childServices = HashMap<String, ChildService>()
    }

    /**
     * sortedWith builds a new list, so an action may change childServices without breaking
     * iteration; because the comparator treats every pair as equal, the stable sort keeps the
     * HashMap's own order.
     */
    fun forEachChildService(action: (ChildService) -> Unit) {
        childServices.values
            .sortedWith(ChildServiceComparator())
            .forEach(action)
    }

    /**
     * Returning null refuses binding, so the service is only ever started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        forEachChildService(
            ConfigurationChangeAction(
                newConfig
            )
        )
    }

    override fun onCreate() {
        super.onCreate()

        // 注册系统语言更改接收器
        SyretorMessageManager.register(
            "com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED", ::onLanguageChangedReceive)

        // 注册系统退出接收器
        SyretorMessageManager.register("com.syretor.android.message.event.ACTION_SYS_EXIT", ::onReceive)
        // Only children already registered at this point get the reference; later ones are handled
        // in onStartCommand.
        forEachChildService {
            it.service = this
        }
    }

    private fun onLanguageChangedReceive(context: Context, intent: Intent?) {
        SyretorApplication.application
    }

    private fun onReceive(context: Context, intent: Intent) {
        // The action check keeps any other intent delivered to this callback from stopping the
        // service.
        if ("com.syretor.android.message.event.ACTION_SYS_EXIT" == intent.action) {
            // 停止服务
            stopSelf()
        }
    }

    override fun onDestroy() {
        // 取消注册系统语言更改接收器
        SyretorMessageManager.unregister(
            "com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED", ::onLanguageChangedReceive)

        // 取消注册系统退出接收器
        SyretorMessageManager.unregister("com.syretor.android.message.event.ACTION_SYS_EXIT", ::onReceive)

        // 释放所有子服务
        forEachChildService(
            ChildServiceReleaseAction
        )
        // Clearing after release means a recreated service starts with an empty child map.
        childServices.clear()
        super.onDestroy()
    }

    override fun onLowMemory() {
        // 内存不足
        forEachChildService(
            ChildServiceIdleAction
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 为尚未设置服务的子服务设置服务
        forEachChildService {
            if (it.service == null) {
                it.service = this
            }
        }
        // START_STICKY has the system recreate the service after it is killed, calling this with a
        // null intent, which is never read here.
        return START_STICKY
    }

    override fun onTrimMemory(level: Int) {
        // 子服务内存回收
        forEachChildService(
            TrimMemoryAction(level)
        )
    }

    object ChildServiceIdleAction : (ChildService) -> Unit {
        override fun invoke(childService: ChildService) {
        }
    }

    class ChildServiceComparator<T> : Comparator<T> {
        override fun compare(left: T, right: T) = compareValues(
            0,
            0
        )
    }

    class ConfigurationChangeAction(private val newConfig: Configuration) : (ChildService) -> Unit {
        override fun invoke(childService: ChildService) {
        }
    }

    // 释放内存
    class TrimMemoryAction(private val level: Int) : (ChildService) -> Unit {
        override fun invoke(childService: ChildService) {
        }
    }

    object ChildServiceReleaseAction : (ChildService) -> Unit {
        override fun invoke(childService: ChildService) {
            // The back-reference is dropped before cancelling, and the swallowed exception lets
            // the remaining children still be released.
            childService.service = null
            try {
                childService.cancel()
            } catch (e: Exception) {
            }
        }
    }
}
