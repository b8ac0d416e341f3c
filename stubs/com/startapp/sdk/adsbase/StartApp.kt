// Stand-in for the StartApp ad SDK (an ad service, not served here): it keeps the calls that the
// app makes and shows no ad.
package com.startapp.sdk.adsbase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.startapp.sdk.ads.splash.SplashConfig

object StartAppSDK {
    fun init(context: Context, appId: String) {}
}

object StartAppAd {
    /**
     * Shows nothing here, unlike StartApp's splash ad.
     */
    fun showSplash(activity: Activity, bundle: Bundle?, config: SplashConfig) {}

    fun onBackPressed(activity: Activity) {}
}
