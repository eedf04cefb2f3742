/*
 * Keeps the home-screen widget's headline text and tap target current from two sources: a
 * broadcast carrying a pushed headline, and a widget update that fetches the latest headline over
 * HTTPS. Both paths build a new RemoteViews for every placed instance of this provider, set the
 * headline and a click PendingIntent, and push the views through AppWidgetManager. onUpdate starts
 * WidgetUpdateTask, whose doInBackground fetches and parses JSON on a worker thread while
 * onPostExecute applies the result on the main thread. The broadcast path reads the extras "url"
 * and "title", while the fetched JSON uses the keys "u" and "t".
 */
package daily.conservative.news.report

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.widget.RemoteViews

import daily.conservative.news.report.premium.R

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

import unnamed.AppVersion

class WidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Only the custom action sent by RegistrationService is handled here, after
        // super.onReceive has dispatched the standard widget broadcasts such as updates to
        // onUpdate.
        if ("daily.cnews.report" == intent.action) {
            // Update widget with the new news item
            val extras = intent.extras ?: return
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Looks up every placed instance of this provider, so one broadcast refreshes all of
            // them; with none placed the loop does nothing.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context.packageName,
                    WidgetProvider::class.java.name))
            for (appWidgetId in ids) {
                val remoteViews = RemoteViews(context.packageName, R.layout.widget)
                val detailIntent = Intent(context, ActivityDetail::class.java)
                val homeIntent = Intent(context, HomeActivity::class.java)
                detailIntent.putExtra("news_url", extras.getString("url"))
                // The back stack puts HomeActivity under ActivityDetail, so Back from the article
                // lands on the home screen. Request code 0 with FLAG_UPDATE_CURRENT makes every
                // instance reuse one PendingIntent whose extras are replaced by the latest URL.
                val pendingIntent = TaskStackBuilder.create(context)
                        .addNextIntent(homeIntent)
                        .addNextIntent(detailIntent).getPendingIntent(0,
                                PendingIntent.FLAG_UPDATE_CURRENT)
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent)
                // A missing "title" extra gives null, which leaves the headline empty.
                remoteViews.setTextViewText(R.id.txt_headline, extras.getString("title"))
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        }
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (context != null) {
            //Update the local top headline
            WidgetUpdateTask(context).execute()
        }
    }

    /**
     * The context is held weakly so the pending task does not keep it alive after the provider
     * call has returned.
     */
    internal class WidgetUpdateTask(context: Context) : AsyncTask<Void, Void, JSONObject>() {
        private val contextRef: WeakReference<Context> = WeakReference(context)

        /**
         * Sends a request whose user agent carries the app version code, reads the whole body as
         * UTF-8 text and parses it as one JSON object. Any failure, whether network, HTTP status
         * or invalid JSON, is logged and yields null.
         */
        protected override fun doInBackground(vararg params: Void): JSONObject? {
            var jsonObject: JSONObject? = null
            var connection: HttpsURLConnection? = null
            try {
                val url = URL("https://news-feed.example/now/b")
                connection = url.openConnection() as HttpsURLConnection
                connection.addRequestProperty("User-Agent", "daily.cnews.report:" +
                        AppVersion.getVersionCode(contextRef.get()))
                val ins = BufferedInputStream(connection.inputStream)
                val reader = BufferedReader(InputStreamReader(ins, Charsets.UTF_8))
                jsonObject = JSONObject(reader.use { it.readText() })
            } catch (ex: Exception) {
                Log.e("REPORT", "", ex)
            } finally {
                // Runs on success and failure alike; the reader itself is already closed by use.
                connection?.disconnect()
            }
            return jsonObject
        }

        override fun onPostExecute(result: JSONObject?) {
            val context = contextRef.get()
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context?.packageName,
                    WidgetProvider::class.java.name))
            for (appWidgetId in ids) {
                val remoteViews = RemoteViews(context?.packageName, R.layout.widget)
                // On a null result the widget still receives a fresh layout, with no text or click
                // target set by this call.
                if (result != null) {
                    try {
                        val detailIntent = Intent(context, ActivityDetail::class.java)
                        val homeIntent = Intent(context, HomeActivity::class.java)
                        // getString throws JSONException when a key is missing; because the click
                        // target is set before "t" is read, a missing "t" leaves the click target
                        // in place and the headline text unset.
                        detailIntent.putExtra("news_url", result.getString("u"))
                        val pendingIntent = TaskStackBuilder.create(context)
                                .addNextIntent(homeIntent)
                                .addNextIntent(detailIntent)
                                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                        remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent)
                        remoteViews.setTextViewText(R.id.txt_headline, result.getString("t"))
                    } catch (ex: JSONException) {
                        Log.e("REPORT", "", ex)
                    }
                }
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }
        }
    }
}
