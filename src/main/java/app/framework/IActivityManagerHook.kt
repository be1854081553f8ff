package app.framework

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object IActivityManagerHook {
    /**
     * API 24 and 25 keep the IActivityManager singleton in the static gDefault of
     * ActivityManagerNative.
     */
    fun getSingleton(singletonCls: Class<*>): Any? {
        val field = Class.forName("android.app.ActivityManagerNative").getDeclaredField("gDefault")
        field.isAccessible = true
        return field.get(null)?.takeIf { singletonCls.isInstance(it) }
    }

    /**
     * Forwards every call to base; the target's own exception is thrown instead of the wrapper.
     */
    class InvocationHandlerImpl(private val base: Any) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            try {
                return method.invoke(base, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }
}
