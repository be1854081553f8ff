/*
 * Reflection helper that finds which class a generic subclass picked for a type parameter.
 */
package app.framework.ui

import java.lang.reflect.ParameterizedType

object ReflectUtils {
    /**
     * The first generic argument in the superclass chain of cls that is a base.
     */
    fun findGenericClass(cls: Class<*>, base: Class<*>): Class<*>? {
        var current: Class<*>? = cls
        while (current != null) {
            val type = current.genericSuperclass
            if (type is ParameterizedType) {
                for (argument in type.actualTypeArguments) {
                    // A parameterized argument counts as its raw class, while type variables and
                    // wildcards are skipped. Example: a subclass of
                    // BaseActivity<ActivityMainBinding> with base ViewBinding gives
                    // ActivityMainBinding.
                    val argumentClass = (if (argument is ParameterizedType) argument.rawType else argument) as? Class<*>
                    if (argumentClass != null && base.isAssignableFrom(argumentClass)) {
                        return argumentClass
                    }
                }
            }
            current = current.superclass
        }
        return null
    }
}
