package designs.jaguar.theme

import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.design.app.AppHelper
import com.example.po12.R
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CountDownLatch

/** Shared by the tests: a catalogue served on 127.0.0.1, and MainScreen started as Android starts it. */
object Started {
    const val LAUNCHER = "launcher.example"
    const val ACTION = "launcher.example.APPLY_THEME"

    /**
     * The thumb is a bundled asset, so images load without the network.
     */
    fun theme(title: String, pack: String, downloads: Int = 700) =
        """{"title":"$title","pack":"$pack","thumb":"file:///android_asset/screen/screen_1.webp","dl_count":$downloads,"time":1}"""

    fun catalogue(vararg themes: String, launcher: String = LAUNCHER) =
        """{"base":"${Base64.getEncoder().encodeToString("$launcher-$ACTION".toByteArray())}",
           "themes":[${themes.joinToString(",")}]}"""

    /** Points the app at [json] served on 127.0.0.1 (a closed port when null); the gate holds the answer back. */
    fun serve(json: String?, gate: CountDownLatch = CountDownLatch(0)) {
        // Port 1 is closed, so a null json makes the fetch fail. It is set before returning so
        // that a server from an earlier test is not reused.
        AppHelper.CATALOGUE_URL = "http://127.0.0.1:1/infolist.json"
        if (json == null) return
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/infolist.json") { exchange ->
            gate.await()
            val body = json.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        AppHelper.CATALOGUE_URL = "http://127.0.0.1:${server.address.port}/infolist.json"
    }

    /** Starts MainScreen in a fresh process's state; [wait] waits for the catalogue load to end. */
    fun start(wait: Boolean = true): MainScreen {
        // AppHelper's statics outlive each test in the same JVM, so they are reset here as a new
        // process would have them.
        AppHelper.PNAME = ""
        AppHelper.IACTION = ""
        AppHelper.downloads = 500
        val activity = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        if (wait) waitForLoad(activity)
        return activity
    }

    fun waitForLoad(activity: MainScreen) {
        val adapter = activity.recycler().adapter as AppHelper.RecyclerAdapter
        waitFor { !adapter.loading }
        idle()
    }

    /** Runs the main looper until [done], for five seconds at most. */
    fun waitFor(done: () -> Boolean) {
        // 250 steps of 20 ms give five seconds; on timeout it returns quietly and the caller's
        // assertion fails.
        for (i in 0 until 250) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    fun install(pack: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = pack })

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun MainScreen.recycler(): RecyclerView = findViewById(R.id.recycler)

    /** The grid's rows as they are laid out now. */
    fun MainScreen.rows(): List<View> = recycler().let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) } }

    /**
     * Rows without a title, such as the header and the loader, are skipped.
     */
    fun MainScreen.titles() = rows().mapNotNull { it.findViewById<TextView>(R.id.item_title)?.text?.toString() }
}
