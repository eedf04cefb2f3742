/*
 * Shows one news feed as five swipeable tab pages that all share a single NewsAdapter, each page
 * selecting a different slot filter. The article list is cached as JSON in SharedPreferences under
 * a per-feed key; it is restored in onViewCreated and saved again in onStop. FetchNewsTask
 * downloads the feed on a worker thread, first from the primary URL and then from the backup. It
 * parses the JSON into Article objects, updates the shared config object, and hands the list back
 * to the adapter on the main thread. The lifecycle order matters: prefs is set in onCreateView,
 * newsAdapter in onViewCreated, and later callbacks rely on both.
 */
package daily.conservative.news.report

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import daily.conservative.news.report.premium.R

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import unnamed.AppVersion
import unnamed.DrudgeConfig
import unnamed.DrudgeConfig.Article
import unnamed.DrudgeConfig.Article.Slot
import unnamed.FeedUrls
import unnamed.NewsAdapter
import unnamed.NewsAdapter.NewsClickListener

/**
 * Acts as the click listener for NewsAdapter, so article taps come back through onNewsClick.
 */
class FragmentTabStyle : Fragment(), NewsClickListener {
    /**
     * Assigned in onViewCreated. onStop, the options menu and FetchNewsTask all read it from then
     * on, so none of them may run before the view exists.
     */
    private lateinit var newsAdapter: NewsAdapter
    /**
     * Assigned in onCreateView, which runs before onViewCreated reads the column and cache keys.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Replaced in onCreate by the "feed" argument. It picks the cache key in prefs and the primary
     * and backup URLs.
     */
    private var feed = FeedUrls.FeedSource.DRUDGE

    /**
     * The verbose flag comes from the "F" key of the last parsed feed. When it is set, URLs
     * containing the checked substring open in an external ACTION_VIEW activity. Every other case,
     * including a null URL, navigates to the detail destination with the title and URL in the
     * bundle.
     */
    override fun onNewsClick(title: String?, url: String?) {
        if (DrudgeConfig.verbose) {
            if (url != null && url.contains("drudge")) {
                val myIntent = Intent(Intent.ACTION_VIEW)
                myIntent.data = Uri.parse(url)
                startActivity(myIntent)
            } else {
                Navigation.findNavController(activity!!, R.id.my_nav_host_fragment)
                    .navigate(R.id.action_tabFragment_to_detailActivity, Bundle().apply {
                        putString("news_title", title)
                        putString("news_url", url)
                    })
            }
        } else {
            Navigation.findNavController(activity!!, R.id.my_nav_host_fragment).navigate(R.id.action_tabFragment_to_detailActivity, Bundle().apply {
                putString("news_title", title)
                putString("news_url", url)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The string must match an enum constant name exactly, because valueOf accepts no
            // other value.
            it.getString("feed", "DRUDGE").let { name ->
                feed = FeedUrls.FeedSource.valueOf(name)
            }
        }
        // Without this call, onCreateOptionsMenu is never invoked and the refresh menu does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater?) {
        menuInflater?.inflate(R.menu.refresh, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Refresh passes true, so the "refresh done" snackbar still shows when nothing new arrives.
     * "Mark all read" falls through to super, which supplies the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id._refresh -> {
                FetchNewsTask(this).execute(true)
                return true
            }
            R.id.menu_read -> {
                newsAdapter.markAllRead()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves the adapter's current items under the feed's tag, so the next onViewCreated can show
     * them without a network call.
     */
    override fun onStop() {
        super.onStop()
        val gson = Gson()
        val jsonItems = gson.toJson(newsAdapter.items)
        prefs.edit()?.putString(FeedUrls.getSourceTag(feed), jsonItems)?.apply()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewPager = view.findViewById<ViewPager>(R.id.pager)
        // The column preference is stored as a string. It sets both the starting slot filter and
        // the starting page; for example "2" gives Slot.values()[2] and currentItem 2.
        val prefCol = (prefs.getString("column", "4") ?: "4").toInt()
        val slot = Slot.values()[prefCol]
        val jsonItems = prefs.getString(FeedUrls.getSourceTag(feed), null)
        // A missing cache entry or cached JSON that fails to parse both give an empty list.
        val items: List<Article> = if (jsonItems == null) ArrayList() else {
            try {
                Gson().fromJson(jsonItems, object : TypeToken<List<Article>>() {}.type)
            } catch (ex: Exception) {
                ArrayList()
            }
        }
        newsAdapter = NewsAdapter(prefs, this, items, slot)
        viewPager.apply {
            adapter = NewsPagerAdapter()
            view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
            currentItem = prefCol
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                // Maps page index to slot filter in order, 0 to FIRST through 4 to FIFTH. Any
                // other index would fall back to THIRD.
                override fun onPageSelected(position: Int) {
                    newsAdapter.setFilter(
                        when (position) {
                            0 -> Slot.FIRST
                            1 -> Slot.SECOND
                            2 -> Slot.THIRD
                            3 -> Slot.FOURTH
                            4 -> Slot.FIFTH
                            else -> Slot.THIRD
                        }
                    )
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }
        // Fetches on start when fewer than five items are cached or the "update" preference
        // (default true) is on. Passing false keeps an empty result from showing the refresh
        // snackbar.
        if (newsAdapter.itemCount < 5 || prefs.getBoolean("update", true)) {
            FetchNewsTask(this).execute(false)
        }
    }

    /**
     * Holds the fragment only weakly so the task does not keep it alive. Each stage re-checks that
     * it still exists and is not detached before touching it.
     */
    private class FetchNewsTask(fragment: FragmentTabStyle) : AsyncTask<Boolean?, Void?, List<Article>>() {
        private val fragmentRef: WeakReference<FragmentTabStyle> = WeakReference<FragmentTabStyle>(fragment)
        /**
         * Set from the first execute argument on the worker thread and read later in
         * onPostExecute.
         */
        private var showErrors = false
        /**
         * Returns null when the fragment is gone. Connection or HTTP failures surface as
         * exceptions, which loadNews uses to switch to the backup URL. The connection is closed in
         * finally in both cases.
         */
        private fun fetchUrl(url: String): String? {
            val fragment = fragmentRef.get()
            return if (fragment != null && !fragment.isDetached) {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 5000
                    connection.addRequestProperty("User-Agent", "daily.cnews.report:" + AppVersion.getVersionCode(fragment.context))
                    val inputStream = BufferedInputStream(connection.inputStream)
                    val remoteResult = inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
                    inputStream.close()
                    remoteResult
                } finally {
                    connection.disconnect()
                }
            } else null
        }

        /**
         * Tries the primary URL, and if that throws, tries the backup URL and then posts the error
         * message. It returns an empty list when the fragment is gone, both fetches fail, or the
         * content does not parse.
         */
        private fun loadNews(vararg params: Boolean?): List<Article> {
            val result: MutableList<Article> = ArrayList()
            val fragment = fragmentRef.get()
            if (fragment != null && !fragment.isDetached) {
                showErrors = params[0] as Boolean
                var content: String? = null
                try {
                    content = fetchUrl(FeedUrls.getFeedUrl(fragment.feed))
                } catch (ex: Exception) {
                    try {
                        content = fetchUrl(FeedUrls.getBackupUrl(fragment.feed))
                        // Report the primary fetch failure to the backup server
                        val url = URL("https://backup.headlines.example/error")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.addRequestProperty("User-Agent", "daily.cnews.report" + AppVersion.getVersionCode(fragment.context))
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.doInput = true
                        // Encodes the exception message as a single form field, for example
                        // "err=timeout".
                        val query = Uri.Builder().appendQueryParameter("err", ex.message).build().encodedQuery
                        val os = conn.outputStream
                        val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                        writer.write(query)
                        writer.flush()
                        writer.close()
                        os.close()
                        // The body goes out only when the answer is asked for.
                        conn.responseCode
                        conn.disconnect()
                    } catch (ex: Exception) {
                        Log.e("REPORT", "Failed secondary remote fetch", ex)
                        // Only a failed backup fetch is shown; a failed error report is not.
                        if (content == null) fragment.activity?.runOnUiThread {
                            fragment.view?.let {
                                Snackbar.make(it, R.string.refresh_load_failure, Snackbar.LENGTH_INDEFINITE).setAction(
                                    R.string.refresh_load_failure_question,
                                    View.OnClickListener { FetchNewsTask(fragment).execute(false) }
                                ).setActionTextColor(Color.RED).show()
                            }
                        }
                    }
                }
                if (content != null) {
                    // A document that does not parse leaves the shown list as it is.
                    try {
                        return parseNews(fragment, content)
                    } catch (ex: Exception) {
                        Log.e("REPORT", "Failed to parse the news", ex)
                    }
                }
            }
            return result
        }

        /**
         * Runs on the AsyncTask worker thread, so loadNews must not touch views directly and posts
         * to the UI thread when it needs to.
         */
        protected override fun doInBackground(vararg params: Boolean?): List<Article> {
            return loadNews(*params)
        }

        /**
         * Runs on the main thread. A non-empty result replaces the adapter's items, and the
         * snackbar shows only if items were already there. An empty result shows it only for a
         * user-requested refresh over an existing list.
         */
        override fun onPostExecute(result: List<Article>) {
            val fragment = fragmentRef.get()
            if (fragment != null && !fragment.isDetached) {
                if (result.isNotEmpty()) {
                    if (getAdapter(fragment).itemCount > 0) {
                        showRefreshSnackbar(fragment)
                    }
                    getAdapter(fragment).setItems(result)
                    getAdapter(fragment).notifyDataSetChanged()
                } else if (getAdapter(fragment).itemCount > 0 && showErrors) {
                    showRefreshSnackbar(fragment)
                }
            }
        }
    }

    /**
     * Builds each page as its own RecyclerView. All pages are bound to the same NewsAdapter, whose
     * filter changes when a page is selected.
     */
    inner class NewsPagerAdapter : PagerAdapter() {
        /**
         * Shared across pages so item views can be reused between the pages' RecyclerViews.
         */
        private val viewPool = RecyclerView.RecycledViewPool()

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            // The page key is the layout view itself; anything that is not a View becomes null.
            container.removeView(any as? View)
        }

        override fun getCount(): Int {
            // Must stay in step with the five titles below and the five cases in onPageSelected.
            return 5
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> context?.resources?.getString(R.string.tab_0)
                1 -> context?.resources?.getString(R.string.tab_1)
                2 -> context?.resources?.getString(R.string.tab_2)
                3 -> context?.resources?.getString(R.string.tab_3)
                4 -> context?.resources?.getString(R.string.tab_4)
                else -> ""
            }
        }

        /**
         * Returns the inflated layout as the page key, which isViewFromObject then matches by
         * identity.
         */
        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            val layout = inflater.inflate(R.layout.recyclerview_content, collection, false) as ViewGroup
            val recyclerView = layout.findViewById<RecyclerView>(R.id.list_view)
            val layoutManager = LinearLayoutManager(context)
            recyclerView.apply {
                setRecycledViewPool(viewPool)
                this.layoutManager = layoutManager
                adapter = getAdapter(this@FragmentTabStyle)
            }
            collection.addView(layout)
            return layout
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }
    }

    companion object {
        /**
         * Gives the nested task and companion helpers access to the private lateinit field; it
         * throws if onViewCreated has not yet run.
         */
        private fun getAdapter(fragment: FragmentTabStyle): NewsAdapter {
            return fragment.newsAdapter
        }

        @Throws(Exception::class)
        private fun parseNews(fragment: FragmentTabStyle, raw: String?): List<Article> {
            val articles: MutableList<Article> = ArrayList()
            val json = JSONObject(raw)
            val data = json.getJSONArray("R")
            // Collects the hrefs of currently highlighted items so the highlight carries over to
            // matching articles after a refresh.
            val visited: MutableMap<String, Boolean> = HashMap()
            if (getAdapter(fragment).items != null) {
                for (item in getAdapter(fragment).items) {
                    if (item.highlighted) {
                        visited[item.href!!] = true
                    }
                }
            }
            DrudgeConfig.articleBaseUrl = json.getString("H")
            DrudgeConfig.primarySiteId = (if (json.has("A")) json.getString("A") else null) ?: DrudgeConfig.primarySiteId
            DrudgeConfig.secondarySiteId = (if (json.has("B")) json.getString("B") else null) ?: DrudgeConfig.secondarySiteId
            DrudgeConfig.enabled = if (json.has("N")) json.getBoolean("N") else true
            DrudgeConfig.reportTag = json.getString("C")
            DrudgeConfig.verbose = json.has("F") && json.getBoolean("F")
            // i counts across all slots while currentSlot is the outer index. With R =
            // [[a,b],[c]], a gets (0,0), b gets (0,1) and c gets (1,2).
            var i = 0
            var currentSlot = 0
            while (currentSlot < data.length()) {
                val slot = data.getJSONArray(currentSlot)
                for (j in 0 until slot.length()) {
                    val article = Article(slot.getJSONObject(j), currentSlot, i)
                    if (visited.containsKey(article.href)) {
                        article.highlighted = true
                    }
                    articles.add(article)
                    i++
                }
                currentSlot++
            }
            return articles
        }

        /**
         * Does nothing when the view is gone; otherwise shows a short confirmation with no action.
         */
        private fun showRefreshSnackbar(fragment: FragmentTabStyle) {
            fragment.view?.let {
                Snackbar.make(it, R.string.refresh_done, Snackbar.LENGTH_SHORT).apply {
                    setActionTextColor(Color.RED)
                    show()
                }
            }
        }
    }
}
