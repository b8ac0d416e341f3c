package com.design.app

import android.content.Context
import android.content.pm.PackageManager

/**
 * Any exception from the lookup, including NameNotFoundException for an absent package, counts as
 * not installed.
 */
fun Context.isInstalled(pack: String): Boolean {
    try {
        packageManager.getPackageInfo(pack, PackageManager.GET_META_DATA)
        return true
    } catch (e: Exception) {
        return false
    }
}
