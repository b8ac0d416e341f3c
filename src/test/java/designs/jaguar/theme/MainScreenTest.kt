/*
 * Checks the screen's first state and the load that follows. While the gate holds the server's
 * answer, row 0 is the header with its apply button and row 1 is a loader animation. After the
 * gate is released, the served themes replace the loader, in order.
 */
package designs.jaguar.theme

import android.widget.Button
import com.example.po12.R
import designs.jaguar.theme.Started.rows
import designs.jaguar.theme.Started.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /** The app's start: run it alone with `mvn -B test -Dtest=MainScreenTest`. */
    @Test
    fun startsWithHeaderAndLoaderThenShowsTheServedThemes() {
        val gate = CountDownLatch(1)
        Started.serve(Started.catalogue(Started.theme("Ocean", "theme.ocean"), Started.theme("Forest", "theme.forest")), gate)
        // wait = false returns before the load ends, so the loader can still be seen.
        val activity = Started.start(wait = false)
        Started.idle()

        val rows = activity.rows()
        assertNotNull(rows[0].findViewById<Button>(R.id.button))
        assertNotNull(rows[1].findViewById(R.id.animation_view))

        gate.countDown()
        Started.waitForLoad(activity)
        assertEquals(listOf("Ocean", "Forest"), activity.titles())
    }
}
