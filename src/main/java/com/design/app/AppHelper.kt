/*
 * Runs one activity's screen: a splash ad, then a three-column grid whose first row is a header
 * with screenshot previews and an apply button, and whose other rows list catalogue entries read
 * from a remote JSON file and cached in the app's cache directory. The activity must call created
 * before backPressed or anything that reaches the lazily found views, because those lookups need
 * the content view that created sets. A background load fills the list and, through parse, the
 * shared companion values PNAME, IACTION and downloads, which the header and onApplyTap later
 * read. Timestamps and a counter in shared preferences decide when the rating dialog appears.
 */
package com.design.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import com.design.app.widget.ViewPager2
import com.example.po12.R
import com.startapp.sdk.ads.splash.SplashConfig
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK

import java.io.File
import java.net.URL
import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Wraps the host activity; Header reaches back into it for pagerRoot, pager, menuLayout and
 * onApplyTap.
 */
class AppHelper(val activity: Activity) {

    /**
     * Holds the apply time, rate time, last prompt time and prompt count that readPreference
     * combines.
     */
    private val pref = activity.getSharedPreferences("application_preference", Context.MODE_PRIVATE)
    /**
     * These lookups run on first access, so they must come after created has called
     * setContentView.
     */
    private val recyclerView: RecyclerView by lazy { activity.findViewById(R.id.recycler) }
    private val pagerRoot: FrameLayout by lazy { activity.findViewById(R.id.pager_root) }
    private val pager: ViewPager2 by lazy { activity.findViewById(R.id.pager) }
    private val adapter: RecyclerAdapter by lazy { RecyclerAdapter() }

    /**
     * Set from preferences in created, checked once the catalogue load finishes, and cleared by
     * markRatingPref so the prompt appears at most once per load cycle.
     */
    var canShowPopup = false
    /**
     * Assigned by each Header as it is created; it stays null until the header row has been built.
     */
    var menuLayout: LinearLayout? = null

    init {
        // Initialising in the constructor makes the SDK ready before preCreated shows the splash.
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID")
    }

    /**
     * Passes the saved-state bundle through to the splash call, which draws the custom splash
     * layout.
     */
    fun preCreated(bundle: Bundle?) {
        val config = SplashConfig()
        config.setCustomScreen(R.layout.screen_splash)
        config.setTheme(SplashConfig.Theme.USER_DEFINED)
        StartAppAd.showSplash(activity, bundle, config)
    }

    fun created() {
        activity.setContentView(R.layout.screen_main)
        val manager = GridLayoutManager(activity, 3)
        // The header row spans the whole grid width
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Loader (1), item (3) and empty (4) rows take one column each, so with five items
                // row two holds items one to three and row three holds items four and five.
                return if (adapter.getItemViewType(position) == 2) 3 else 1
            }
        }
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        listenTouch()
        // Full-size pager; tapping a large preview hides the pager overlay again.
        pager.adapter = ScreensAdapter(false) { _, _ ->
            pagerRoot.visibility = View.GONE
        }
        // load only schedules work, and its main-thread completion cannot run until created
        // returns, so canShowPopup is already read when the completion checks it.
        adapter.load()
        canShowPopup = readPreference()
    }

    private fun listenTouch() {
        // Returning hideMenu's result consumes the touch only when it closed an open menu;
        // otherwise the list scrolls normally.
        recyclerView.setOnTouchListener {  _, _ ->
            hideMenu()
        }
    }

    /**
     * Returns true only when it actually hid a visible menu, which lets callers tell whether the
     * event was used.
     */
    private fun hideMenu(): Boolean {
        menuLayout?.run {
            if (visibility == View.VISIBLE) {
                visibility = View.GONE
                return true
            }
        }
        return false
    }

    /**
     * A blank PNAME means no catalogue has supplied it yet, so an error dialog appears instead,
     * offering a retry load when offline. If the package is installed, its IACTION activity is
     * started and every activity in this task is finished; a failed launch falls through to the
     * install dialog.
     */
    private fun onApplyTap() {
        if (PNAME.isNullOrBlank())
            // Both branches show a dialog and evaluate to Unit, so this returns before reaching
            // PNAME!!.
            return if (activity.isOnline()) {
                val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.error_title_label)
                    .setMessage(R.string.error_launcher_label)
                    .setPositiveButton(android.R.string.ok, null)
                builder.create().show()
            } else {
                val builder = AlertDialog.Builder(activity)
                    .setTitle(R.string.error_title_label)
                    .setMessage(R.string.error_internet_label)
                    .setPositiveButton(R.string.tryagain_button_label) { _, _ -> adapter.load() }
                    .setNegativeButton(R.string.cancel_button_label, null)
                builder.create().show()
            }

        // PNAME is non-null here because the null or blank case returned above.
        if (isInstalled(activity, PNAME!!)) {
            try {
                val packageIntent = Intent(IACTION)
                packageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                packageIntent.setPackage(PNAME)
                // Passes this app's own package name so the receiving app knows which package
                // started it.
                packageIntent.putExtra("package", activity.packageName)
                activity.startActivity(packageIntent)
                // A fresh apply time makes readPreference true on the next start, and resetting
                // the count allows the prompt again.
                pref.edit().putLong(KEY_APPLY_TIME, System.currentTimeMillis()).putInt(KEY_RATE_COUNT, 0).apply()
                activity.finishAffinity()
                return
            } catch (e: Exception) {
            }
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.launcher_title_label)
            .setMessage(R.string.launcher_label)
            .setPositiveButton(R.string.ok_button_label) { _, _ -> install(PNAME!!) }
            .setNegativeButton(R.string.no_button_label, null)

        builder.create().show()
    }

    /**
     * The market scheme fails with an exception when no app handles it; any exception in this
     * block, the clipboard step included, opens the store's web page instead.
     */
    private fun install(pkg: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${pkg}")))
            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                ?.setPrimaryClip(ClipData.newPlainText("package", activity.packageName))
        } catch (e: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${pkg}")))
        }
    }

    /**
     * All four must hold: an apply has happened, it is newer than the last rating tap, at most
     * three prompts have been shown, and the last one was over an hour ago. Example: applied at
     * 5000, rated at 0, count 3, last shown two hours ago gives true; count 4 gives false.
     */
    private fun readPreference(): Boolean {
        val applyTimestamp = pref.getLong(KEY_APPLY_TIME, 0L)
        return applyTimestamp != 0L &&
            applyTimestamp > pref.getLong(KEY_RATE_TIME, 0L) &&
            pref.getInt(KEY_RATE_COUNT, 0) <= 3 &&
            System.currentTimeMillis() - pref.getLong(KEY_RATE_SHOW_TIME, 0L) > DateUtils.HOUR_IN_MILLIS
    }

    /**
     * Stamping the show time enforces the one-hour gap and raising the count caps the prompts,
     * before the dialog appears.
     */
    fun markRatingPref() {
        canShowPopup = false
        pref.edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis())
            .putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1).apply()
        askRating()
    }

    /**
     * Only the positive button stores a rate time; that time is newer than the last apply time, so
     * readPreference stays false until the next apply. Ask later leaves the prompt eligible again
     * after an hour.
     */
    private fun askRating() {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title_label)
            .setMessage(R.string.rate_label)
            .setPositiveButton(R.string.ratenow_button_label) { _, _ ->
                pref.edit().putLong(KEY_RATE_TIME, System.currentTimeMillis()).apply()
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
                } catch (e: Exception) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${activity.packageName}")))
                }
            }
            .setNegativeButton(R.string.ask_later_button_label, null)
        builder.create().show()
    }

    /**
     * Returns true when it consumed the press: first by closing the menu, then by hiding the
     * preview pager. nextInt(4) yields 0 to 3, so the ad call runs on about one press in four.
     */
    fun backPressed(): Boolean {
        if (hideMenu()) return true
        if (pagerRoot.visibility == View.VISIBLE) {
            pagerRoot.visibility = View.GONE
            if (Random.nextInt(4) == 2) {
                StartAppAd.onBackPressed(activity)
            }
            return true
        }
        return false
    }

    /**
     * On API 23 and above it needs the active network to have a Wi-Fi, cellular or Ethernet
     * transport; older releases use the legacy connected flag, and any exception counts as
     * offline.
     */
    fun Context.isOnline(): Boolean {
        try {
            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            return connMgr?.run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val capabilities = getNetworkCapabilities(activeNetwork)
                    capabilities?.let { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } ?: false
                } else {
                    val networkInfo = activeNetworkInfo
                    networkInfo?.isConnected ?: false
                }
            } ?: false
        } catch (e: Exception) { }
        return false
    }

    /**
     * Missing keys become empty strings, 500 downloads or a time of 0.
     */
    fun JSONObject.toItem(): Item {
        val name = optString("title")
        val pack = optString("pack")
        val thumb = optString("thumb")
        val downloads = optInt("dl_count", 500)
        val time = optLong("time", 0)
        return Item(name, pack, thumb, downloads, time)
    }

    /**
     * Position 0 is always the header, and the remaining rows are a loader, a single empty row or
     * one row per item.
     */
    inner class RecyclerAdapter: RecyclerView.Adapter<Holder>() {

        val items = mutableListOf<Item>()

        /**
         * Starts true so the first layout shows the loader row.
         */
        var loading = true

        /**
         * Switches to the loader, then on an IO thread downloads and caches the catalogue, or
         * falls back to the cache, and finally swaps the items in on the main thread.
         */
        fun load() {
            loading = true
            notifyDataSetChanged()
            GlobalScope.launch(Dispatchers.IO) {
                val file = File(activity.cacheDir, "infolist")
                val list = mutableListOf<Item>()
                if (activity.isOnline()) {
                    try {
                        val json = URL(CATALOGUE_URL).readBytes().toString(Charsets.UTF_8)
                        if (json.isNotEmpty()) {
                            // Built only to check that the text parses; a throw here skips the
                            // cache write and keeps the previous cache file.
                            JSONObject(json)
                            file.writeText(json)
                            parse(json, list)
                        }
                    } catch (e: Exception) { }
                }
                // The cache is read when offline, when the download or parse failed, or when
                // parsing gave no uninstalled items.
                if (file.exists() && list.isEmpty()) {
                    val json = file.readText()
                    parse(json, list)
                }
                // Items are changed only on the main thread, where the adapter and dialogs are
                // used.
                launch(Dispatchers.Main) {
                    items.clear()
                    items.addAll(list)
                    loading = false
                    notifyDataSetChanged()
                    // The dialog is shown only while the activity is still alive.
                    if (canShowPopup && items.isNotEmpty() && !activity.isFinishing && !activity.isDestroyed) {
                        markRatingPref()
                    }
                }
            }
        }

        /**
         * Clears the list first, so a second parse from the cache replaces rather than appends. If
         * the decoded text has no '-', PNAME is already set when parts[1] throws, and IACTION
         * keeps its old value.
         */
        fun parse(json: String, list: MutableList<Item>) {
            list.clear()
            try {
                val o = JSONObject(json)
                try {
                    // "base" holds the launcher package and intent action, separated by '-'
                    val encoded = o.getString("base")
                    val decodedBytes = Base64.decode(encoded, Base64.DEFAULT)
                    val parts = String(decodedBytes,  Charsets.UTF_8).split("-")
                    PNAME = parts[0]
                    IACTION = parts[1]
                } catch (e: Exception) { }
                val array = o.optJSONArray("themes")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i).toItem()
                        // Installed themes are left out; the entry for this app's own package
                        // supplies the download count shown in the header.
                        if (!isInstalled(activity, item.pack)) {
                            list.add(item)
                        } else if (activity.packageName == item.pack) {
                            downloads = item.downloads
                        }
                    }
                }
            } catch (e: Exception) { }
        }

        /**
         * While reloading, old items stay, so with five items the count is six and rows one to
         * five all show loaders.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == 0) return 2
            if (loading) return 1
            if (!loading && items.isEmpty()) return 4
            return 3
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return when (viewType) {
                1 -> Holder(LayoutInflater.from(parent.context).inflate(R.layout.loader, parent, false))
                2 -> Header(this@AppHelper, LayoutInflater.from(parent.context).inflate(R.layout.top, parent, false))
                3 -> ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item, parent, false))
                else -> Holder(LayoutInflater.from(parent.context).inflate(R.layout.none, parent, false))
            }

        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (holder is ItemHolder && position > 0) {
                // Subtracting 1 skips the header row at position 0.
                val item = items[position - 1]
                holder.bind(item)
                // Tapping an entry sends the user to the store for that package.
                holder.itemView.setOnClickListener { install(item.pack) }
            } else if (holder is Header) {
                holder.bind()
            }
        }

        override fun getItemCount(): Int {
            // Header plus one loader or empty row.
            if (items.isEmpty()) return 2
            return items.size + 1
        }
    }

    companion object {
        val KEY_APPLY_TIME = "apply_timestamp"
        val KEY_RATE_TIME = "timestamp"
        val KEY_RATE_COUNT = "counting"
        val KEY_RATE_SHOW_TIME = "show_timestamp"

        /**
         * Filled by parse from the catalogue and read by onApplyTap and Header.bind.
         */
        var PNAME: String? = ""
        var IACTION: String? = ""
        // The catalogue's address; runs and tests point it at a server of their own
        var CATALOGUE_URL = "https://203.0.113.10/RestData/infolist.json"
        /**
         * Shown in the header as "500+" until parse finds this app's entry.
         */
        var downloads = 500

        /**
         * Compares strings by equality for both identity and contents.
         */
        val diffCallbacks = object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }
            override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                return oldItem == newItem
            }
        }

        /**
         * Shared base class so the adapter can return header, item and plain rows.
         */
        open class Holder(v: View) : RecyclerView.ViewHolder(v)

        /**
         * Lives in the companion, so it takes the helper explicitly; its init wires the menu,
         * privacy, share and rate buttons.
         */
        class Header(private val appHelper: AppHelper, v: View) : Holder(v) {

            private val headerDownload: TextView = itemView.findViewById(R.id.header_download)
            /**
             * Tapping a small preview shows the full pager opened at the same screenshot.
             */
            private val adapter = ScreensAdapter(true) { p, _ ->
                appHelper.pagerRoot.visibility = View.VISIBLE
                appHelper.pager.setCurrentItem(p)
            }

            init {
                appHelper.menuLayout = itemView.findViewById(R.id.menu_layout)
                itemView.findViewById<View>(R.id.menu_button).setOnClickListener {
                    appHelper.menuLayout?.visibility = View.VISIBLE
                }
                itemView.findViewById<View>(R.id.read).setOnClickListener {
                    try {
                        appHelper.menuLayout?.visibility = View.GONE
                        appHelper.activity.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://policy.example/privacy-policy")))
                    } catch (e: Exception) { }
                }
                itemView.findViewById<View>(R.id.share).setOnClickListener {
                    try {
                        appHelper.menuLayout?.visibility = View.GONE
                        val text = "https://play.google.com/store/apps/details?id=" + appHelper.activity.packageName
                        val shareBody = appHelper.activity.getString(R.string.send_message, text)
                        val sharingIntent = Intent(Intent.ACTION_SEND)
                        sharingIntent.type = "text/plain"
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                        // Lets the user choose the app that shares the store link.
                        appHelper.activity.startActivity(Intent.createChooser(sharingIntent, "Share..."))
                    } catch (e: Exception) { }
                }
                itemView.findViewById<View>(R.id.rate).setOnClickListener {
                    appHelper.askRating()
                }
            }

            /**
             * Attaches the small preview adapter and shows the download count. When PNAME is
             * non-null, the button reads Apply if that package is installed, and "Apply (Ad)" if
             * not.
             */
            fun bind() {
                val rec = itemView.findViewById<RecyclerView>(R.id.rec_screen)
                rec.adapter = adapter
                val button = itemView.findViewById<Button>(R.id.button)
                headerDownload.text = "$downloads+"
                PNAME?.let {
                    if (isInstalled(appHelper.activity, it)) {
                        button.setText(R.string.apply_button_label)
                    } else {
                        button.text = "Apply (Ad)"
                    }
                }
                button.setOnClickListener { appHelper.onApplyTap() }
            }
        }


        /**
         * Always shows three screenshots from assets; small tells apart the header strip from the
         * full pager and is passed on to the tap callback.
         */
        private class ScreensAdapter(val small: Boolean, val onPreviewTap: (Int, Boolean) -> Unit): ListAdapter<String, ScreenHolder>(diffCallbacks) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenHolder {
                return ScreenHolder(LayoutInflater.from(parent.context).inflate(R.layout.screen_item, parent, false), small)
            }
            override fun getItemCount() = 3
            override fun onBindViewHolder(holder: ScreenHolder, position: Int) {
                // Position 0 loads screen/screen_1.webp.
                holder.bind("screen/screen_${position + 1}.webp")
                holder.itemView.setOnClickListener { onPreviewTap.invoke(position, small) }
            }
        }

        /**
         * Small previews use 45% of the screen height, with the width derived from it: a 2000 px
         * screen gives height 900 and width 444. Full previews fill the parent and fit the image
         * inside it.
         */
        class ScreenHolder(v: View, small: Boolean): RecyclerView.ViewHolder(v) {
            private val image = itemView.findViewById<ImageView>(R.id.screen)
            private var cornerSize = 8f
            init {
                val density = v.context.resources.displayMetrics.density
                if (small) {
                    image.layoutParams?.run {
                        val parentHeight = (v.resources.displayMetrics.heightPixels * 0.45f).toInt()
                        width = (parentHeight / 2.027f).toInt()
                        height = parentHeight
                        image.layoutParams = this
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            image.elevation = density * 4f
                            image.translationZ = density * 2f
                        }
                    }
                } else {
                    v.layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT }.also {
                        it.height = ViewGroup.LayoutParams.MATCH_PARENT
                        v.layoutParams = it
                    }
                    image.scaleType = ImageView.ScaleType.FIT_CENTER
                    image.adjustViewBounds = true
                }
                // Corner radius is 8 dp in pixels: 22 at density 2.75.
                cornerSize = 8f * density
            }

            fun bind(path: String) {
                image.load("file:///android_asset/$path") {
                    transformations(RoundedCornersTransformation(cornerSize))
                }
            }
        }


        /**
         * Width is the screen width minus 10 dp each side, divided by 3.2; height is 1.775 times
         * that. At 1080 px and density 3: (1080 - 60) / 3.2 gives 318, and 318 × 1.775 gives 564.
         */
        class ItemHolder(v: View) : Holder(v)  {

            private val imageView = v.findViewById<ImageView>(R.id.item_thumb)
            private val itemTitle = v.findViewById<TextView>(R.id.item_title)
            private val padding = (v.context.resources.displayMetrics.density * 10f).toInt()

            init {
                imageView.layoutParams.also {
                    it.width = ((v.resources.displayMetrics.widthPixels - padding * 2) / 3.2f).toInt()
                    it.height = (it.width * 1.775f).toInt()
                    imageView.layoutParams = it
                }
            }

            fun bind(item: Item) {
                itemTitle.text = item.name
                // Coil fetches the thumbnail from the URL or path given in the catalogue.
                imageView.load(item.thumb)
            }
        }

    }

}

/**
 * getPackageInfo throws when the package is absent, and any exception is reported as not
 * installed.
 */
fun isInstalled(context: Context, pack: String): Boolean {
    try {
        context.packageManager.getPackageInfo(pack, PackageManager.GET_META_DATA)
        return true
    } catch (e: Exception) {
        return false
    }
}
