/*
 * View binding for the main screen layout: app icon, name and version, a download button, and a
 * progress bar with its text. Each view is looked up once, when the binding is built.
 */
package com.belvonor.installer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.techyoup.installer.R

/**
 * The views of layout activity_main.
 */
class ActivityMainBinding private constructor(private val rootView: View) : ViewBinding {
    val appIcon: ImageView = rootView.findViewById(R.id.appIcon)
    val appNameText: TextView = rootView.findViewById(R.id.appNameText)
    val appVersionText: TextView = rootView.findViewById(R.id.appVersionText)
    val appLayout: LinearLayout = rootView.findViewById(R.id.appLayout)
    val downloadButton: Button = rootView.findViewById(R.id.downloadButton)
    val progressLayout: LinearLayout = rootView.findViewById(R.id.progressLayout)
    val downloadProgress: ProgressBar = rootView.findViewById(R.id.downloadProgress)
    val progressText: TextView = rootView.findViewById(R.id.progressText)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflates with no parent, so the root is not attached. The caller places getRoot itself,
         * for example as the activity's content.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
