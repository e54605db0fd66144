package com.lanlalix.reach.extension.databinding

import android.view.View
import android.widget.Button
import com.lanlalix.reach.extension.R

/**
 * View binding of R.layout.dialog_license, written as the view-binding generator would make it.
 */
class DialogLicenseBinding private constructor(
    val btnPrivacyPolicy: Button,
    val btnTermsOfUse: Button
) {
    companion object {
        fun bind(rootView: View): DialogLicenseBinding {
            return DialogLicenseBinding(
                rootView.findViewById(R.id.btnPrivacyPolicy)!!,
                rootView.findViewById(R.id.btnTermsOfUse)!!
            )
        }
    }
}
