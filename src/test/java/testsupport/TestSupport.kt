package testsupport

import android.os.Looper
import androidx.core.content.FileProvider
import app.framework.log.LogWriter
import app.framework.registry.ReceiverRegistry
import app.net.request.BaseHttpRequest
import com.syretor.android.framework.message.SyretorMessageManager
import com.syretor.android.framework.services.SyretorCoreService
import com.syretor.android.framework.uix.permission.Permission
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new application for every test but keeps the classes, so the state that
 * the program keeps for its process (the lazily cached application, the stores of listeners) is
 * started afresh here before each application is created, as a new process would have it.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (INITIALIZERS.isEmpty()) FIRST_HANDLER = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(FIRST_HANDLER)
        for ((owner, name) in LAZIES) {
            val lazy = Class.forName(owner).getDeclaredField(name).apply { isAccessible = true }.get(null)
            val initializer = lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
            val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            val first = INITIALIZERS.getOrPut(owner + name) { initializer.get(lazy)!! }
            initializer.set(lazy, first)
            value.set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        }
        SyretorMessageManager.filter.actionsIterator()?.let { while (it.hasNext()) { it.next(); it.remove() } }
        ReceiverRegistry.RECEIVERS.clear()
        SyretorCoreService.childServiceClasses.clear()
        SyretorCoreService.childServices.clear()
        Permission.pendingCallbacks.clear()
        LogWriter.pending.clear()
        // FileProvider keeps the roots of the first data directory it saw
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    companion object {
        val INITIALIZERS = HashMap<String, Any>()
        var FIRST_HANDLER: Thread.UncaughtExceptionHandler? = null
        val LAZIES = listOf(
            "com.syretor.android.framework.SyretorApplication" to "application\$delegate",
            "com.syretor.android.framework.SyretorApplication" to "context\$delegate",
            "com.belvonor.installer.GetInstaInstaller" to "appLazy",
            "com.belvonor.installer.GetInstaInstaller" to "contextLazy",
            "app.download.config.DownloadConfig" to "lazyInstance",
        )
    }
}

/**
 * Routes the app's HTTP client (the cached default one) to server: the URLs stay as written.
 */
fun routeTo(server: MockWebServer) {
    val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    BaseHttpRequest.clientCache.clear()
    BaseHttpRequest.clientCache.add(BaseHttpRequest.ClientKey(20000, 20000, 20000, null, null, null, null, client))
}

/**
 * Runs the main looper until done() holds; background threads get up to 10 s.
 */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
