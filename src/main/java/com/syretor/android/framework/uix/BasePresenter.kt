/*
 * A base presenter that acts as a main-dispatcher coroutine scope and a lifecycle observer. It
 * holds a view callback and a main-looper Handler that forwards messages to handleMessage.
 * createPresenter builds the presenter type found by reflection and wires the owner in as its
 * callback. runOnView and dispatchAction go through runOnMainThread, which calls straight through
 * on the main thread and otherwise switches to it with coroutines. After release, actions return
 * null without running.
 */
package com.syretor.android.framework.uix

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import app.framework.log.Logger
import app.framework.ui.ReflectUtils
import app.core.android.framework.presenter.PresenterCallback
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

open class BasePresenter<EventCallback : PresenterCallback> : CoroutineScope by MainScope(), DefaultLifecycleObserver {
    var callback: EventCallback? = null
    open fun onReceive(context: Context, intent: Intent) = Unit
    open fun handleMessage(msg: Message) = Unit
    // The handler holds its callback weakly, so the presenter keeps it for as long as it lives.
    private val messageCallback: (Message) -> Unit = ::handleMessage
    var handler: MainThreadHandler? = MainThreadHandler(messageCallback)

    init {
        ::onReceive
    }

    class Placeholder // 类型占位

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : BasePresenter<*>> createPresenter(cls: Class<*>, owner: Any?): T {
            val presenterClass = ReflectUtils.findGenericClass(cls, BasePresenter::class.java)
                ?: throw IllegalArgumentException("Not found Presenter")
            // The found class needs a public no-argument constructor, or getConstructor throws
            // NoSuchMethodException.
            val presenter = presenterClass.getConstructor().newInstance() as T
            // The cast is unchecked, so the callback's type argument is not verified at runtime.
            if (owner is PresenterCallback) {
                (presenter as BasePresenter<PresenterCallback>).callback = owner
            } else {
                val logger = Logger.logWriter
                val msg = "Note: ${Placeholder::class.java.simpleName} not implement [" +
                        "${PresenterCallback::class.java.simpleName}] interface."
                val stackInfo = logger.getStackInfo(4, "")
                if (logger.enabled) {
                    Log.w(stackInfo, msg)
                }
            }
            return presenter
        }
    }

    // 在主线程中回调；非主线程时 blocking 决定是否等待结果
    fun <R> runOnMainThread(blocking: Boolean = false, action: (EventCallback) -> R): R? {
        // With no callback, for example after release, the action is skipped and null is returned.
        val eventCallback = callback ?: return null
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return action(eventCallback)
        }
        if (!blocking) {
            // The caller gets null right away, and the launch never runs if this scope is already
            // cancelled.
            launch(Dispatchers.Main) {
                action(eventCallback)
            }
            return null
        }
        // Blocks the calling thread until the main thread runs the action, so the main thread must
        // not be waiting on this thread.
        return runBlocking {
            withContext(Dispatchers.Main) {
                action(eventCallback)
            }
        }
    }

    // 在主线程中对界面执行 action
    fun runOnView(action: EventCallback.() -> Unit) {
        // Uses the non-blocking path.
        runOnMainThread { it.action() }
    }

    fun dispatchAction(action: (EventCallback) -> Unit) {
        runOnMainThread(action = action)
    }

    fun release() {
        try {
            // The catch lets release still clear the handler and callback if cancel throws.
            cancel()
        } catch (e: IllegalStateException) {
        }

        handler?.let {
            // A null token removes every pending message and posted runnable, and clearing the
            // reference makes any later message sent through a retained handler do nothing.
            it.removeCallbacksAndMessages(null)
            it.callbackRef = null
        }
        handler = null
        callback = null
    }

    class MainThreadHandler(callback: (Message) -> Unit) : Handler(Looper.getMainLooper()) {
        var callbackRef: WeakReference<(Message) -> Unit>? = WeakReference(callback)

        override fun handleMessage(msg: Message) {
            // If the callback was collected or cleared, the message is silently dropped.
            callbackRef?.get()?.invoke(msg)
        }
    }
}
