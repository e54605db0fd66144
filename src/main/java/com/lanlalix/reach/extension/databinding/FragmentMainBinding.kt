/*
 * Binds the main fragment's layout to typed fields. inflate inflates fragment_main detached, adds
 * it to the parent only when asked, and passes the root to bind. bind casts the root to
 * LinearLayout and binds the three included panels through their own binding classes, plus the
 * version text.
 */
package com.lanlalix.reach.extension.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lanlalix.reach.extension.R

/**
 * View binding of R.layout.fragment_main, written as the view-binding generator would make it.
 */
class FragmentMainBinding private constructor(
    val root: LinearLayout,
    val partBad: FragmentMainBadBinding,
    val partChecking: FragmentMainCheckingBinding,
    val partGood: FragmentMainGoodBinding,
    val textViewVersion: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMainBinding {
            // Inflating detached and then calling addView keeps the inflated view, not the parent,
            // as the root that bind receives.
            val root = inflater.inflate(R.layout.fragment_main, parent, false)
            if (attachToParent) {
                parent?.addView(root)
            }
            return bind(root)
        }

        /**
         * A missing id throws through !!, and a root of another type throws ClassCastException.
         */
        fun bind(rootView: View): FragmentMainBinding {
            return FragmentMainBinding(
                rootView as LinearLayout,
                FragmentMainBadBinding.bind(rootView.findViewById(R.id.partBad)!!),
                FragmentMainCheckingBinding.bind(rootView.findViewById(R.id.partChecking)!!),
                FragmentMainGoodBinding.bind(rootView.findViewById(R.id.partGood)!!),
                rootView.findViewById(R.id.textViewVersion)!!
            )
        }
    }
}
