/*
 * Declares an abstract subclass of BasePresenter that adds no members and passes its
 * event-callback type parameter straight through.
 */
package com.syretor.android.framework.uix.fragment

import com.syretor.android.framework.uix.BasePresenter

import app.framework.base.ui.event.BaseEventCallback

abstract class SyretorFragmentBasePresenter<EventCallback : BaseEventCallback> : BasePresenter<EventCallback>()
