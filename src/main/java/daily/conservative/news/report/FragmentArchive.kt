/*
 * Shows a list of archived article summaries, restoring the last list saved as JSON in the default
 * shared preferences and writing it back when the fragment stops. A background task downloads the
 * archive feed after the activity is created, and again whenever the refresh menu item is chosen.
 * The task parses each element of the returned JSON array into a Summary and, if anything came
 * back, replaces the adapter's list in place. Tapping a row navigates to the detail destination
 * with that item's title and URL. The task and the row listeners hold the fragment weakly and do
 * nothing once it is gone or detached.
 */
package daily.conservative.news.report

import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import daily.conservative.news.report.premium.R

import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

import unnamed.AppResources
import unnamed.AppVersion
import unnamed.FeedUrls
import unnamed.FeedUrls.FeedSource
import unnamed.Summary

class FragmentArchive : Fragment() {

  /**
   * Set in onViewCreated; onStop and the load task's onPostExecute both read it and rely on the
   * view having been created first.
   */
  private lateinit var archiveAdapter: ArchiveAdapter
  /**
   * Assigned in onCreateView so that onViewCreated can read the saved list right after.
   */
  private lateinit var preferences: SharedPreferences

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // This runs after onViewCreated, so the adapter already exists when the result arrives; false
    // marks an automatic load, so an empty result shows no snackbar.
    LoadArchiveTask(WeakReference(this)).execute(false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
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
    preferences = PreferenceManager.getDefaultSharedPreferences(context)
    (activity as? HomeActivity)?.run {
      findViewById<AppBarLayout>(AppResources.IdRes.appbar).setExpanded(true, false)
    }
    return inflater.inflate(R.layout.fragment_feed, container, false)
  }

  override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
    R.id._refresh -> {
      // True marks a refresh the user asked for, which lets an empty result still show the
      // confirmation snackbar.
      LoadArchiveTask(WeakReference(this)).execute(true)
      true
    }
    else -> super.onOptionsItemSelected(item)
  }

  override fun onPrepareOptionsMenu(menu: Menu?) {
    menu?.findItem(R.id.menu_read)?.run { isVisible = false }
    menu?.findItem(R.id.menu_search)?.run { isVisible = false }
    super.onPrepareOptionsMenu(menu)
  }

  override fun onStop() {
    // Stores the whole current list under the same archive key that onViewCreated reads; apply
    // writes in the background without blocking.
    preferences.edit()?.run {
      putString(
        FeedUrls.getSourceTag(FeedSource.ARCHIVE),
        Gson().toJson(archiveAdapter.items)
      )
      apply()
    }
    super.onStop()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val archiveListJson = preferences.getString(FeedUrls.getSourceTag(FeedSource.ARCHIVE), null)
    // A missing key or JSON that Gson cannot parse both fall back to an empty mutable list, which
    // the load task can later clear and fill.
    val archiveList = if (archiveListJson != null) try {
      Gson().fromJson<MutableList<Summary>>(archiveListJson, ArchiveTypeToken().type)
    } catch (e: Exception) {
      mutableListOf()
    } else {
      mutableListOf()
    }
    archiveAdapter = ArchiveAdapter(archiveList, WeakReference(this))
    view.findViewById<RecyclerView>(R.id.recycleView).run {
      adapter = archiveAdapter
    }
  }

  /**
   * The load task mutates items in place; the weak fragment reference is used only by row clicks
   * for navigation.
   */
  private class ArchiveAdapter(
    var items: MutableList<Summary>,
    private val fragmentReference: WeakReference<FragmentArchive>
  ) : RecyclerView.Adapter<ArchiveAdapter.ArchiveViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ArchiveViewHolder, position: Int) {
      val item = items[position]
      holder.run {
        titleView.text = item.title
        // Host name with every "www." removed
        urlView.text = URL(item.url).host.splitToSequence("www.").joinTo(StringBuilder(), "").toString()
        // Timestamps are in seconds, so they are scaled to milliseconds; minute resolution means
        // anything under a minute old still reads in minutes.
        dateView.text = DateUtils.getRelativeTimeSpanString(
          item.timestamp * 1000L,
          System.currentTimeMillis(),
          DateUtils.MINUTE_IN_MILLIS,
          DateUtils.FORMAT_NUMERIC_DATE
        ).toString()
        // A new listener is built on every bind so that a recycled row navigates to the summary it
        // currently shows.
        itemView.setOnClickListener(ArchiveItemClickListener(
          this@ArchiveAdapter,
          item
        ))
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      View.inflate(parent.context, R.layout.archive_item, null).run {
        ArchiveViewHolder(this)
      }

    private class ArchiveItemClickListener(
      private val adapter: ArchiveAdapter,
      private val summary: Summary
    ) : View.OnClickListener {
      override fun onClick(view: View) {
        adapter.fragmentReference.get()?.run {
          if (isDetached) return
          val navController = findNavController()
          val bundle = Bundle().apply {
            putString("news_title", summary.title)
            putString("news_url", summary.url)
          }
          // The bundle keys "news_title" and "news_url" are the same ones the favourites list
          // sends with this action.
          navController.navigate(R.id.action_tabFragment_to_detailActivity, bundle)
        }
      }
    }

    class ArchiveViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val titleView = itemView.findViewById<TextView>(R.id.title)
      val urlView = itemView.findViewById<TextView>(R.id.url)
      val dateView = itemView.findViewById<TextView>(R.id.pubDate)
    }
  }

  /**
   * Subclassing keeps the generic List<Summary> type, which Gson needs to deserialize the saved
   * list.
   */
  private class ArchiveTypeToken : TypeToken<List<Summary>>()

  private class LoadArchiveTask(
    private val fragmentReference: WeakReference<FragmentArchive>
  ) : AsyncTask<Boolean, Void, List<Summary>>() {

    /**
     * Set from the execute argument on the background thread and read later in onPostExecute on
     * the main thread.
     */
    private var forceLoad = false

    override fun doInBackground(vararg params: Boolean?) = fetchArchive(*params)

    /**
     * A snackbar appears only if the list already had rows; for example, a first load into an
     * empty list fills it silently.
     */
    override fun onPostExecute(result: List<Summary>) {
      fragmentReference.get()?.run {
        if (isDetached) {
          return
        }
        if (result.isNotEmpty()) {
          if (archiveAdapter.itemCount > 0) {
            showRefreshSnackbar(this)
          }
          archiveAdapter.run {
            // Clearing and refilling keeps the same list object, which is the one onStop
            // serializes.
            items.clear()
            items.addAll(result)
            notifyDataSetChanged()
          }
        } else {
          // Nothing new: only confirm a refresh the user asked for
          if (archiveAdapter.itemCount > 0 && forceLoad) {
            showRefreshSnackbar(this)
          }
        }
      }
    }

    /**
     * Returns an empty list when the fragment is gone or detached, when the request throws, when
     * the body is null, or when parsing fails, so onPostExecute treats each failure as nothing
     * new.
     */
    private fun fetchArchive(vararg params: Boolean?): List<Summary> {
      val archiveList = mutableListOf<Summary>()
      fragmentReference.get()?.run {
        if (isDetached) return archiveList
        var response: String? = null
        forceLoad = params[0] as Boolean
        try {
          val url = FeedUrls.getFeedUrl(FeedSource.ARCHIVE)
          // The reference is checked again just before the network call; if the fragment is
          // detached, response stays null.
          fragmentReference.get()?.run {
            if (isDetached) return@run
            val client = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build()
            val request = Request.Builder().url(url).addHeader(
              "User-Agent",
              "REPORT${AppVersion.getVersionCode(context)}"
            ).build()
            response = client.newCall(request).execute().body()?.string()
          }
        } catch (e: Exception) {
        }
        return if (response != null) try {
          parseArchiveJson(response!!)
        } catch (e: Exception) {
          archiveList
        } else archiveList
      }
      return archiveList
    }

    /**
     * Expects a top-level JSON array whose elements are objects, each handed to the Summary
     * constructor.
     */
    private fun parseArchiveJson(json: String): List<Summary> {
      val list = mutableListOf<Summary>()
      JSONArray(json).run {
        for (i in 0 until length()) {
          val obj = getJSONObject(i)
          list.add(Summary(obj))
        }
      }
      return list
    }
  }

  companion object {

    /**
     * Does nothing if the fragment has no view.
     */
    private fun showRefreshSnackbar(archive: FragmentArchive) {
      archive.view?.run {
        Snackbar.make(this, R.string.refresh_done, Snackbar.LENGTH_SHORT).apply {
          setActionTextColor(Color.RED)
          show()
        }
      }
    }
  }
}
