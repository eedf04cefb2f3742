/*
 * Shows one news article in a WebView and builds the menu actions, share flow and ads around it.
 * onCreate takes the link from a VIEW intent or from extras, may wrap it in a request to
 * DrudgeConfig.articleBaseUrl carrying the reader's preferences, then loads it with
 * PageWebViewClient and ProgressChromeClient driving a shared progress bar. The menu handlers
 * reuse newsItem and the WebView's current URL to open, share, report, reload, re-wrap or save the
 * article. Ads load only outside Flags mode SECOND: a banner or a native ad, whose listeners fill
 * or hide the ad_placeholder frame, and the banner is kept in adView so onDestroy can release it.
 */
package daily.conservative.news.report

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import daily.conservative.news.report.premium.R

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

import unnamed.AppVersion
import unnamed.FavouritesDbHelper
import unnamed.Flags
import unnamed.DrudgeConfig
import unnamed.DrudgeConfig.Article
import unnamed.Url

/**
 * Hosts the article page and its ad slot; webView and newsItem are set in onCreate and read by
 * every menu action afterwards.
 */
@Suppress("DEPRECATION")
class ActivityDetail : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Holds the original link and title as received, before any rewriting through the article base
     * URL, so menu actions can go back to the source page. Null when the intent carried no link.
     */
    private var newsItem: Article? = null

    /**
     * Lazy, so the default preferences are first read inside onCreate, after the activity has a
     * context.
     */
    private val prefMgr: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Steps back through the page history first, so links followed inside the article are unwound
     * before the activity closes.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        webView = findViewById<WebView>(R.id.webView)

        var url: String? = null
        var title: String? = null

        // A VIEW intent's data wins; extras are read only when no such link arrived, and only they
        // supply a title.
        if (Intent.ACTION_VIEW == intent.action) {
            url = intent.dataString
        }

        if (url == null) {
            intent.extras?.let {
                url = it.getString("news_url")
                title = it.getString("news_title")
            }
        }

        // With no link at all, newsItem stays null and none of these WebView settings are applied.
        url?.let {
            newsItem = Article(it, title)

            // Wide viewport with overview mode makes desktop-width pages start zoomed out to fit
            // the screen.
            webView.settings.useWideViewPort = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.javaScriptEnabled = true

            if (prefMgr.getBoolean("opt_zoom", false)) {
                webView.settings.builtInZoomControls = true
                // On-screen zoom buttons are a separate preference and only matter when pinch zoom
                // is on.
                webView.settings.displayZoomControls = prefMgr.getBoolean("opt_zoom_control", false)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            // The dark background shows before the page paints, avoiding a white flash in night
            // mode.
            if (prefMgr.getBoolean("nm", false)) {
                webView.setBackgroundColor(Color.parseColor("#121212"))
            }
        }

        if (prefMgr.getBoolean("aopt", true) && DrudgeConfig.articleBaseUrl != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets an https wrapper page still load some http content from
                // the wrapped article.
                webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }

            try {
                url = StringBuilder().apply {
                    append(DrudgeConfig.articleBaseUrl)
                    append("?u=")
                    append(URLEncoder.encode(url, "utf-8"))
                    append("&n=")
                    append(if (prefMgr.getBoolean("nm", false)) "1" else "0")
                    append("&s=")
                    append(prefMgr.getString("txtSize", "2"))
                    append("&c=")
                    append(if (prefMgr.getBoolean("comments", true)) "1" else "0")
                    append("&pn=")
                    append(URLEncoder.encode(prefMgr.getString("pname", "Anonymous"), "utf-8"))
                }.toString()
            } catch (ex: Exception) {
                // When encoding fails, url keeps the direct article link, so the page still loads
                // unwrapped.
                Log.w("REPORT", "Encoding error in url")
            }
        }

        val progressBar = findViewById<ProgressBar>(R.id.pBar)

        // Both clients share one progress bar: the chrome client moves it while loading and the
        // view client shows and hides it.
        webView.webChromeClient = ProgressChromeClient(progressBar)

        webView.webViewClient = PageWebViewClient(progressBar)

        webView.loadUrl(url)

        // The comments button needs both the comments preference and its icon preference, and both
        // default to true.
        if (prefMgr.getBoolean("comments", true) && prefMgr.getBoolean("comments_icon", true)) {
            val fab = findViewById<FloatingActionButton>(R.id.fab)
            fab.show()

            fab.setOnClickListener(View.OnClickListener {
                Intent(this@ActivityDetail, ActivityComment::class.java).apply {
                    // SINGLE_TOP with CLEAR_TOP reuses an existing ActivityComment on the stack
                    // instead of stacking another one.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

                    // Passes the original link, not the wrapped one, so comments attach to the
                    // source article.
                    putExtra("news_url", newsItem?.href)

                    startActivity(this)
                }
            })
        }

        // Ads are skipped entirely in Flags mode SECOND. Otherwise DrudgeConfig.enabled picks
        // between a banner and a native ad.
        if (Flags.getCurrentMode() != Flags.FlagValues.SECOND) {
            if (!DrudgeConfig.enabled) {


                this.adView = AdView(this).apply {

                    adSize = AdSize.BANNER

                    // The ad unit string is a format that takes the site id as its argument; the
                    // banner uses secondarySiteId.
                    adUnitId = getString(
                        R.string.native_ad_unit_id,
                        DrudgeConfig.secondarySiteId
                    )

                }

                val request = AdRequest.Builder().build()

                // The banner is added to the placeholder only from AdLoadedListener, once it has
                // actually loaded.
                adView?.adListener = AdLoadedListener(this)

                adView?.loadAd(request)

            } else {

                // The native ad path formats the same ad unit string with primarySiteId instead.
                AdLoader.Builder(
                    this,
                    getString(
                        R.string.native_ad_unit_id,
                        DrudgeConfig.primarySiteId
                    )
                ).apply {

                    forUnifiedNativeAd(NativeAdLoadedListener(this@ActivityDetail))

                    withNativeAdOptions(
                        NativeAdOptions.Builder()
                            .setVideoOptions(
                                VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build()
                            )
                            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .build()
                    )

                    // This listener hides the placeholder on failure and shows it on load; the
                    // native view itself is built in NativeAdLoadedListener.
                    withAdListener(AdFailureListener(this@ActivityDetail))

                }.build().loadAd(AdRequest.Builder().build())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only set on the banner path; AdLoadedListener attaches it and onDestroy releases it.
     */
    private var adView: AdView? = null

    override fun onDestroy() {
        // Loading a blank page first replaces the article's content before the view is destroyed.
        webView.loadUrl("about:blank")
        webView.destroy()

        adView?.destroy()

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Before any page has started loading there is no URL to act on, so every menu item is
        // refused here.
        if (webView.url == null) {
            return false
        }

        when {
            item?.itemId == R.id.br -> {
                // Opens in an external app. It falls back to the currently shown URL when no
                // original link is known.
                var link = webView.url

                newsItem?.href?.let {
                    // With coptimizeopen on (the default) or no base URL, the plain source link is
                    // opened. Otherwise it is wrapped as base?c=<0|1>&u=<encoded link>.
                    if (prefMgr.getBoolean("coptimizeopen", true) || DrudgeConfig.articleBaseUrl == null) {
                        link = newsItem?.href
                    } else {
                        try {
                            link = StringBuilder().apply {

                                append(DrudgeConfig.articleBaseUrl)
                                append("?c=")
                                append(if (prefMgr.getBoolean("comments", true)) "1" else "0")
                                append("&u=")
                                append(URLEncoder.encode(newsItem?.href, "utf-8"))

                            }.toString()
                        } catch (ex: UnsupportedEncodingException) {
                            Log.w("REPORT", "Encoding error in url")
                        }
                    }
                }

                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
            item?.itemId == R.id.sh -> {
                try {
                    val title = webView.title
                    // Shares the decoded current URL, which may be the wrapped address, with the
                    // page title. Shortening runs off the main thread in ShareLinkTask.
                    ShareLinkTask(this).execute(URLDecoder.decode(webView.url, "utf-8"), title)
                } catch (ex: Exception) {
                    Log.e("REPORT", ex.message, ex)
                }
            }
            item?.itemId == R.id.re -> {
                webView.reload()
            }
            // Builds a prefilled support email quoting the decoded page URL and the app version
            // code. Any failure is logged and no chooser appears.
            item?.itemId == R.id.broken -> {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Broken link - The Report")

                    try {
                        val builder = StringBuilder().apply {
                            append("Broken article link - [")
                            append(URLDecoder.decode(webView.url, "utf-8"))
                            append("]. Please include screenshot when possible.\n App Version:")
                            append(AppVersion.getVersionCode(this@ActivityDetail))
                        }

                        putExtra(Intent.EXTRA_TEXT, builder.toString())

                        startActivity(Intent.createChooser(this, "Send Email"))
                    } catch (ex: Exception) {
                        Log.e("REPORT", ex.message, ex)
                    }
                }
            }

            // Only visible when aopt is off and a base URL exists (see onPrepareOptionsMenu). It
            // re-wraps the source link like onCreate does, without the text size parameter, and
            // loads it in place.
            item?.itemId == R.id.flash -> {
                try {

                    val url = StringBuilder().apply {

                        append(DrudgeConfig.articleBaseUrl)
                        append("?u=")
                        append(URLEncoder.encode(newsItem?.href, "utf-8"))
                        append("&n=")
                        append(if (prefMgr.getBoolean("nm", false)) "1" else "0")
                        append("&c=")
                        append(if (prefMgr.getBoolean("comments", true)) "1" else "0")
                        append("&pn=")
                        append(URLEncoder.encode(prefMgr.getString("pname", "Anonymous"), "utf-8"))

                    }.toString()

                    webView.loadUrl(url)
                } catch (ex: UnsupportedEncodingException) {
                    Log.w("REPORT", ex)
                }
            }

            item?.itemId == R.id.add_fav -> {

                // Opens the favourites database, stores one entry and closes it again in the same
                // step.
                FavouritesDbHelper(this).let {

                    val title = newsItem?.texts?.get(0)?.text

                    it.addFavourite(title, newsItem?.href)

                    it.close()

                }
            }
        }

        // Every branch falls through to the default handling, so the home/up button is still
        // handled by the framework.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Forwards the activity lifecycle so the WebView pauses its own work while the screen is
        // hidden.
        webView.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {

        // The flash item makes sense only when articles are not already wrapped automatically and
        // a base URL exists to wrap with.
        menu?.findItem(R.id.flash)?.setVisible(
            !prefMgr.getBoolean("aopt", true) && DrudgeConfig.articleBaseUrl != null
        )

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Resumes what onPause suspended in the WebView.
        webView.onResume()
    }

    /**
     * Keeps navigation inside the WebView and reports load progress and failures through the
     * shared progress bar and a Snackbar.
     */
    private class PageWebViewClient(
        private val progressBar: ProgressBar
    ) : WebViewClient() {

        /**
         * Retry action for main-frame errors; a click reloads the page that failed.
         */
        private class ErrorRetryOnClick(
            private val error: WebResourceError?,
            private val webView: WebView
        ) : View.OnClickListener {

            override fun onClick(v: View?) {
                webView.reload()
            }
        }

        /**
         * Retry action for errors reported through the older callback; a click also just reloads.
         */
        private class ReloadOnClick(
            private val description: String?,
            private val webView: WebView
        ) : View.OnClickListener {

            override fun onClick(v: View?) {
                webView.reload()
            }
        }

        /**
         * Returning false lets the WebView load every link itself instead of handing it to another
         * app. The two overloads cover the request-based and the older string-based callback.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Fills the bar to 100 first, then hides it 300 ms later so the full bar is briefly
            // visible.
            progressBar.progress = 100

            Handler().postDelayed(object : Runnable {
                override fun run() {
                    progressBar.visibility = View.GONE
                }
            }, 300)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Re-shows the bar for every new page, including ones reached through links, since
            // onPageFinished hid it.
            progressBar.visibility = View.VISIBLE
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            (view?.let {
                // The Snackbar stays until dismissed, with a red retry action; an empty message is
                // used when the WebView gives no description.
                Snackbar.make(
                    it,
                    description ?: "",
                    Snackbar.LENGTH_INDEFINITE
                )
                    .setAction(
                        R.string.refresh_load_failure_question,
                        ReloadOnClick(
                            description,
                            it
                        )
                    )
            })?.also {
                it.setActionTextColor(Color.RED)
            }?.also {
                it.show()
            }
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Only main-frame failures are shown, so failed images, scripts or ads inside an
            // otherwise loaded page raise no Snackbar.
            if (request != null && request.isForMainFrame) {
                (view?.let {
                    Snackbar.make(
                        it,
                        error?.toString() ?: "",
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .setAction(
                            R.string.refresh_load_failure_question,
                            ErrorRetryOnClick(
                                error,
                                it
                            )
                        )
                })?.also {
                    it.setActionTextColor(Color.RED)
                }?.also {
                    it.show()
                }
            }
        }
    }

    /**
     * Copies the WebView's 0–100 load progress straight onto the bar.
     */
    private class ProgressChromeClient constructor(
        private val progressBar: ProgressBar
    ) : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar.progress = newProgress
        }
    }

    /**
     * Shortens a link on a background thread and then opens a share chooser. It holds the activity
     * only weakly so a closed screen is not kept alive.
     */
    private class ShareLinkTask constructor(context: ActivityDetail) : AsyncTask<String, Void, String>() {

        private val activityRef: WeakReference<ActivityDetail> = WeakReference(context)

        /**
         * Set only when the activity was still active at start, so it may be null in
         * onPostExecute.
         */
        private var dialog: ProgressDialog? = null

        /**
         * Written on the background thread in doInBackground and read afterwards in onPostExecute.
         */
        private var title: String? = null

        override fun onPreExecute() {
            activityRef.get()?.let {
                if (!it.isFinishing) {
                    dialog = ProgressDialog.show(it, "Please wait..", "Working on it...", true, false)
                }
            }
        }

        // Null when the shortener cannot be reached or gives no link.
        override fun doInBackground(vararg params: String): String? {
            // Expects params as URL then title, in the order the share menu item passes them.
            title = params[1]

            val linkRequest = Url(params[0])

            val url = URL("https://links.example/_s?")

            // The page URL is sent form-encoded as the single field u in the POST body.
            val urlParameters = "u=" + URLEncoder.encode(linkRequest.url, "utf8")

            (url.openConnection() as HttpsURLConnection).run {
                try {
                    requestMethod = "POST"

                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                    doInput = true

                    doOutput = true

                    val writer = DataOutputStream(outputStream)
                    writer.writeBytes(urlParameters)
                    writer.flush()
                    writer.close()

                    val result = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }

                    // The reply is JSON whose _s field holds the short code, appended to the
                    // shortener's base to form the link.
                    return "https://links.example/" + JSONObject(result).getString("_s")
                } catch (ex: Exception) {
                    Log.e("REPORT", ex.message, ex)
                    return null
                } finally {
                    // Runs on every path, so the connection is released whether shortening
                    // succeeded or not.
                    disconnect()
                }
            }
        }

        override fun onPostExecute(result: String?) {
            activityRef.get()?.let {

                // Does nothing when the activity is gone or finishing, since a dialog or chooser
                // can no longer be shown on it.
                if (!it.isFinishing) {

                    if (dialog != null && dialog!!.isShowing) {
                        dialog?.dismiss()
                    }

                    // The dialog is dismissed before this check, so a failed shortening closes the
                    // spinner without sharing anything.
                    result ?: return

                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        // Shared text is the title, a period, then the short link, e.g. "Headline.
                        // <short link>".
                        putExtra(Intent.EXTRA_TEXT, title + ". " + result)

                        it.startActivity(Intent.createChooser(this, "Share this page!"))
                    }
                }
            }
        }
    }

    /**
     * Swaps whatever is in the placeholder for a freshly inflated native ad layout and fills it
     * through bindAdView.
     */
    private class NativeAdLoadedListener constructor(private val detail: ActivityDetail) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd?) {

            detail.findViewById<View>(R.id.ad_placeholder).run {

                this as FrameLayout

                this.removeAllViews()

                val adView = detail.layoutInflater.inflate(
                    R.layout.ad_unified, null
                ) as UnifiedNativeAdView

                this.addView(adView)

                this.visibility = View.VISIBLE

                bindAdView(ad, adView)

            }
        }
    }

    /**
     * Used on the native ad path: hides the placeholder on failure and logs the error code, or
     * shows it on load.
     */
    private class AdFailureListener constructor(private val detail: ActivityDetail) : AdListener() {

        override fun onAdFailedToLoad(error: Int) {

            detail.findViewById<View>(R.id.ad_placeholder).run {

                this as FrameLayout

                this.visibility = View.GONE

                Log.w(
                    "REPORT", StringBuilder().apply {
                        append("Failed to load native ad: ")
                        append(Integer.toString(error))
                    }.toString()
                )

            }
        }

        override fun onAdLoaded() {

            detail.findViewById<View>(R.id.ad_placeholder).run {

                this as FrameLayout

                this.visibility = View.VISIBLE

            }
        }
    }

    /**
     * Used on the banner path: moves the already loaded banner from detail.adView into the emptied
     * placeholder.
     */
    private class AdLoadedListener constructor(private val detail: ActivityDetail) : AdListener() {

        override fun onAdLoaded() {

            detail.findViewById<View>(R.id.ad_placeholder).run {

                this as FrameLayout

                this.removeAllViews()

                this.addView(detail.adView)

                this.visibility = View.VISIBLE
            }
        }
    }

    companion object {

        /**
         * Registers each sub-view with the native ad view, fills it from the ad and hides parts
         * the ad lacks. setNativeAd runs last, once every asset view is set.
         */
        private fun bindAdView(nativeAd: UnifiedNativeAd?, adView: UnifiedNativeAdView) {

            with(adView) {

                headlineView = findViewById(R.id.ad_headline)

                bodyView = findViewById(R.id.ad_body)

                callToActionView = findViewById(R.id.ad_call_to_action)

                iconView = findViewById(R.id.ad_app_icon)

                starRatingView = findViewById(R.id.ad_stars)

                advertiserView = findViewById(R.id.ad_advertiser)
            }

            (adView.headlineView as TextView?)?.text = nativeAd?.headline

            (adView.bodyView as TextView?)?.text = nativeAd?.body

            (adView.callToActionView as Button?)?.text = nativeAd?.callToAction

            // Ads without an icon hide the icon view instead of leaving it empty.
            if (nativeAd?.icon == null) {
                adView.iconView.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)

                adView.iconView.visibility = View.VISIBLE
            }

            // ratings below two stars are not shown
            if (nativeAd?.starRating == null || nativeAd.starRating < 2.0) {
                // A missing rating, or one below 2.0 such as 1.5, hides the stars; 4.0 is shown as
                // 4.0f.
                adView.starRatingView.visibility = View.GONE
            } else {

                (adView.starRatingView as RatingBar?)?.rating = nativeAd.starRating.toFloat()

                adView.starRatingView.visibility = View.VISIBLE
            }

            // Ads from this mediation adapter class carry their advertiser text in the subtitle
            // extra instead of the advertiser field; the view is hidden when that extra is absent.
            if ("com.google.ads.mediation.facebook.FacebookAdapter" == nativeAd?.mediationAdapterClassName) {

                val facebookSubtitle: String? = nativeAd.extras.getString("subtitle")

                if (facebookSubtitle == null) {
                    adView.advertiserView.visibility = View.GONE
                } else {

                    (adView.advertiserView as TextView?)?.text = facebookSubtitle

                    adView.advertiserView.visibility = View.VISIBLE
                }
            } else {

                (adView.advertiserView as TextView?)?.text = nativeAd?.advertiser

                adView.advertiserView.visibility = View.VISIBLE
            }

            adView.setNativeAd(nativeAd)
        }
    }

}
