/*
 * Checks how MainScreen loads, filters, caches and shows the served catalogue. Each test serves
 * JSON built by Started, starts the screen, waits for the load and inspects the grid's rows, the
 * header row and the cache file. Started.start resets AppHelper's static launcher name, action and
 * download count, so the values asserted here come from the load and not from an earlier test.
 */
package designs.jaguar.theme

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.design.app.AppHelper
import com.example.po12.R
import designs.jaguar.theme.Started.catalogue
import designs.jaguar.theme.Started.recycler
import designs.jaguar.theme.Started.rows
import designs.jaguar.theme.Started.theme
import designs.jaguar.theme.Started.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    /**
     * Row 0 is the header; the theme rows follow it.
     */
    private fun MainScreen.header(): View = rows()[0]

    @Test
    fun loadsTheCatalogueLeavingOutInstalledThemesAndCachesIt() {
        Started.install("theme.installed")
        // Mine uses this app's own package and Installed is installed, so only Ocean and Forest
        // are expected. Mine's 1200 downloads still set the header's count.
        val json = catalogue(theme("Ocean", "theme.ocean"), theme("Mine", "com.example.po12", 1200),
            theme("Installed", "theme.installed"), theme("Forest", "theme.forest"))
        Started.serve(json)
        val activity = Started.start()

        assertEquals(listOf("Ocean", "Forest"), activity.titles())
        val thumb = activity.rows()[1].findViewById<ImageView>(R.id.item_thumb)
        // Thumbnails arrive after the load, so the looper is run until the image is set.
        Started.waitFor { thumb.drawable != null }
        assertNotNull(thumb.drawable)
        assertEquals(Started.LAUNCHER, AppHelper.PNAME)
        assertEquals(Started.ACTION, AppHelper.IACTION)
        assertEquals("1200+", activity.header().findViewById<TextView>(R.id.header_download).text.toString())
        // The raw response is cached, unchanged, to infolist in the cache directory.
        assertEquals(json, File(activity.cacheDir, "infolist").readText())
    }

    @Test
    fun showsTheCachedCatalogueWhenTheServerFailsAndNoneWithoutIt() {
        // A null catalogue points the app at a closed port. With no cache, the list shows only the
        // none label; after one good load, the cached catalogue is shown instead.
        Started.serve(null)
        val empty = Started.start()
        assertEquals(listOf(empty.getString(R.string.none_label)), empty.rows().drop(1).map { (it as TextView).text.toString() })

        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        Started.start()
        Started.serve(null)
        assertEquals(listOf("Ocean"), Started.start().titles())
    }

    @Test
    fun aReloadChangesTheListOnlyOnTheMainThread() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val activity = Started.start()
        val adapter = activity.recycler().adapter as AppHelper.RecyclerAdapter
        Started.serve(catalogue(theme("Ocean", "theme.ocean"), theme("Forest", "theme.forest")))
        // load runs in the background. For about a second (50 checks, 20 ms apart) the items list
        // must stay at 1, proving the new list is not set off the main thread; only after the
        // looper runs does it hold both themes.
        adapter.load()
        for (i in 0 until 50) if (adapter.items.size == 1) Thread.sleep(20)
        assertEquals(1, adapter.items.size)
        Started.waitForLoad(activity)
        assertEquals(listOf("Ocean", "Forest"), activity.titles())
    }

    @Test
    fun headerShowsDownloadsPreviewsAndTheApplyLabelForTheLauncher() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val header = Started.start().header()
        // 500 is the download count Started.start resets to, shown with a plus. The label gains
        // (Ad) while the launcher is missing.
        assertEquals("500+", header.findViewById<TextView>(R.id.header_download).text.toString())
        assertEquals("Apply (Ad)", header.findViewById<Button>(R.id.button).text.toString())
        val previews = header.findViewById<RecyclerView>(R.id.rec_screen)
        // The header's preview strip has three items.
        assertEquals(3, previews.adapter!!.itemCount)
        val preview = previews.getChildAt(0).findViewById<ImageView>(R.id.screen)
        Started.waitFor { preview.drawable != null }
        assertNotNull(preview.drawable)

        Started.install(Started.LAUNCHER)
        val installed = Started.start().header()
        assertEquals("Apply", installed.findViewById<Button>(R.id.button).text.toString())
    }

    @Test
    fun tappingAPreviewOpensTheFullScreenPagerAtItAndTappingItClosesIt() {
        Started.serve(catalogue(theme("Ocean", "theme.ocean")))
        val activity = Started.start()
        activity.header().findViewById<RecyclerView>(R.id.rec_screen).getChildAt(1).performClick()
        Started.idle()

        val pagerRoot = activity.findViewById<View>(R.id.pager_root)
        val pager = activity.findViewById<RecyclerView>(R.id.pager)
        assertEquals(View.VISIBLE, pagerRoot.visibility)
        // The pager opens at the tapped preview's position, 1, and a tap on that page hides it
        // again.
        assertEquals(1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        pager.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(View.GONE, pagerRoot.visibility)
    }
}
