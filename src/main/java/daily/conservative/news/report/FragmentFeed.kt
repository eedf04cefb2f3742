/*
 * Shows one news feed in a RecyclerView. The feed source comes from the "feed" argument, and the
 * list is first filled from items cached as JSON in shared preferences. A background task then
 * fetches fresh JSON from a primary URL, falling back to a backup URL, and hands the parsed items
 * back on the main thread to replace the adapter's list. On stop the adapter's items are written
 * back under the source's tag, so they become the cache for the next onViewCreated. prefs is set
 * in onCreateView and adapter in onViewCreated, and both are read later by onStop and
 * onPostExecute.
 */
package daily.conservative.news.report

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
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import daily.conservative.news.report.premium.R
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import unnamed.AppVersion
import unnamed.FeedAdapter
import unnamed.FeedUrls
import unnamed.NewsItem

class FragmentFeed : Fragment(), FeedAdapter.FeedViewHolder.OnItemClickListener {
    companion object {
        /**
         * Elements are converted in array order. A JSONException from parsing the document or
         * reading an element ends the loop, and the items collected so far are kept, so a document
         * that is not an array yields an empty list.
         */
        private fun parseItemsJson(jsonDoc: String): List<NewsItem> {
            val items = mutableListOf<NewsItem>()

            try {
                val jsonArray = JSONArray(jsonDoc)
                for (i in 0 until jsonArray.length()) {
                    val jsonItem = jsonArray.getJSONObject(i)
                    val item = NewsItem(jsonItem)
                    items += item
                }
            } catch (e: JSONException) {
                //Malformed JSON keeps the items parsed so far
            }

            return items
        }

        /**
         * The indefinite snackbar's retry action starts a fresh fetch marked as not
         * user-requested. Nothing is shown once the fragment's view is gone.
         */
        private fun showLoadFailedSnackbar(fragment: FragmentFeed) {
            fragment.view?.let {
                Snackbar.make(it, R.string.refresh_load_failure, Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(R.string.refresh_load_failure_question, FragmentFeed.FeedRetryListener(fragment))
                    setActionTextColor(Color.RED)
                }.show()
            }
        }

        /**
         * Only shown after a fetch replaces a list that already had items.
         */
        private fun showRefreshDoneSnackbar(fragment: FragmentFeed) {
            fragment.view?.let {
                Snackbar.make(it, R.string.refresh_done, Snackbar.LENGTH_SHORT).apply {
                    setActionTextColor(Color.RED)
                }.show()
            }
        }
    }

    private lateinit var prefs: SharedPreferences
    /**
     * Stays FOX unless onCreate finds a "feed" argument.
     */
    private var feedType: FeedUrls.FeedSource = FeedUrls.FeedSource.FOX
    private lateinit var adapter: FeedAdapter

    private class FeedRetryListener(private val fragment: FragmentFeed) : View.OnClickListener {
        override fun onClick(v: View?) {
            FragmentFeed.FeedFetchTask(WeakReference(fragment)).execute(false)
        }
    }

    /**
     * Subclassing TypeToken keeps the List<NewsItem> element type available to Gson at runtime.
     */
    private class FeedItemListType : TypeToken<List<NewsItem>>()

    /**
     * The single Boolean parameter says whether the user asked for this refresh; it decides
     * whether an empty result is reported.
     */
    private class FeedFetchTask(fragmentRef: WeakReference<FragmentFeed>) : AsyncTask<Boolean, Void, List<NewsItem>>() {
        private val fragmentRef: WeakReference<FragmentFeed> = fragmentRef
        private var userRequested = false

        override fun doInBackground(vararg params: Boolean?): List<NewsItem> {
            var feedJson: String? = null
            val fragment = fragmentRef.get() ?: return listOf()
            if(fragment.isDetached) {
                return listOf()
            }
            // Every execute call in this class passes exactly one argument, so params[0] is
            // present.
            this.userRequested = params[0] as Boolean
            try {
                //Try primary web service
                feedJson = fetchFeedJson(FeedUrls.getFeedUrl(fragment.feedType))

            } catch (e: Exception) {
                // The backup is tried only when the primary fetch throws. A null body from the
                // primary is not an exception, so in that case the result is simply empty.
                try {
                    //Try backup source
                    feedJson = fetchFeedJson(FeedUrls.getBackupUrl(fragment.feedType))

                    //Send the primary fetch error message back to remote
                    val url = URL("https://backup.feedhost.example/error")
                    // The primary's error is posted only after the backup fetch returned without
                    // throwing.
                    val conn = (url.openConnection() as HttpURLConnection)
                    conn.addRequestProperty("User-Agent", "daily.cnews.report:${AppVersion.getVersionCode(fragment.context)}")
                    conn.apply {
                        requestMethod = "POST"
                        doOutput = true
                        doInput = true
                    }

                    // Form-encoded body of the form err=<message>, where e is still the primary
                    // fetch's exception.
                    val postData = Uri.Builder()
                        .appendQueryParameter("err", e.message)
                        .build()
                        .encodedQuery

                    val outStream = conn.getOutputStream()
                    val writer = BufferedWriter(OutputStreamWriter(outStream, "UTF-8"))
                    writer.write(postData)
                    writer.flush()
                    writer.close()
                    outStream.close()
                    // The body goes out only when the answer is asked for.
                    conn.responseCode

                    conn.disconnect()
                } catch (e: Exception) {
                    // This catch covers both a failed backup fetch and a failed error post;
                    // feedJson being null tells them apart.
                    Log.e("REPORT", "Failed secondary remote fetch", e)
                    // Only a failed backup fetch is shown, on the main thread; a failed error report
                    // is not.
                    if (feedJson == null) fragment.activity?.runOnUiThread { FragmentFeed.showLoadFailedSnackbar(fragment) }
                }
            }
            // Empty when neither source gave a body; onPostExecute treats an empty list as a
            // failed update.
            return if (feedJson != null) parseItemsJson(feedJson) else listOf()
        }

        /**
         * Example: with 10 cached items and 20 fetched, the done snackbar shows and the list
         * becomes the 20. On a first run with no cache, the 20 appear with no snackbar.
         */
        override fun onPostExecute(result: List<NewsItem>) {
            val fragment = fragmentRef.get() ?: return
            if(fragment.isDetached) {
                return
            }
            //Test if we've had a successful update
            if (result.isNotEmpty()) {
                //Only show any successful update notifications when list is populated
                if(fragment.adapter.itemCount > 0) FragmentFeed.showRefreshDoneSnackbar(fragment)
                //Update internal item list and inform recyclerview of update
                fragment.adapter.setItems(result)
                fragment.adapter.notifyDataSetChanged()
            } else {
                //Only report a failed manual refresh when items are already shown
                if(fragment.adapter.itemCount > 0 && userRequested) FragmentFeed.showLoadFailedSnackbar(fragment)
            }
        }

        private fun fetchFeedJson(urlStr: String): String? {
            val fragment = fragmentRef.get() ?: return null
            if(fragment.isDetached){
                return null
            }
            // A new client is built for each fetch with a 5 second connect timeout. The
            // synchronous execute runs on the task's background thread, and an HTTP error status
            // does not throw, so that response's body is returned as the feed.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder()
                .url(urlStr)
                .addHeader("User-Agent", "daily.cnews.report:${AppVersion.getVersionCode(fragment.context)}")
                .build()
                return client.newCall(req).execute().body()?.string()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated follows onViewCreated, so adapter is already set when onPostExecute
        // uses it.
        FeedFetchTask(WeakReference(this)).execute(false)
    }

    override fun onItemClick(item: NewsItem) {
        // Throws if the fragment has no activity at the time of the click.
        val navController = Navigation.findNavController(activity!!, R.id.my_nav_host_fragment)

        val args = Bundle()
        args.putString("news_title", item.title)
        args.putString("news_url", item.url)

        navController.navigate(R.id.action_tabFragment_to_detailActivity, args)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // valueOf throws IllegalArgumentException for a name that is not a FeedSource
            // constant.
            val type = it.getString("feed", "FOX")
            feedType = FeedUrls.FeedSource.valueOf(type)
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.refresh, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assigned here because onViewCreated reads prefs immediately afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        (activity as? HomeActivity)?.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true, false)
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        return when (itemId) {
            R.id._refresh -> {
                FeedFetchTask(WeakReference(this)).execute(true)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Hides the read and search entries while this feed is shown.
        menu?.findItem(R.id.menu_read)?.isVisible = false
        menu?.findItem(R.id.menu_search)?.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onStop() {
        val gson = Gson()
        // Whatever the adapter holds, even an empty list, replaces this source's cache.
        val rawJson = gson.toJson(adapter.items)

        val editor = prefs.edit()?.apply {
            putString(FeedUrls.getSourceTag(feedType), rawJson)
        }

        editor?.apply()

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each feed source has its own cache key, so tabs for different sources do not overwrite
        // each other.
        val feedStore = prefs.getString(FeedUrls.getSourceTag(feedType), null)
        val storedItemList = if (feedStore == null) {
            mutableListOf()
        } else {
            try {
                val gson = Gson()
                // Any Gson failure, such as cached JSON that no longer matches NewsItem, falls
                // back to an empty list.
                val items: List<NewsItem> = gson.fromJson(feedStore, FeedItemListType().type)
                items
            } catch (e: Exception) {
                //Catch potential deserialisation exception
                mutableListOf()
            }
        }
        adapter = FeedAdapter(prefs, this, storedItemList)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycleView)
        // The RecyclerView's own size is declared independent of its contents, so adapter changes
        // do not trigger a re-measure of the view itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }
}
