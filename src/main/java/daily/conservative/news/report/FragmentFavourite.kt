/*
 * Lists the favourites returned by FavouritesDbHelper in a ListView through a CursorAdapter. A tap
 * reads the title and URL from the row's cursor and navigates to the detail destination with the
 * same bundle keys the archive list uses. A long press deletes the row by its _id and then swaps
 * in a freshly queried cursor so the list updates. The app bar is also expanded without animation
 * when the view is created.
 */
package daily.conservative.news.report

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.cursoradapter.widget.CursorAdapter
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.google.android.material.appbar.AppBarLayout

import daily.conservative.news.report.premium.R

import unnamed.AppResources
import unnamed.FavouritesDbHelper

class FragmentFavourite : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_favourite, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val listFavourites = view.findViewById<ListView>(R.id.list_fav)
    val dbHelper = FavouritesDbHelper(context)
    // CursorAdapter needs an "_id" column, and bindView and the listeners also read "title" and
    // "url", so the query must return all three.
    val cursorAdapter = FavouriteCursorAdapter(context, dbHelper.queryFavourites())
    listFavourites.adapter = cursorAdapter
    listFavourites.onItemClickListener = object : AdapterView.OnItemClickListener {
      override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
      ) {
        // The adapter returns its cursor already moved to this row, so the column reads below take
        // this favourite's values.
        val cursor = parent.getItemAtPosition(position) as Cursor
        val navController =
          Navigation.findNavController(activity!!, R.id.my_nav_host_fragment)
        val bundle = Bundle().apply {
          putString("news_title", cursor.getString(cursor.getColumnIndexOrThrow("title")))
          putString("news_url", cursor.getString(cursor.getColumnIndexOrThrow("url")))
        }
        navController.navigate(R.id.action_tabFragment_to_detailActivity, bundle)
      }
    }
    // Long press removes the favourite
    listFavourites.onItemLongClickListener =
      FavouriteItemLongClickListener(dbHelper, cursorAdapter)
    (activity as? HomeActivity)?.run {
      findViewById<AppBarLayout>(AppResources.IdRes.appbar).setExpanded(true, false)
    }
  }

  /**
   * With autoRequery off, database changes appear only after a new cursor is passed to
   * changeCursor.
   */
  class FavouriteCursorAdapter(context: Context?, cursor: Cursor?) : CursorAdapter(context, cursor, false) {

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
      val title = cursor?.getString(cursor.getColumnIndexOrThrow("title"))
      val url = cursor?.getString(cursor.getColumnIndexOrThrow("url"))
      view?.findViewById<TextView>(R.id.title)?.text = title
      view?.findViewById<TextView>(R.id.url)?.text = url
    }

    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View {
      return LayoutInflater.from(context).inflate(R.layout.item_favourite, parent, false)
    }
  }

  private class FavouriteItemLongClickListener(
    private val dbHelper: FavouritesDbHelper,
    private val adapter: FavouriteCursorAdapter
  ) : AdapterView.OnItemLongClickListener {
    override fun onItemLongClick(
      parent: AdapterView<*>,
      view: View,
      position: Int,
      id: Long
    ): Boolean {
      val cursor = parent.getItemAtPosition(position) as Cursor
      dbHelper.deleteFavourite(cursor.getInt(cursor.getColumnIndex("_id")))
      adapter.run {
        // changeCursor closes the old cursor; the query runs again because the adapter does not
        // requery by itself.
        changeCursor(dbHelper.queryFavourites())
        notifyDataSetChanged()
      }
      // Returning true consumes the long press, so no normal click follows it.
      return true
    }
  }
}
