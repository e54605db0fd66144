package com.lanlalix.reach.library.core.helpers

import android.content.Context
import android.content.pm.PackageManager
import com.lanlalix.reach.library.core.ReachConstants

object VersionHelper {
    /**
     * The version name of the running app.
     */
    fun getVersion(context: Context): String {
        return getVersionName(context, context.packageName)
    }

    /**
     * The version name of the installed Reach Extension, or "" when it is not installed.
     */
    fun getExtensionVersion(context: Context): String {
        return getVersionName(context, ReachConstants.EXTENSION_PACKAGE)
    }

    private fun getVersionName(context: Context, packageName: String): String {
        return try {
            context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (ex: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
