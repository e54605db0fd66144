/*
 * Binds the panel the screen shows once the service answers. bind casts the given view to
 * LinearLayout and finds the two buttons and the permission row beneath it by id. A missing id
 * throws through !!, and a root of another type throws ClassCastException.
 */
package com.lanlalix.reach.extension.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.lanlalix.reach.extension.R

/**
 * View binding of R.layout.fragment_main_good, written as the view-binding generator would make it.
 */
class FragmentMainGoodBinding private constructor(
    val layout: LinearLayout,
    val buttonOpenReachApp: Button,
    val buttonRequestReadPhoneStatePermission: Button,
    val linearLayoutPermission: LinearLayout
) {
    companion object {
        fun bind(rootView: View): FragmentMainGoodBinding {
            return FragmentMainGoodBinding(
                rootView as LinearLayout,
                rootView.findViewById(R.id.buttonOpenReachApp)!!,
                rootView.findViewById(R.id.buttonRequestReadPhoneStatePermission)!!,
                rootView.findViewById(R.id.linearLayoutPermission)!!
            )
        }
    }
}
