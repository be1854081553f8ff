/*
 * Base fragment that ties a presenter's receiver to the message manager for the system
 * language-changed action. D registers the receiver after the superclass call. E unregisters it
 * before the presenter is released, so the two overrides work as a pair.
 */
package com.syretor.android.framework.uix.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.k_2
import com.syretor.android.framework.SyretorApplication
import com.syretor.android.framework.message.SyretorMessageManager
import com.syretor.android.framework.uix.BasePresenter
import presenter.PresenterView

open class SyretorFragment : k_2() {

    /**
     * The presenter object is built during construction and captures this fragment, so the leak
     * warning is suppressed.
     */
    @Suppress("LeakingThis")
    val mPresenter = object : BasePresenter<PresenterView>() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the language-changed action is handled; any other action falls through with no
            // effect.
            when (intent.action) {
                "com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED" -> {
                    if (this@SyretorFragment.j() == null) {
                        return
                    }
                    SyretorApplication.Companion.getInstance()
                }
            }
        }
    }

    override fun D(savedInstanceState: Bundle?) {
        super.D(savedInstanceState)
        SyretorMessageManager.register(
            "com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED",
            mPresenter.receiver
        )
    }

    override fun E() {
        // Unregistering comes before release, so no message reaches the receiver once the
        // presenter has been released.
        SyretorMessageManager.unregister(
            "com.syretor.android.message.event.ACTION_SYS_LANGUAGE_CHANGED",
            mPresenter.receiver
        )
        mPresenter.release()
        F = true
    }
}
