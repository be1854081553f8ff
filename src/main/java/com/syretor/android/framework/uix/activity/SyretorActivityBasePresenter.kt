/*
 * Presenter base for the MVP activities, adding nothing to BasePresenter.
 */
package com.syretor.android.framework.uix.activity

import com.syretor.android.framework.uix.BasePresenter
import app.framework.ui.BaseCallback

open class SyretorActivityBasePresenter<EventCallback : BaseCallback> : BasePresenter<EventCallback>()
