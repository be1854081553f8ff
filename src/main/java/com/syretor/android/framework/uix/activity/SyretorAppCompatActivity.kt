/*
 * AppCompatActivity base that gives each instance one LifecycleDelegate and hands it the coroutine
 * scope, permission request setup and permission results. The delegate is attached in
 * attachBaseContext and destroyed in onDestroy, so anything scoped to it ends there.
 * applyOverrideConfiguration clears the night bits of the incoming configuration on older releases
 * when activity and application uiMode are equal.
 */
package com.syretor.android.framework.uix.activity

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import app.framework.BaseActivity
import app.framework.ui.host.ActivityHost
import app.framework.ui.host.LifecycleDelegate
import com.syretor.android.framework.SyretorApplication
import kotlin.coroutines.CoroutineContext
import permission.core.request.builder.PermissionRequestBuilder

/**AppCompatActivity基类*/
open class SyretorAppCompatActivity : AppCompatActivity(), ActivityHost, BaseActivity {
    @JvmField val lifecycleDelegate = LifecycleDelegate()
    /**
     * Returns true no matter what state the activity is in.
     */
    override val isScopeAlive: Boolean get() = true
    /**
     * Taken from the delegate on each read.
     */
    override val coroutineContext: CoroutineContext get() = lifecycleDelegate.coroutineContext
    override fun configurePermissionRequest(requestCode: Int, builder: PermissionRequestBuilder) =
        lifecycleDelegate.configurePermissionRequest(requestCode, builder)
    override fun onPermissionResult(requestCode: Int, result: Map<String, Boolean>) =
        lifecycleDelegate.onPermissionResult(requestCode, result)
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        // True only on API 25 or lower and only when both uiMode values match.
        val attachContext: Boolean = Build.VERSION_CODES.N_MR1 >= Build.VERSION.SDK_INT && resources.configuration.uiMode == applicationContext.resources.configuration.uiMode
        if (attachContext) {
            // For example 0x21 with the 0x30 night bits cleared becomes 0x01.
            overrideConfiguration.uiMode = overrideConfiguration.uiMode and (Configuration.UI_MODE_NIGHT_MASK.inv())
        }
        if (!attachContext) super.applyOverrideConfiguration(overrideConfiguration) // API 25及以下且uiMode与应用一致时, 清除夜间位并跳过super
    }
    override fun attachBaseContext(newBase: Context?) { // 这里可以插足整个Activity创建的过程 优先级在Activity内部最高 横截面插入
        if (newBase == null) super.attachBaseContext(newBase)
        else {
            // Throws NullPointerException when no instance is set, before super is reached.
            SyretorApplication.instance!! // 确保应用实例已初始化
            super.attachBaseContext(newBase)
        }
        // Follows super on both branches, so the base context is in place first.
        lifecycleDelegate.attach(this)
    }
    override fun onDestroy() {
        // Delegate released ahead of AppCompatActivity's own teardown.
        lifecycleDelegate.destroy()
        super.onDestroy()
    }
}
