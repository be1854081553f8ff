/*
 * Sets up the app process: during startup it may wrap the system activity manager in a reflective
 * proxy, turns on logging in debug builds, installs a crash handler, and connects
 * SyretorMessageManager to both in-app and system broadcasts. The static instance is set in
 * attachBaseContext before anything else runs, and the lazy companion values read it once. The
 * channel name is read from the package on first access and falls back to defaultChannel. exitApp
 * finishes the tracked activities and can also end the process, while onTerminate undoes the
 * registrations and clears the instance.
 */
package com.syretor.android.framework

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.channel.ChannelInfo
import app.channel.ChannelUtil
import app.framework.ActivityExitListener
import app.framework.ActivityTracker
import app.framework.CrashHandler
import app.framework.IActivityManagerHook
import app.framework.LanguageChangedListener
import app.framework.SystemExitListener
import app.async.NamedThread
import app.framework.broadcast.ActionBroadcastReceiver
import app.framework.broadcast.AppBroadcastManager
import app.framework.config.AppConfig.ApplicationListener
import app.framework.config.ConfigInitializer
import app.framework.log.LogFlushTask
import app.framework.log.LogWriter
import app.framework.log.Logger
import app.framework.monitor.DebugMonitor
import app.framework.registry.ReceiverRegistry
import app.install.util.AppUtils
import com.syretor.android.framework.message.SyretorMessageManager
import java.lang.reflect.Proxy
import java.util.LinkedList
import java.util.Locale
import kotlin.properties.Delegates
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Subclasses supply defaultChannel and can override isDebug, exitApp, getLanguageCode and the
 * ApplicationListener callbacks; the rest of the startup sequence is fixed in onCreate.
 */
abstract class SyretorApplication : Application(), ApplicationListener {
    /**
     * 阻塞监控时间阈值，默认为 100
     */
    val blockMonitorThreshold: Long by Delegates.observable(100L) { _, _, _ -> }

    /**
     * 读取不到渠道时使用的默认渠道
     */
    abstract val defaultChannel: String
    /**
     * The first read also fills channelExtras; an empty channel string from the package leaves the
     * fallback to defaultChannel in place.
     */
    val channel: String by ChannelProperty()

    internal var startedCount = 0
    /**
     * 系统默认的未捕获异常处理器
     */
    internal var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * 渠道配置信息
     */
    internal var channelExtras: Map<String, String>? = null
    // 已打开的 Activity，退出时统一关闭
    internal val activityStack = LinkedList<Activity>()

    /**
     * This one flag turns on LogWriter, Logger, the channel read logs and the debug database
     * hints, and makes onTerminate release DebugMonitor.
     */
    open val isDebug = true

    /**
     * 循环检查的时间间隔
     */
    val loopCheckInterval = 1000

    /**
     * instance must be assigned before application is touched, because the lazy initializer uses
     * instance!!; touching it here fixes the lazy value to this object.
     */
    public override fun attachBaseContext(base: Context?) {
        instance = this
        if (base != null) {
            // 初始化 application
            application
        }
        super.attachBaseContext(base)
    }

    /**
     * For a language change, the only thing that happens is a read of application; exit ends the
     * whole process, and activity exit only finishes the tracked activities.
     */
    fun handleSystemAction(intent: Intent) {
        when(intent.action) {
            "com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED" -> application
            "com.syretor.android.message.event.ACTION_SYS_EXIT" -> exitApp(true)
            "com.syretor.android.message.event.ACTION_SYS_ACTIVITY_EXIT" -> exitApp(false)
        }
    }

    /**
     * 通过反射替换异常消息，失败时忽略
     */
    open fun Throwable.replaceMessage(newMessage: String): Throwable {
        // This writes the private detailMessage field of Throwable; if the field is missing or
        // cannot be accessed, the exception is ignored and the throwable keeps its old message.
        try {
            Throwable::class.java.getDeclaredField("detailMessage").apply {
                isAccessible = true
                set(this@replaceMessage, newMessage)
            }
        } catch (ignore: Exception) {
        }
        // The same instance comes back either way, so calls can be chained.
        return this
    }

    override fun onCreate() {
        super.onCreate()
        val sdkInt = Build.VERSION.SDK_INT
        // The hook runs only from API 24 through 28, inclusive at both ends.
        if (sdkInt in Build.VERSION_CODES.N..Build.VERSION_CODES.P) {
            Logger.i("IActivityManagerHook", "IActivityManager hook ...")
            try {
                val singletonCls = Class.forName("android.util.Singleton")
                var singleton: Any? = null
                // From API 26 on, the singleton is the first ActivityManager field whose type is
                // android.util.Singleton; on 24 and 25 the lookup is delegated to
                // IActivityManagerHook.getSingleton.
                if (sdkInt > Build.VERSION_CODES.N_MR1) {
                    for (field in ActivityManager::class.java.declaredFields) {
                        if (field.type == singletonCls) {
                            field.isAccessible = true
                            singleton = field.get(null)
                            break
                        }
                    }
                    if (singleton == null) {
                        Logger.w("IActivityManagerHook", "Not found IActivityManager singleton field in class ActivityManager.")
                    }
                } else {
                    singleton = IActivityManagerHook.getSingleton(singletonCls)
                }
                if (singleton != null) {
                    // mInstance holds the cached IActivityManager. Swapping it for a dynamic Proxy
                    // sends each later call through InvocationHandlerImpl, which wraps the
                    // original object.
                    val instanceField = singletonCls.getDeclaredField("mInstance")
                    instanceField.isAccessible = true
                    val mInstance = instanceField.get(singleton)
                    if (mInstance == null) {
                        Logger.w("IActivityManagerHook", "Not found IActivityManager instance.")
                    } else {
                        val invocationHandler = IActivityManagerHook.InvocationHandlerImpl(mInstance)
                        val iActivityManagerCls = Class.forName("android.app.IActivityManager")
                        instanceField.set(singleton, Proxy.newProxyInstance(
                                iActivityManagerCls.classLoader,
                                arrayOf(iActivityManagerCls),
                                invocationHandler
                        ))
                        Logger.i("IActivityManagerHook", "IActivityManager hook success.")
                    }
                }
            } catch (ex: Throwable) {
                // Any Throwable from the reflection is only logged, so startup goes on with the
                // hook absent.
                Logger.w("IActivityManagerHook", "IActivityManager hook fail: $ex")
            }
        }

        LogWriter.enabled = isDebug
        // The flush thread is given loopCheckInterval, which is 1000.
        NamedThread(LogFlushTask(loopCheckInterval)).start()
        // 调试模式时开启日志输出
        Logger.enabled = isDebug
        // A previous handler is kept for later use unless its class name ends with
        // RuntimeInit$KillApplicationHandler; in that case defaultExceptionHandler stays null.
        var handler = Thread.getDefaultUncaughtExceptionHandler()
        if (handler != null) {
            val className = handler.javaClass.toString()
            if (className.endsWith("RuntimeInit\$KillApplicationHandler")) {
                // 不保留系统的 KillApplicationHandler
                handler = null
            }
        }
        defaultExceptionHandler = handler
        // 监听未捕获的异常
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))
        // The debug database class is looked up by reflection. When that library is not on the
        // classpath, the exception is swallowed and only the three header lines are logged.
        if(isDebug) {
            Logger.d("数据库查看工具：")
            Logger.d("debugImplementation 'com.amitshekhar.android:debug-db:1.0.6'")
            Logger.d("(具体说明请见：https://github.com/amitshekhariitbhu/Android-Debug-Database)")
            // 输出数据库地址
            try {
                val method = Class.forName("com.amitshekhar.DebugDB").getMethod("getAddressLog")
                Logger.d("数据库查看地址：" + (method.invoke(null) as? String))
                Logger.d("查看说明：")
                Logger.d("1. 手机和电脑必须处于同一网段(查看本机IP：ipconfig | findstr \"IPv4\")")
                Logger.d("2. 如果使用USB链接，使用\"adb forward tcp:8080 tcp:8080\"命令指定端口")
                Logger.d("3. 如果要自定义端口，请在build.gradle文件的buildTypes节点下加上端口配置：")
                Logger.d("debug {")
                Logger.d("\t\tresValue(\"string\", \"PORT_NUMBER\", \"8081\")")
                Logger.d("}")
            } catch (ignore: Exception) {
            }
        }

        // 启动版本信息处理任务
        NamedThread(ConfigInitializer(AppUtils.getVersionCode(this), this)).start()
        // 接收系统事件
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_EXIT")
        // All of these actions go into the shared SyretorMessageManager.filter, which the
        // broadcast registration below reuses, so they must be added before that block runs.
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_ACTIVITY_EXIT")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_SCREEN_OFF")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_SCREEN_ON")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_APP_REMOVE")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_APP_INSTALL")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_APP_REPLACED")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED")
        SyretorMessageManager.filter.addAction("com.syretor.android.message.event.ACTION_SYS_HOME_KEY_CLICK")

        // This is paired with register(false) in onTerminate.
        SyretorMessageManager.register(true)

        // 应用事件
        val broadcastManager = AppBroadcastManager(context)
        val receiver = ActionBroadcastReceiver(SyretorMessageManager)
        val filter = SyretorMessageManager.filter
        // This registers the receiver by hand in broadcastManager's two maps, under the receivers
        // lock. The receivers map goes from receiver to a list of filters, and the actions map
        // goes from action to a list of records. One ReceiverRecord is shared by every action, so
        // nine actions give nine lists that each hold the same record. No check is made for
        // entries already present, so running this again would append duplicates.
        synchronized(broadcastManager.receivers) {
            val record = AppBroadcastManager.ReceiverRecord(filter, receiver)
            var filters = broadcastManager.receivers[receiver]
            if (filters == null) {
                filters = ArrayList(1)
                broadcastManager.receivers[receiver] = filters
            }
            filters.add(filter)
            for (index in 0 until filter.countActions()) {
                val action = filter.getAction(index)
                var records = broadcastManager.actions[action]
                if (records == null) {
                    records = ArrayList(1)
                    broadcastManager.actions[action] = records
                }
                records.add(record)
            }
        }
        // The manager is published only after its maps are filled.
        SyretorMessageManager.broadcastManager = broadcastManager

        // 系统事件
        val systemEventFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }
        try {
            // If the platform receiver cannot be registered, the exception is ignored and screen
            // and system-dialog events are simply not delivered.
            context.registerReceiver(SyretorMessageManager.systemEventReceiver, systemEventFilter)
        } catch (ignore: Exception) {}

        // Each listener is tied to this application object, which the action handling uses to exit
        // or refresh.
        SyretorMessageManager.addListener("com.syretor.android.message.event.ACTION_SYS_EXIT", SystemExitListener(this))
        SyretorMessageManager.addListener("com.syretor.android.message.event.ACTION_SYS_ACTIVITY_EXIT", ActivityExitListener(this))
        SyretorMessageManager.addListener("com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED", LanguageChangedListener(this))
        // 注册 ActivityLifecycleCallbacks
        registerActivityLifecycleCallbacks(ActivityTracker(this))
    }

    /**
     * Teardown runs in reverse of onCreate: unregister, clear the receiver registry, stop
     * DebugMonitor under its own lock, then drop instance. The lazy application and context in the
     * companion still keep the values they first read.
     */
    override fun onTerminate() {
        SyretorMessageManager.register(false)
        ReceiverRegistry.RECEIVERS.clear()
        if (isDebug) {
            val monitor = DebugMonitor.getInstance()
            synchronized(monitor) {
                monitor.running.set(false)
                monitor.release()
            }
        }
        instance = null
        super.onTerminate()
    }

    /**
     * The parsed channel is cached in this delegate, while the extras are stored on the
     * application.
     */
    internal class ChannelProperty : ReadOnlyProperty<SyretorApplication, String> {
        private var channel: String? = null

        override fun getValue(thisRef: SyretorApplication, property: KProperty<*>): String {
            // channelExtras also serves as the already-read flag. It gets an empty map when no
            // info exists, so the package is parsed once, unless an exception is thrown before it
            // is assigned; in that case the next access tries again.
            if (thisRef.channelExtras == null) { // 线程不安全，可能会重复读，但无影响
                try {
                    val channelInfo = readChannelInfo(thisRef)
                    if (channelInfo == null) {
                        thisRef.channelExtras = LinkedHashMap()
                    } else {
                        thisRef.channelExtras = channelInfo.extraInfo ?: LinkedHashMap()
                        if (channelInfo.channel.isNotEmpty()) {
                            this.channel = channelInfo.channel
                        }
                    }
                } catch (ignore: Exception) {
                }
            }
            return channel ?: thisRef.defaultChannel
        }

        /**
         * Only Error is caught here; it is saved as a crash log stamped with the current time, and
         * null is returned. Exceptions pass up to getValue's catch block.
         */
        fun readChannelInfo(application: SyretorApplication): ChannelInfo? {
            if (application.isDebug) {
                Log.i("channel_read", "read channel info from apk file ...")
            }

            val channelInfo = try {
                ChannelUtil.getChannelInfo(application)
            } catch (e: Error) {
                val time = System.currentTimeMillis()
                Logger.saveLog(Logger.getStackTraceString(e), "crash", time)
                return null
            }
            if (application.isDebug) {
                // The extras are joined as key=value pairs, so {a=1, b=2} is logged as "a=1, b=2".
                val extraInfo = channelInfo?.extraInfo?.let {
                    it.entries.map { entry ->
                        "${entry.key}=${entry.value}"
                    }.joinToString(", ")
                }
                Log.i("channel_read", "channel read success. channel=${channelInfo?.channel}, extraInfo=$extraInfo")
            }
            return channelInfo
        }
    }

    /**
     * Activities are finished in stack order and the list is cleared. With exitProcess set to
     * true, the process then ends with status 0 whether or not any activities were open.
     */
    open fun exitApp(exitProcess: Boolean) {
        activityStack.forEach {
            it.finish()
        }
        activityStack.clear()
        if (exitProcess) {
            // 退出应用程序
            kotlin.system.exitProcess(0)
        }
    }

    companion object {
        /**
         * Reading application before attachBaseContext sets instance throws, and once it is read,
         * the value never changes.
         */
        val application by lazy { instance!! }
        val context by lazy { application.applicationContext }

        var instance: SyretorApplication? = null
    }

    /**
     * Only the first locale is used: the first entry of the LocaleList on API 24 and later, or the
     * single configuration locale before that. zh with country CN gives "zh_cn", and en with no
     * country gives "en".
     */
    open fun getLanguageCode(): String {
        val configuration = resources.configuration

        val locales = arrayListOf<Locale>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (index in 0 until configuration.locales.size()) {
                locales.add(configuration.locales.get(index))
            }
        } else {
            locales.add(configuration.locale)
        }

        val mainLocale = locales[0]
        return if (mainLocale.country.isEmpty()) {
            mainLocale.language
        } else {
            "${mainLocale.language}_${mainLocale.country.lowercase(Locale.US)}"
        }
    }

    /**
     * Empty bodies are given for the paused, save-state and resumed callbacks only; subclasses
     * must still implement the remaining callbacks.
     */
    abstract class ActivityLifecycleAdapter : ActivityLifecycleCallbacks {
        // 不实现
        override fun onActivityPaused(activity: Activity) { }

        // 不实现
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

        // 不实现
        override fun onActivityResumed(activity: Activity) { }
    }

    /**
     * These ApplicationListener callbacks do nothing by default; subclasses override the ones they
     * need.
     */
    override fun onForeground() {}
    override fun onBackground() {}
    override fun onUpgrade(@Suppress("UNUSED_PARAMETER") oldVersion: Long) {}
}
