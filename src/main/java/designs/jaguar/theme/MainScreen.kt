/*
 * An activity that hands its lifecycle to AppHelper, which runs before and after the framework's
 * onCreate and may take back presses.
 */
package designs.jaguar.theme

import android.app.Activity
import android.os.Bundle
import com.design.app.AppHelper

class MainScreen : Activity() {
    private val appHelper by lazy { AppHelper(this) }//это оболочка для MainScreen

    override fun onCreate(savedInstanceState: Bundle?) {
        appHelper.preCreated(savedInstanceState)
        super.onCreate(savedInstanceState)
        appHelper.created()
    }

    override fun onBackPressed() {
        // A true result means the press was handled, so the default back action is skipped.
        if (appHelper.backPressed()) return
        super.onBackPressed()
    }
}
