/*
 * Handles Firebase Cloud Messaging for headlines: each data message refreshes the widget by
 * broadcast and, unless the user turned them off, posts a notification. onMessageReceived decodes
 * the "t", "u" and "i" payload fields, forwards title and URL to WidgetProvider, then builds a
 * notification with an optional big picture, a tap intent stacking ActivityDetail over
 * HomeActivity, and, only below Android 8.0, vibration, lights and sound chosen in shared
 * preferences. From 8.0 on those come from the "headline" channel that onNewToken creates.
 * onNewToken also subscribes to the "headline" topic, registers the token with the server and
 * stores the outcome as "gcm_ok".
 */
package daily.conservative.news.report.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import daily.conservative.news.report.ActivityDetail
import daily.conservative.news.report.HomeActivity
import daily.conservative.news.report.WidgetProvider
import daily.conservative.news.report.premium.R

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import unnamed.AppVersion

class RegistrationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // Each field is URL-decoded as UTF-8; when decoding throws, for example on a bad percent
        // escape or on a missing key giving null, the raw value is used, so any of the three may
        // be null.
        val title = try {
            URLDecoder.decode(data["t"], "UTF-8")
        } catch (x: Exception) {
            data["t"]
        }
        val newsUrl = try {
            URLDecoder.decode(data["u"], "UTF-8")
        } catch (x: Exception) {
            data["u"]
        }
        val iconUrl = try {
            URLDecoder.decode(data["i"], "UTF-8")
        } catch (x: Exception) {
            data["i"]
        }
        // Update the widget
        val context: Context = this
        // This explicit broadcast reaches WidgetProvider.onReceive, which reads these extras. It
        // is sent before the preference check, so the widget refreshes even when notifications are
        // off.
        val intent = Intent(context, WidgetProvider::class.java)
        intent.putExtra("url", newsUrl)
        intent.putExtra("title", title)
        intent.action = "daily.cnews.report"
        sendBroadcast(intent)
        // Check if notification is enabled for user
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Notifications stay on when "m_notify" has never been set.
        if (!sharedPreferences.getBoolean("m_notify", true))
            return
        // "headline" is the channel id that onNewToken creates.
        val builder = NotificationCompat.Builder(context, "headline")
                .setSmallIcon(R.drawable.ic_notify)
                .setTicker(title).setShowWhen(true).setColor(0x2F6C)
                .setAutoCancel(true).setContentText(title)
        // Below Lollipop neither a big picture nor a large icon is set. A failed download leaves
        // the builder without a style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Big picture from the icon URL, otherwise the launcher icon as large icon
            if (iconUrl != null) {
                try {
                    // downloadBitmap returns null rather than throwing when there is no body, on
                    // an IOException, or when the image can't be decoded.
                    val bitmap = downloadBitmap(iconUrl)
                    builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                } catch (x: Exception) {
                    Log.e("REPORT", x.message, x)
                }

            } else {
                val icon = BitmapFactory.decodeResource(this.resources,
                        R.mipmap.ic_launcher)
                builder.setLargeIcon(icon)
            }
        }
        // Create intent chain
        val detailIntent = Intent(context, ActivityDetail::class.java)
        val homeIntent = Intent(context, HomeActivity::class.java)
        detailIntent.putExtra("news_url", newsUrl)
        detailIntent.putExtra("news_title", title)
        // Build notification
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        // Priority only matters below Android 8.0; from then on the channel importance decides.
        builder.priority = Notification.PRIORITY_DEFAULT
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the tap
        // opens this message's URL and title.
        val pendingIntent = TaskStackBuilder.create(context)
                .addNextIntent(homeIntent)
                .addNextIntent(detailIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        // From 8.0 on, vibration, lights and sound are fixed by the channel, so these preferences
        // only apply below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Check if user want to receive vibrate and lights
            if (sharedPreferences.getBoolean("m_vibrate", false)) {
                builder.setVibrate(longArrayOf(100, 10, 100, 10))
                builder.setLights(-0xF50501, 200, 5000)
            }
            // Setup the sound if enabled
            if (sharedPreferences.getBoolean("m_sound", false)) {
                val sound: Uri
                // Maps the stored choice to a bundled raw sound or the default notification sound,
                // defaulting to "si" when unset; any other value sets no sound.
                when (sharedPreferences.getString("s_sound", "si")) {
                    "si" -> {
                        sound = Uri.parse("android.resource://$packageName/${R.raw.siren}")
                        builder.setSound(sound)
                    }

                    "gl" -> {
                        sound = Uri.parse("android.resource://$packageName/${R.raw.gong}")
                        builder.setSound(sound)
                    }

                    "bk" -> {
                        sound = Uri.parse("android.resource://$packageName/${R.raw.bike_horn}")
                        builder.setSound(sound)
                    }

                    "im" -> {
                        sound = Uri.parse("android.resource://$packageName/${R.raw.ird_music}")
                        builder.setSound(sound)
                    }

                    "de" -> {
                        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        builder.setSound(sound)
                    }
                }
            }
        }
        // The fixed id 1 makes each new headline replace the previous notification instead of
        // adding another.
        val notification = builder.build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1, notification)
    }

    /**
     * Firebase calls this when the token is issued or refreshed, so the topic subscription and
     * channel setup run again each time.
     */
    override fun onNewToken(token: String?) {
        // Subscribe device to the headline topic
        FirebaseMessaging.getInstance().subscribeToTopic("headline")
        // Create notify channel for android 8.0 and above
        val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel
            try {
                // The channel is created only once; an existing channel keeps its settings, since
                // the system keeps a channel's sound and vibration once it exists.
                if (notificationManager.getNotificationChannel("headline") == null) {
                    channel = NotificationChannel("headline", "Headlines and Sirens",
                            NotificationManager.IMPORTANCE_DEFAULT)
                    channel.enableVibration(true)
                    channel.enableLights(false)
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    channel.description = "Notification of all headlines and siren"
                    val attr = AudioAttributes.Builder().setContentType(
                            AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
                    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attr)
                    channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                    notificationManager.createNotificationChannel(channel)
                }
            } catch (x: Exception) {
                Log.e("REPORT", x.message, x)
            }
        }
        // Check if we have token to register
        val context: Context = this
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A null token skips registration and leaves the stored "gcm_ok" value unchanged.
        if (token != null) {
            Log.d("REPORT", "Refreshed token: $token")
            // The user agent has the same prefix and version code as the widget's fetch.
            val gcmOk = registerToken(token, "daily.cnews.report:" +
                    AppVersion.getVersionCode(context))
            sharedPreferences.edit().putBoolean("gcm_ok", gcmOk).apply()
        }
    }

    companion object {
        // Download icon from URL and return Bitmap object
        private fun downloadBitmap(imageUri: String): Bitmap? {
            // A new client is built for each call and the request runs synchronously; use closes
            // the response on every path. An invalid URL makes Request.Builder throw before the
            // try, and the caller's catch handles it.
            val client = OkHttpClient().newBuilder().build()
            val request = Request.Builder().url(imageUri).build()
            try {
                client.newCall(request).execute().use { response ->
                    if (response.body() != null) {
                        return BitmapFactory.decodeStream(response.body()!!.byteStream())
                    }
                }
            } catch (e: IOException) {
                Log.w("REPORT", e.message)
                return null
            }
            return null
        }

        /**
         * Posts a form body with app_id 3 and the token, with a 5-second connect timeout; it
         * returns true only for HTTP 200, and any exception, timeouts included, gives false.
         */
        fun registerToken(token: String, uagent: String): Boolean {
            return try {
                Log.d("REPORT", "Refreshed token:[$token]")
                val clientBuilder = OkHttpClient.Builder()
                clientBuilder.connectTimeout(5, TimeUnit.SECONDS)
                val client = clientBuilder.build()
                val body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                        "app_id=3&r=$token")
                val response = client.newCall(Request.Builder()
                        .url("https://news-feed.example/c2dmregister")
                        .addHeader("User-Agent", uagent).method("POST", body).build()).execute()
                response.close()
                response.code() == 200
            } catch (x: Exception) {
                Log.e("REPORT", x.message)
                false
            }

        }
    }
}
