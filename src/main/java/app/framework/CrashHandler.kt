/*
 * Records uncaught exceptions before passing them on. It unwraps an InvocationTargetException to
 * its target, adds the app signature to that throwable's message, and appends a formatted entry to
 * log/crash.log. Device info is written first only when the file is missing or empty. The original
 * exception then goes to the application's stored defaultExceptionHandler, if one is set.
 */
package app.framework

import app.framework.log.LogFormatter
import app.framework.log.Logger
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.utils.DeviceUtils
import app.install.util.AppUtils
import java.lang.reflect.InvocationTargetException

class CrashHandler(val application: SyretorApplication) :
    Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        thread: Thread,
        ex: Throwable,
    ) {
        val appSignature: String = DeviceUtils.getAppSignature()
        // If the target is null, or ex is not a wrapper, ex itself is logged.
        val throwable = (if (ex is InvocationTargetException) ex.targetException else null) ?: ex

        // 记录错误日志
        var msg: String
        val logWriter = Logger.logWriter
        val crashLog = logWriter.getFile("log", "crash.log", false)
        val logBuilder = StringBuilder()
        // The device header is written once, at the top of a new file, and later crashes only add
        // entries.
        if (!crashLog.exists() || crashLog.length() == 0L) {
            logBuilder.append(DeviceUtils.getDeviceInfo() + "--------------------------------\r\n\r\n")
        }
        // A message of "boom" becomes "boom(signature)" before it is formatted.
        with(application) { throwable.replaceMessage("${throwable.message}($appSignature)") }
        msg =
            LogFormatter.format(
                logWriter.formatTime(System.currentTimeMillis()),
                logWriter.formatThrowable(throwable),
                AppUtils.getVersionCode(application),
                application.getLanguageCode(),
                logWriter.getExtraInfo(),
                "",
            )
        logBuilder.append(msg)
        msg = logBuilder.toString()
        crashLog.appendText(msg)
        // Skipped when throwable is ex, since their messages already match; throwable's message
        // already carries the signature.
        if (throwable.message != ex.message) {
            // The tagged message is copied onto the wrapper, so the handler that receives ex sees
            // it too.
            with(application) { ex.replaceMessage("${throwable.message}") }
        }
        if (application.isDebug) {
            ex.printStackTrace()
        }

        val defaultExceptionHandler = application.defaultExceptionHandler
        // With no stored handler, processing stops after logging and the exception goes no
        // further.
        if (defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, ex)
        }
    }
}
