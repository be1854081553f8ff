/*
 * Sizes a placeholder view to the system status bar height and keeps references to it and to a
 * title view. bindViews looks the views up in the given root and defers the height change until
 * the first layout pass. Below Android 6.0 it also gives the placeholder a background colour and
 * makes it visible. getStatusBarHeight supplies the height and falls back to 24dp.
 */
package app.install.overlay

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.techyoup.installer.R

/**
 * 状态栏覆盖层管理类
 */
class StatusBarOverlay(val activity: Activity) {
    
    var contentView: View? = null
    var titleView: TextView? = null
    
    /**
     * 绑定视图并初始化状态栏样式
     */
    fun bindViews(rootView: View?) {
        // With a null root nothing is bound, and the pre-M step below only acts if an earlier call
        // already set contentView.
        rootView?.let { root ->
            // 绑定状态栏高度视图并设置其高度
            val statusBarView = root.findViewById<View>(R.id.fu)
            // The listener removes itself on its first callback, so the height is applied once
            // after layout rather than on every pass.
            statusBarView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                override fun onGlobalLayout() {
                    statusBarView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val layoutParams = statusBarView.layoutParams
                    layoutParams.height = getStatusBarHeight()
                    statusBarView.layoutParams = layoutParams
                }
            })
            contentView = statusBarView
            
            val dividerView = root.findViewById<View>(R.id.gi)
            
            titleView = root.findViewById<TextView>(R.id.gk)
            
            val backButton = root.findViewById<View>(R.id.dc)
            val backView = root.findViewById<ImageView>(R.id.bg)
        }
        
        // 处理Android 6.0以下版本的特殊样式
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            contentView?.apply {
                setBackgroundColor(ContextCompat.getColor(activity, R.color.color_80000000))
                visibility = View.VISIBLE
            }
        }
    }
    
    /**
     * 获取状态栏高度
     */
    private fun getStatusBarHeight(): Int {
        // The platform dimen is looked up by name. A zero id or a failing lookup gives 0, which
        // triggers the fallback.
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (resourceId > 0) {
            runCatching { activity.resources.getDimensionPixelSize(resourceId) }.getOrNull() ?: 0
        } else 0
        
        if (height != 0) {
            return height
        }
        
        // The fallback converts 24dp with the display density, for example 72 px at density 3.0.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 
            24f, 
            activity.resources.displayMetrics
        ).toInt()
    }
}
