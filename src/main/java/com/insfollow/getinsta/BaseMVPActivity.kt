package com.insfollow.getinsta

import android.os.Bundle
import androidx.viewbinding.ViewBinding
import com.syretor.android.framework.uix.BasePresenter
import com.syretor.android.framework.uix.activity.SyretorActivityBasePresenter

/**
 * BaseActivity with the presenter named by P, which follows the lifecycle and is released in
 * onDestroy.
 */
open class BaseMVPActivity<VB : ViewBinding, P : SyretorActivityBasePresenter<*>> : BaseActivity<VB>() {
    @JvmField val presenter: P = BasePresenter.createPresenter(javaClass, this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(presenter)
    }
    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }
}
