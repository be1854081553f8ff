/*
 * View binding for the welcome screen layout; it exposes only the root view.
 */
package com.belvonor.installer.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewbinding.ViewBinding
import com.techyoup.installer.R

/**
 * The views of layout activity_welcome_layout.
 */
class ActivityWelcomeLayoutBinding private constructor(private val rootView: View) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        /**
         * Inflates without a parent, and the caller attaches the root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityWelcomeLayoutBinding =
            ActivityWelcomeLayoutBinding(inflater.inflate(R.layout.activity_welcome_layout, null, false))
    }
}
