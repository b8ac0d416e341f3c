// Stand-in for the StartApp ad SDK's splash settings: the stand-in shows no splash, so none is kept.
package com.startapp.sdk.ads.splash

class SplashConfig {
    enum class Theme { USER_DEFINED }

    /**
     * Ignored here; StartApp keeps it for its splash.
     */
    fun setCustomScreen(layoutId: Int) {}

    fun setTheme(theme: Theme) {}
}
