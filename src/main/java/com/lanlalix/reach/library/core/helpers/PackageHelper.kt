package com.lanlalix.reach.library.core.helpers

import android.content.Intent
import android.content.pm.PackageManager

object PackageHelper {
    /**
     * The intent that opens the given app, or null when it is not installed.
     */
    fun getLaunchIntent(packageName: String, packageManager: PackageManager): Intent? {
        return packageManager.getLaunchIntentForPackage(packageName)
    }
}
