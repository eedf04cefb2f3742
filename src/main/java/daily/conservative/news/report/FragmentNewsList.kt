/*
 * Shows a list of news links that is kept in shared preferences and refreshed from the network.
 * onViewCreated turns the saved JSON back into a list and binds it through a NewsAdapter to the
 * RecyclerView. onActivityCreated then starts a NewsLoadTask, which fetches and parses the feed
 * off the main thread and swaps a non-empty result into the adapter; the refresh menu item starts
 * another such task. onStop writes the adapter's current list back under the same preference key.
 * The task and adapter reach the fragment only through weak references and check that it is
 * present and not detached before using it.
 */
package daily.conservative.news.report

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import daily.conservative.news.report.premium.R
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import unnamed.AppVersion
import unnamed.FeedUrls
import unnamed.Link

class FragmentNewsList : Fragment() {
    /**
     * Assigned in onCreateView, which runs before onViewCreated and onStop read it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Created in onViewCreated; onStop and NewsLoadTask.onPostExecute both read it, so they rely
     * on the view having been created first.
     */
    private lateinit var feedAdapter: FragmentNewsList.NewsAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so feedAdapter exists by the time the result is delivered;
        // false is the first execute argument, recorded by the task as forceReload.
        NewsLoadTask(WeakReference(this)).execute(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.refresh, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set here rather than later because onViewCreated reads it straight after the view is
        // inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val activity = activity
        if (activity is HomeActivity) {
            // Expands the app bar at once, without animation, when the host is HomeActivity.
            activity.findViewById<AppBarLayout>(R.id.appbar).setExpanded(true, false)
        }
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id._refresh) {
            // Same task as at start-up, but with true as the first argument.
            NewsLoadTask(WeakReference(this)).execute(true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // The read and search items from the shared menu are hidden on this screen.
        menu?.findItem(R.id.menu_read)?.let {
            it.isVisible = false
        }
        menu?.findItem(R.id.menu_search)?.let {
            it.isVisible = false

        }
        super.onPrepareOptionsMenu(menu)

    }

    override fun onStop() {
        // The list shown now is saved as JSON, so the next onViewCreated can show it before any
        // network result arrives.
        val feedJson = Gson().toJson(feedAdapter.newsList)
        val editor = prefs.edit()
        editor?.putString(FeedUrls.getSourceTag(FeedUrls.FeedSource.NEWSLIST), feedJson)
        editor?.apply()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing key and a value that Gson cannot parse both end in an empty list.
        val feedListData = prefs.getString(FeedUrls.getSourceTag(FeedUrls.FeedSource.NEWSLIST), null)
        var feedList: List<Link>
        if (feedListData != null) {
            try {
                // FeedTypeToken carries the full List<Link> type, which Gson needs because the
                // generic argument is erased at runtime.
                feedList = Gson().fromJson(feedListData, FragmentNewsList.FeedTypeToken().type)
            } catch (ex: Exception) {
                feedList = ArrayList<Link>()
            }
        } else {
            feedList = ArrayList<Link>()
        }

        feedAdapter = FragmentNewsList.NewsAdapter(feedList, WeakReference(this))

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView.adapter = feedAdapter
    }

    /**
     * doInBackground returns the parsed list on a worker thread, and onPostExecute applies it on
     * the main thread.
     */
    class NewsLoadTask(private val fragmentReference: WeakReference<FragmentNewsList>): AsyncTask<Boolean,Void,List<Link>>(){
        private var forceReload: Boolean = false

        /**
         * Expects an object holding the arrays "site" and "author"; all sites are added first,
         * then all authors, each numbered by a running count. With 3 sites and 2 authors, the
         * sites get 0 to 2 and the authors 3 to 4. If either array is missing, a JSONException is
         * thrown, which loadNews catches.
         */
        private fun parseNews(jsonData:String):List<Link>{
            val returnList = ArrayList<Link>()
            val news = JSONObject(jsonData)
            val sites = news.getJSONArray("site")
            val authors = news.getJSONArray("author")
            var count = 0;
            for (i in 0 until sites.length()){
                returnList.add(Link(sites.get(i) as JSONObject,count))
                ++count
            }
            for (i in 0 until authors.length()){
                returnList.add(Link(authors.get(i) as JSONObject,count))
                ++count
            }
            return returnList
        }

        private fun loadNews(forceLoad: Array<out Boolean?>): List<Link> {
            // Returns the response body as text. It returns null when the fragment is gone or
            // detached, when the body is absent, or on any exception. The connect timeout is 5
            // seconds, and the User-Agent is "REPORT" followed by the app's version code.
            fun fetchUrl(): String? {
                return try {
                    val url = FeedUrls.getFeedUrl(FeedUrls.FeedSource.NEWSLIST)
                    val fragment = fragmentReference.get()
                    if (fragment != null && !fragment.isDetached) {
                        val client = OkHttpClient.Builder()
                                .connectTimeout(5, TimeUnit.SECONDS)
                                .build()
                        val request = Request.Builder()
                                .url(url)
                                .addHeader("User-Agent", "REPORT" + AppVersion.getVersionCode(fragment.context))
                                .build()
                        val response = client.newCall(request).execute()
                        response.body()?.string()
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }

            // Empty fallback, returned whenever nothing could be fetched or parsed.
            val feedData = ArrayList<Link>()
            val fragment = fragmentReference.get()
            if (fragment != null && !fragment.isDetached) {
                // Takes the first argument given to execute.
                forceReload = forceLoad[0] as Boolean
                val data = fetchUrl()
                if (data != null) {
                    // A document that does not parse gives an empty list, so the cached list stays.
                    try {
                        return parseNews(data)
                    } catch (ex: Exception) {
                    }
                }
            }
            return feedData
        }

        override fun doInBackground(vararg params: Boolean?): List<Link> {
            return loadNews(params)
        }

        override fun onPostExecute(result: List<Link>) {
            val fragment = fragmentReference.get()
            if (fragment != null && !fragment.isDetached) {
                // An empty result means the fetch failed, the parse failed, or the feed held no
                // items.
                if (result.isEmpty()) {
                    // Nothing was loaded; the list already shown stays as it is
                } else {
                    // The list is replaced whole, and notifyDataSetChanged redraws every row.
                    fragment.feedAdapter.newsList = result
                    fragment.feedAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Each row shows a link's title and URL, and a tap opens it; newsList is a var so NewsLoadTask
     * can replace it.
     */
    class NewsAdapter(var newsList: List<Link>, private val fragmentReference: WeakReference<FragmentNewsList>): RecyclerView.Adapter<NewsAdapter.NewsViewHolder>(){
        class NewsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            val titleView:TextView = itemView.findViewById(R.id.title)
            val urlView:TextView = itemView.findViewById(R.id.url)
        }

        /**
         * The position is fixed when the row is bound, but newsList is read at click time, so a
         * replaced list is indexed by the same position.
         */
        class ItemClickListener(private val adapter: NewsAdapter, private val position: Int): View.OnClickListener {
            override fun onClick(view: View) {
                val fragment = adapter.fragmentReference.get()
                if (fragment != null && !fragment.isDetached) {
                    // ACTION_VIEW on the link's URI lets the system choose the app that opens it.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(adapter.newsList[position].link))
                    fragment.startActivity(intent)

                }
            }
        }

        override fun getItemCount(): Int {
            return newsList.size
        }

        override fun onBindViewHolder(feedViewHolder: NewsViewHolder, position: Int) {
            feedViewHolder.titleView.text = newsList[position].title
            feedViewHolder.urlView.text = newsList[position].link
            // A new listener is set on every bind, so a recycled row always carries its current
            // position.
            feedViewHolder.itemView.setOnClickListener(ItemClickListener(this,position))

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.news_list_item,parent,false)
            return NewsViewHolder(view)
        }
    }

    class FeedTypeToken: TypeToken<List<Link>>()
}
