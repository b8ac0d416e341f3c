/*
 * Drives MainScreen's apply, store, menu, rating and back actions under Robolectric. Each test
 * serves a catalogue through Started, starts the activity, clicks views, then checks the intents,
 * dialogs, view visibility and preferences that follow. The tap helpers idle the main looper after
 * each click, so posted work and dialogs exist before the asserts run. Preferences and the latest
 * dialog are read back from Robolectric, so later steps in a test see what earlier steps left
 * there.
 */
package designs.jaguar.theme

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.design.app.AppHelper
import com.example.po12.R
import designs.jaguar.theme.Started.catalogue
import designs.jaguar.theme.Started.recycler
import designs.jaguar.theme.Started.rows
import designs.jaguar.theme.Started.theme
import designs.jaguar.theme.Started.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ActionsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preference file that the AppHelper keys below are seeded into and read from.
     */
    private val pref = app.getSharedPreferences("application_preference", Context.MODE_PRIVATE)

    /**
     * Null until a dialog is shown in this test. An older dialog stays the latest until a new one
     * is created, which lets assertSame prove that no new prompt appeared.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun AlertDialog.tap(button: Int) {
        getButton(button).performClick()
        Started.idle()
    }

    /**
     * Row 0 is the header, which holds the apply button and the menu.
     */
    private fun MainScreen.tap(id: Int) {
        rows()[0].findViewById<View>(id).performClick()
        Started.idle()
    }

    /**
     * Each call takes one started intent off Robolectric's queue, so consecutive calls see
     * consecutive starts.
     */
    private fun MainScreen.started(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun applyWithoutALauncherShowsAnErrorOnlineAndTryAgainOffline() {
        // An empty launcher name in the catalogue makes apply show the launcher error while
        // online. With the network off, the internet error shows instead, and its positive button
        // reloads, here picking up the Forest catalogue.
        Started.serve(catalogue(theme("Ocean", "theme.ocean"), launcher = ""))
        val online = Started.start()
        online.tap(R.id.button)
        assertEquals(app.getString(R.string.error_launcher_label), shadowOf(dialog()).message)

        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        network.setDefaultNetworkActive(false)
        val offline = Started.start()
        offline.tap(R.id.button)
        assertEquals(app.getString(R.string.error_internet_label), shadowOf(dialog()).message)
        network.setDefaultNetworkActive(true)
        Started.serve(catalogue(theme("Forest", "theme.forest")))
        dialog()!!.tap(AlertDialog.BUTTON_POSITIVE)
        Started.waitForLoad(offline)
        assertEquals(listOf("Forest"), offline.titles())
    }

    @Test
    fun applyStartsAnInstalledLauncherElseOffersItsStorePage() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val missing = Started.start()
        missing.tap(R.id.button)
        dialog()!!.tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=${Started.LAUNCHER}", missing.started().dataString)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(app.packageName, clipboard.primaryClip!!.getItemAt(0).text)

        // A rate count of 2 lets the later assert of 0 show that applying resets it.
        Started.install(Started.LAUNCHER)
        pref.edit().putInt(AppHelper.KEY_RATE_COUNT, 2).apply()
        val installed = Started.start()
        installed.tap(R.id.button)
        // The apply intent carries the catalogue's action, targets the launcher and passes this
        // app's package name. The screen then stores the apply time and finishes.
        val intent = installed.started()
        assertEquals(Started.ACTION, intent.action)
        assertEquals(Started.LAUNCHER, intent.`package`)
        assertEquals(app.packageName, intent.getStringExtra("package"))
        assertTrue(pref.getLong(AppHelper.KEY_APPLY_TIME, 0) > 0)
        assertEquals(0, pref.getInt(AppHelper.KEY_RATE_COUNT, -1))
        assertTrue(installed.isFinishing)
    }

    @Test
    fun tappingAThemeOpensItsStorePage() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val activity = Started.start()
        // rows()[1] is the first theme row, below the header.
        activity.rows()[1].performClick()
        assertEquals("market://details?id=theme.ocean", activity.started().dataString)
    }

    @Test
    fun menuOpensPolicySharesRatesAndHidesOnATouch() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val activity = Started.start()
        val menu = activity.rows()[0].findViewById<View>(R.id.menu_layout)
        activity.tap(R.id.menu_button)
        assertEquals(View.VISIBLE, menu.visibility)
        activity.tap(R.id.read)
        assertEquals("http://policy.example/privacy-policy", activity.started().dataString)
        assertEquals(View.GONE, menu.visibility)

        activity.tap(R.id.share)
        // Share starts a chooser, so the share intent itself sits in EXTRA_INTENT.
        val shared = activity.started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val link = "https://play.google.com/store/apps/details?id=${app.packageName}"
        assertEquals(app.getString(R.string.send_message, link), shared.getStringExtra(Intent.EXTRA_TEXT))

        activity.tap(R.id.rate)
        assertEquals(app.getString(R.string.rate_label), shadowOf(dialog()).message)

        activity.tap(R.id.menu_button)
        // A down event on the grid is expected to hide the open menu.
        activity.recycler().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(View.GONE, menu.visibility)
    }

    @Test
    fun ratingPromptFollowsAnApplyAtMostHourlyUntilRated() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        // A fresh apply time makes the next start show the rating prompt, which raises the rate
        // count to 1.
        pref.edit().putLong(AppHelper.KEY_APPLY_TIME, System.currentTimeMillis()).apply()
        Started.start()
        val first = dialog()!!
        assertEquals(app.getString(R.string.rate_label), shadowOf(first).message)
        assertEquals(1, pref.getInt(AppHelper.KEY_RATE_COUNT, 0))
        first.tap(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(first.isShowing)
        // Starting right after declining shows no new dialog, because the show time just stored
        // holds the prompt back.
        Started.start()
        assertSame(first, dialog())

        // Zeroing the show time lifts that hold, so a new dialog appears.
        pref.edit().putLong(AppHelper.KEY_RATE_SHOW_TIME, 0).apply()
        val activity = Started.start()
        val second = dialog()!!
        assertNotSame(first, second)
        second.tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=${app.packageName}", activity.started().dataString)
        // Even with the hold lifted, no prompt follows once the user has accepted rating.
        pref.edit().putLong(AppHelper.KEY_RATE_SHOW_TIME, 0).apply()
        Started.start()
        assertSame(second, dialog())
    }

    @Test
    fun noRatingPromptOnAScreenLeftWhileLoading() {
        val gate = CountDownLatch(1)
        // The gate holds the server's answer until back has been pressed, so the load ends on a
        // screen already left, where no prompt may appear.
        Started.serve(catalogue(theme("Ocean", "theme.ocean")), gate)
        pref.edit().putLong(AppHelper.KEY_APPLY_TIME, System.currentTimeMillis()).apply()
        val activity = Started.start(wait = false)
        activity.onBackPressed()
        gate.countDown()
        Started.waitForLoad(activity)
        assertNull(dialog())
    }

    @Test
    fun backClosesTheMenuThenThePagerThenLeaves() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val activity = Started.start()
        activity.tap(R.id.menu_button)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.rows()[0].findViewById<View>(R.id.menu_layout).visibility)

        // Tapping the first preview opens the full-screen pager; back closes it before a further
        // back leaves.
        activity.rows()[0].findViewById<RecyclerView>(R.id.rec_screen).getChildAt(0).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pager_root).visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pager_root).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
