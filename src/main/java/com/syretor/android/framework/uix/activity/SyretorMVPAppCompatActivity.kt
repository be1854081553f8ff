/*
 * Presenter variant that uses the lifecycle AppCompatActivity already provides rather than its own
 * registry; the presenter is released after super.onDestroy.
 */
package com.syretor.android.framework.uix.activity

import android.os.Bundle
import com.syretor.android.framework.uix.BasePresenter

/**MVP模式活动*/
open class SyretorMVPAppCompatActivity<T : SyretorActivityBasePresenter<*>> : SyretorAppCompatActivity() {
    @JvmField val presenter: T = BasePresenter.createPresenter(javaClass, this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The registry catches a late observer up to its current state, so no events are
        // dispatched by hand.
        lifecycle.addObserver(presenter)
    }
    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }
}
