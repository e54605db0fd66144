package com.lanlalix.reach.extension.databinding

import android.view.View
import android.widget.LinearLayout

/**
 * View binding of R.layout.fragment_main_bad, written as the view-binding generator would make it.
 */
class FragmentMainBadBinding private constructor(val layout: LinearLayout) {
    companion object {
        fun bind(rootView: View): FragmentMainBadBinding {
            return FragmentMainBadBinding(rootView as LinearLayout)
        }
    }
}
