package com.lanlalix.reach.extension.databinding

import android.view.View
import android.widget.LinearLayout

/**
 * View binding of R.layout.fragment_main_checking, written as the view-binding generator would make it.
 */
class FragmentMainCheckingBinding private constructor(val layout: LinearLayout) {
    companion object {
        fun bind(rootView: View): FragmentMainCheckingBinding {
            return FragmentMainCheckingBinding(rootView as LinearLayout)
        }
    }
}
