/*
 * Deprecated AliasActivity variant that finds its VB class by reflection, invokes its static
 * inflate(LayoutInflater), and makes the binding's root the content view right after
 * super.onCreate.
 */
package com.syretor.android.framework.uix.activity

import android.os.Bundle
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import app.framework.ui.ReflectUtils

/**VB模式AliasActivity*/
@Deprecated("Use <activity-alias> or subclass Activity directly.")
open class SyretorVBAliasActivity<VB : ViewBinding> : SyretorAliasActivity() {
    /**
     * Reading this before inflateBinding runs throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB
    @Suppress("UNCHECKED_CAST") open fun inflateBinding() {
        binding = (ReflectUtils.findGenericClass(javaClass, ViewBinding::class.java)
            ?: throw IllegalArgumentException("Not found ViewBinding class")).run {
            getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater)
        } as VB
        setContentView(binding.root)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflateBinding()
    }
}
