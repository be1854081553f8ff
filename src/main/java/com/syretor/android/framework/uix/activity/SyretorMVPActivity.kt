/*
 * Activity that builds a presenter of type T for its own class and drives it through a private
 * LifecycleRegistry, since the plain Activity base offers no lifecycle owner. Upward events are
 * sent after the matching super call and downward events before it, and the presenter is released
 * last.
 */
package com.syretor.android.framework.uix.activity

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.syretor.android.framework.uix.BasePresenter

/**MVP模式活动*/
open class SyretorMVPActivity<T : SyretorActivityBasePresenter<*>> : SyretorActivity(), LifecycleOwner {
    /**
     * Declared before presenter so it already exists when the presenter is built.
     */
    @JvmField val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
    /**
     * Built during construction, before attachBaseContext and onCreate run.
     */
    @JvmField val presenter: T = BasePresenter.createPresenter(javaClass, this)
    override fun getLifecycle(): Lifecycle = lifecycleRegistry
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added before ON_CREATE so the presenter observes every event from the start.
        lifecycleRegistry.addObserver(presenter)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }
    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }
    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }
    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }
    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }
    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
        // Runs after ON_DESTROY and after super has destroyed the delegate.
        presenter.release()
    }
}
