package com.insfollow.getinsta

import androidx.viewbinding.ViewBinding
import app.install.overlay.StatusBarOverlay
import com.syretor.android.framework.uix.activity.SyretorVBAppCompatActivity

/**
 * The app's screen base: the binding named by VB, and the title bar in its views.
 */
open class BaseActivity<VB : ViewBinding> : SyretorVBAppCompatActivity<VB>() {
    val mViewContainer: VB
        get() = binding

    val titleBar: StatusBarOverlay by lazy {
        StatusBarOverlay(this).apply { bindViews(binding.root) }
    }
}
