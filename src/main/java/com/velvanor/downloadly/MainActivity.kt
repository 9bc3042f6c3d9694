/*
 * Main screen of a video downloader that takes a shared link, fetches the page, and saves video or
 * audio files to external storage. Clipboard listeners keep clipBoardUrl set to the latest copied
 * text containing the watched domain; when auto detection is on, that text goes into inputUrlET
 * and the submit button is clicked programmatically. Downloads run through ThinDownloadManager
 * into fixed folders, and the audio path drives circularProgressBar, downloadBTN and playBTN
 * directly. The back key opens an exit dialog whose app list is read from TinyDB, refreshed over
 * Volley and saved back. The activity also hosts banner and interstitial ads, the navigation
 * drawer and the storage permission request.
 */
package com.velvanor.downloadly

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.VolleyError
import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.github.lzyzsd.circleprogress.CircleProgress
import com.koushikdutta.ion.Ion
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListener
import com.thin.downloadmanager.ThinDownloadManager
import com.velvanor.downloadly.beans.GSMoreApp
import com.velvanor.downloadly.utils.AppConstants
import com.velvanor.downloadly.utils.MakeNetworkRequest
import com.velvanor.downloadly.utils.TinyDB

import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_main.*
import kotlin.system.exitProcess

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class MainActivity : AppCompatActivity()
    , NavigationView.OnNavigationItemSelectedListener,
    MakeNetworkRequest.GetVolleyRequestCallback {
    lateinit var downloadBTN: ImageView
    lateinit var playBTN: ImageView
    /**
     * Hidden at start; the audio download listener fills it with the 0–100 progress value and
     * hides it again on completion.
     */
    lateinit var circularProgressBar: CircleProgress
    lateinit var parentLayout: LinearLayout
    /**
     * Full path of the latest video file, reassigned by downloadVideo before each request is
     * built.
     */
    lateinit var destinationUri: Uri
    private lateinit var destinationAudioUri: Uri
    /**
     * Replaced by a new ThinDownloadManager on every download call, so only the most recent
     * manager stays referenced.
     */
    private lateinit var downloadManager: ThinDownloadManager
    var mProgressDialog: ProgressDialog? = null
    private lateinit var submitBTN: ImageView
    lateinit var inputUrlET: EditText
    lateinit var name: String
    lateinit var username: String
    /**
     * onResume re-reads the clipboard only while this is false, and every clipboard change sets it
     * back to false.
     */
    var isDownloaded: Boolean = false
    /**
     * The same list instance is handed to DataAdapter, so parseJSONAndPrepareList can refill it in
     * place and the grid shows the change after notifyDataSetChanged.
     */
    private var arrayMoreApps: ArrayList<GSMoreApp>? = null
    lateinit var animFadein: Animation
    var tinydb: TinyDB? = null
    private var recyclerViewMoreApp: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var LLapp: RelativeLayout? = null
    lateinit var fbInterstitialAd: InterstitialAd
    private lateinit var fbAdView: AdView
    private var doubleBackToExitPressedOnce = false
    private lateinit var switchCompat: SwitchCompat
    private var autoFetchTV: TextView? = null
    /**
     * Mirrors the "isAutoFetch" preference, which the switch writes and onCreate and onResume read
     * back.
     */
    private var isAutoFetch: Boolean = false
    private lateinit var prefs: SharedPreferences
    /**
     * Holds the last clipboard text containing the watched domain; it stays empty until such text
     * is seen and is never cleared afterwards.
     */
    var clipBoardUrl: String = ""

    /**
     * Sets the auto-detect switch from the preference, then starts both ads and clipboard watching
     * before the download views are looked up. Those views are hidden until a download produces
     * progress, and the drawer is wired last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        autoFetchTV = findViewById(R.id.autoFetchTV)
        switchCompat = findViewById(R.id.switchCompat)
        inputUrlET = findViewById(R.id.inputUrlET)
        submitBTN = findViewById(R.id.submitBTN)

        // Restores the switch and its label from the stored flag; the default is false, so auto
        // detection starts OFF on a fresh install.
        if (prefs != null) {
            isAutoFetch = prefs.getBoolean("isAutoFetch", false)
            if (isAutoFetch) {
                autoFetchTV!!.setTextColor(resources.getColor(R.color.on))
                autoFetchTV!!.setText("Auto Detection: ON")
                switchCompat.isChecked = true
            } else {
                autoFetchTV!!.setTextColor(resources.getColor(R.color.grey))
                autoFetchTV!!.setText("Auto Detection: OFF")
                switchCompat.isChecked = false
            }
        }
        // Each toggle updates the label and saves the flag with apply(), which writes in the
        // background, so the next onCreate or onResume reads the new value.
        switchCompat.setOnCheckedChangeListener { _, isChecked ->
            Log.e("FBADTAG98", isChecked.toString())
            if (isChecked) {
                autoFetchTV!!.setTextColor(resources.getColor(R.color.on))
                autoFetchTV!!.setText("Auto Detection: ON")
            } else {
                autoFetchTV!!.setTextColor(resources.getColor(R.color.grey))
                autoFetchTV!!.setText("Auto Detection: OFF")
            }
            prefs.edit().putBoolean("isAutoFetch", isChecked).apply()
        }

        tinydb = TinyDB(this)

        // The banner is attached to banner_container before loadAd(), so it appears in that slot
        // as soon as it loads.
        fbAdView = AdView(this, resources.getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50)

        // Find the Ad Container
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        // Add the ad view to your activity layout
        adContainer.addView(fbAdView)
        fbAdView.loadAd()

        // The listener has to be set before the first loadAd() so that load errors and the reload
        // on dismissal are caught.
        fbInterstitialAd = InterstitialAd(this, resources.getString(R.string.interstitial_full_screen))
        val interstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.e("FBADTAG", "Interstitial ad displayed.");
            }

            // Reloading on dismissal keeps a fresh ad ready, because a shown interstitial cannot
            // be shown again.
            override fun onInterstitialDismissed(ad: Ad) {
                Log.e("FBADTAG", "Interstitial ad dismissed.");
                fbInterstitialAd.loadAd()

            }

            override fun onError(ad: Ad, adError: AdError) {
                Log.e("FBADTAG", "Interstitial ad failed to load: " + adError.errorMessage);

            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("FBADTAG", "Interstitial ad impression logged!");
            }

            override fun onAdClicked(ad: Ad) {
                Log.d("FBADTAG", "Interstitial ad clicked!");
            }

            override fun onAdLoaded(ad: Ad) {
                Log.d("FBADTAG", "Interstitial ad is loaded and ready to be displayed!")


            }
        }
        fbInterstitialAd.setAdListener(interstitialAdListener)
        fbInterstitialAd.loadAd()
        // Any exception in this block, for example from reading clipboard text, is dropped, and
        // the steps after it are skipped.
        try {
            val clipboard =getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            var clipText = clipboard.text
            if (!clipText.equals("")) {
                if (clipText.contains("tiktok.com")) {
                    clipBoardUrl=clipText.toString()
                }
            }
            // The listener only overwrites clipBoardUrl when the new text contains the watched
            // domain; other copied text leaves the previous link in place.
            clipboard.addPrimaryClipChangedListener(object : ClipboardManager.OnPrimaryClipChangedListener {
                override fun onPrimaryClipChanged() {
                    Log.d("TESRTERRC", "changed" + " to:" + clipboard.text)
                    isDownloaded=false
                    val newClipText = clipboard.text
                    if (newClipText != null) {
                        if (newClipText.contains("tiktok.com")) {
                            clipBoardUrl=newClipText.toString()
                        }
                    }
                }
            })
            Log.d("TESRTERR", clipText.toString())
            // With auto detection on, the stored link is pasted and submit is clicked in code, so
            // the user does not have to press the button.
            if (prefs != null) {
                isAutoFetch = prefs.getBoolean("isAutoFetch", false)
                if (isAutoFetch) {
                    inputUrlET.setText(clipBoardUrl)
                    submitBTN.performClick()
                    Log.d("TESRTERRYYU", "Called")
                }
            }


        }catch (e:Exception){}

        // Asks for storage access up front; askForPermission does nothing when access is already
        // granted.
        askForPermission()
        // Hides the soft keyboard only when some view already holds focus, because the window
        // token is taken from that view.
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // The progress, download and play views are hidden until a download sets them visible.
        parentLayout = findViewById(R.id.parentLayout)
        circularProgressBar = findViewById(R.id.circleProgress)
        circularProgressBar.visibility = View.GONE
        downloadBTN = findViewById(R.id.downloadBTN)
        downloadBTN.visibility = View.GONE
        playBTN = findViewById(R.id.playBTN)
        playBTN.visibility = View.GONE
        // Animation
        val anim: Animation = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 1000 //You can manage the blinking time with this parameter
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        // With REVERSE and INFINITE repeat, the 1000 ms fade-in is followed by a 1000 ms fade-out,
        // so the label blinks on a 2000 ms cycle for as long as the screen is shown.
        anim.repeatCount = Animation.INFINITE
        val blinkTV = findViewById<TextView>(R.id.blinkTV)
        blinkTV.startAnimation(anim)

        val discardBTN = findViewById<ImageView>(R.id.discardBTN)
        discardBTN.setOnClickListener(CloseButtonClickListener(this,discardBTN))
        // This local finds the same view id as the submitBTN field, so the listener set here is on
        // the view that the field's performClick triggers.
        val submitBTN = findViewById<ImageView>(R.id.submitBTN)
        submitBTN.setOnClickListener(SubmitClickListener(this,submitBTN))
        // syncState() after adding the listener makes the hamburger icon match the current open or
        // closed state of the drawer.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        // Setting the tint list to null lets the menu icons keep their own colours instead of the
        // theme tint.
        nav_view.itemIconTintList = null
        nav_view.setNavigationItemSelectedListener(this)
    }

    fun getUrlFromString(message: String): String {
        var result = ""
        val p =
            Pattern.compile("\\b((https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(message)
        val urls = ArrayList<String>()
        while (m.find()) {
            urls.add(message.substring(m.start(0), m.end(0)))

        }
        // Matches are checked in the order they occur in the text, so with two qualifying links
        // the earlier one wins.
        for (url in urls) {
            if (url.contains(AppConstants.base_url_1) || url.contains(AppConstants.base_url_2)) {
                result = url
                break
            }

        }
        return result
    }


    /**
     * Fetches the raw page body as a string with Ion; VideoContentCallback receives this activity
     * and handles the result on completion.
     */
    fun getVideoContent(url: String) {
        Ion.with(this).load(url).asString().setCallback(VideoContentCallback(this))
    }

    /**
     * Requests JSON from the address AppConstants builds for the id; the result goes to
     * VideoDetailsCallback.
     */
    private fun getVideoDetails(videoId: String) {
        Ion.with(this).load(AppConstants.getVideoUrl(videoId)).asJsonObject()
            .setCallback(VideoDetailsCallback())
    }


    fun extractUrls(input: String): List<String> {
        var result: MutableList<String> = ArrayList<String>()
        val pattern: Pattern =
            Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.MULTILINE)
        val m: Matcher = pattern.matcher(input)
        while (m.find()) {
            val e: String = input.substring(m.start(0), m.end(0))
            result.add(e)
        }
        return result
    }
    private fun getBaseUrl(urlString: String): String {
        var url: URL? = null
        var baseUrl: String? = ""

        try {
            url = URL(urlString)
            baseUrl = "" + url.protocol + "://" + url.host
        } catch (e: MalformedURLException) {
        }

        return baseUrl!!
    }
    /**
     * The lookbehind takes the word characters and hyphens right after "v/" or "v=":
     * "…/v/ab_1-x.html" gives "ab_1-x" and "watch?v=Xy&t=1" gives "Xy". It returns "" when neither
     * marker occurs.
     */
    private fun getVideoId(url: String): String {
        var videoId = ""
        val regex = "(?<=v\\/|v=)([\\w-]+)"
        val pattern: Pattern = Pattern.compile(regex)
        var m: Matcher = pattern.matcher(url)
        if (m.find()) {
            videoId = m.group()
        }
        return videoId
    }

    /**
     * An open drawer takes the back key first; otherwise the exit dialog opens instead of the
     * default finish.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            exitDialog()
        }
    }

    /**
     * Cancelable dialog whose only button simply dismisses it.
     */
    fun showPolicyDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle("Please Read this Policy:")
        builder.setMessage("The \"Musical.ly\" or \"Tik Tok\" name is copyright to ByteMod Pte. Ltd. \"Download.ly\" is in no way affiliated with, sponsored or endorsed by ByteMod Pte. Ltd.\nPlease do not use Download.ly to save or download videos without the permission of the owners. Respect the rights of the users.")
        builder.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Builds the exit dialog with a three-column grid of other apps, filled from the TinyDB cache,
     * and then starts a network refresh of that list. The adapter must be attached before
     * HTTPRequest, because the response handler calls getAdapter()!! to redraw.
     */
    internal fun exitDialog() {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val exitdialog = android.app.AlertDialog.Builder(this)
        val alert_layout = this.layoutInflater.inflate(R.layout.dialog_layout, null)
        exitdialog.setView(alert_layout)
        val app_exit = alert_layout.findViewById<TextView>(R.id.txtexit)
        val app_rate = alert_layout.findViewById<TextView>(R.id.txtrate)
        val app_cancel = alert_layout.findViewById<TextView>(R.id.txtcancel)
        recyclerViewMoreApp = alert_layout.findViewById<RecyclerView>(R.id.recyclerViewMoreApp)
        LLapp = alert_layout.findViewById(R.id.LLapp)
        recyclerViewMoreApp!!.setVisibility(View.VISIBLE)
        recyclerViewMoreApp!!.setHasFixedSize(true)
        recyclerViewMoreApp!!.layoutManager = GridLayoutManager(applicationContext, 3)
        // Reads the list cached under "AppLOGO", which parseJSONAndPrepareList writes after each
        // refresh that changes the list.
        arrayMoreApps = tinydb!!.getListObject("AppLOGO", GSMoreApp::class.java);
        adapter = DataAdapter(arrayMoreApps!!)
        recyclerViewMoreApp!!.setAdapter(adapter)
        // The reply comes back asynchronously through onGetResponse or onGetError, both
        // implemented by this activity.
        HTTPRequest(AppConstants.fullURL)
        val alertDialog = exitdialog.create()
        // Exit goes through restartToHome instead of just dismissing the dialog.
        app_exit.setOnClickListener { restartToHome() }
        // Opens the store app's page for this package, and the web page if no app can handle the
        // market link.
        app_rate.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
            val intent2 = Intent(Intent.ACTION_VIEW)
            intent2.data = Uri.parse("market://details?id=$packageName")
            try {
                startActivity(intent2)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        })
        app_cancel.setOnClickListener(ExitDialogDismissListener(alertDialog))
        alertDialog.show()
    }

    /**
     * Sends the request only when AppConstants reports a connection, on the shared queue from
     * MakeNetworkRequest, with this activity as the callback; offline it just shows a toast.
     */
    private fun HTTPRequest(url: String) {
        if (AppConstants.checkInternetConnection(this)) {
            var mVolleyRequestHelper: MakeNetworkRequest = MakeNetworkRequest(this, url, this);
            mVolleyRequestHelper.sendRequest(MakeNetworkRequest.getRequestQueue());

        }else{
            Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Starts SplashActivity and then the home screen, so the launcher ends up in front, and then
     * calls onBackPressed and finishes this activity.
     */
    fun restartToHome() {
        val i = Intent(Intent.ACTION_MAIN)
        i.addCategory(Intent.CATEGORY_HOME)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(Intent(applicationContext, SplashActivity::class.java))
        startActivity(i)
        onBackPressed()
        finish()
    }

    /**
     * A null response is ignored, and the grid keeps the cached list.
     */
    override fun onGetResponse(response: JSONObject?) {
        if (response != null) {
            parseJSONAndPrepareList(response)
        }
    }

    /**
     * Any network or parse error from Volley shows the same short toast.
     */
    override fun onGetError(error: VolleyError?) {
        Toast.makeText(this, " Some Error occure ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects "values" to be an array of rows; columns 1, 0 and 2 of each row are passed to
     * GSMoreApp in that order. The list is rebuilt and saved only when the row count changes or
     * the cache is empty.
     */
    private fun parseJSONAndPrepareList(response: JSONObject) {
        try {
            Log.d("TFDJgg", "JSONException arrry " + response);
            val jsonArray = response.getJSONArray("values");

            Log.d("DFBHJVFHJ", jsonArray.length().toString())
            // Example: 5 cached apps and 5 rows returned keep the cache, even if the row contents
            // differ; 5 cached and 6 returned rebuild it.
            if (arrayMoreApps!!.size != jsonArray!!.length() || arrayMoreApps!!.size == 0) {
                arrayMoreApps!!.clear()
                for (i in 0 until jsonArray.length()) {
                    val gsMoreApp = GSMoreApp(jsonArray.getJSONArray(i).getString(1), jsonArray.getJSONArray(i).getString(0), jsonArray.getJSONArray(i).getString(2))

                    arrayMoreApps!!.add(gsMoreApp)

                }
                tinydb!!.putListObject("AppLOGO", arrayMoreApps!!)
            }
            // An exception partway through the loop keeps the rows added so far, skips the save,
            // and goes to the catch without reaching this redraw.
            recyclerViewMoreApp!!.getAdapter()!!.notifyDataSetChanged()

        } catch (e: Exception) {
            Log.d("TFDJ", "JSONException arrry $e")
        }

    }
    /**
     * Downloads the link into the folder named by R.string.folderName on external storage, under
     * the current epoch milliseconds plus ".mp4". DownloadVideoListener gets this activity for its
     * callbacks.
     */
    fun downloadVideo(link: String) {
        downloadBTN.visibility = View.GONE
        if (hasStoragePermissions()) {
            val downloadUri: Uri = Uri.parse(link)


            // start the download
            val retryPolicy: DefaultRetryPolicy = DefaultRetryPolicy()
            // mkdirs() runs only when the folder is missing; both branches then build the same
            // kind of path.
            val folderToSave: File = File(Environment.getExternalStorageDirectory(), resources.getString(R.string.folderName))
            if (folderToSave.exists()) {
                destinationUri = Uri.parse("" + folderToSave.getPath() + "/" + System.currentTimeMillis() + ".mp4")

            } else {
                folderToSave.mkdirs()
                destinationUri = Uri.parse("" + folderToSave.getPath() + "/" + System.currentTimeMillis() + ".mp4")

            }
            // Each call makes its own manager, so calls made close together each run their own
            // request.
            downloadManager = ThinDownloadManager()
            val downloadRequest: DownloadRequest = DownloadRequest(downloadUri)
                .setRetryPolicy(retryPolicy)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(DownloadVideoListener(this))
            downloadManager.add(downloadRequest)
        } else {
            // Without permission this call only asks for it; it does not restart the download
            // afterwards.
            askForPermission()
        }
    }
    /**
     * Asks the media scanner to index the file, so gallery apps can list it.
     */
    fun scanMedia(path: String) {
        val file = File(path)
        val uri = Uri.fromFile(file)
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        sendBroadcast(scanFileIntent)
    }
    /**
     * Same flow as downloadVideo, but into the fixed "Download.ly(Audio)" folder with an ".m4a"
     * name, and with its UI handled by the listener written out below.
     */
    fun downloadAudio(link: String) {
        downloadBTN.visibility = View.GONE
        if (hasStoragePermissions()) {

            val downloadUri: Uri = Uri.parse(link)

            // start the download
            val retryPolicy: DefaultRetryPolicy = DefaultRetryPolicy()
            val folderToSave: File = File(Environment.getExternalStorageDirectory(), "Download.ly(Audio)")
            if (folderToSave.exists()) {
                destinationAudioUri = Uri.parse("" + folderToSave.getPath() + "/" + System.currentTimeMillis() + ".m4a")

            } else {
                folderToSave.mkdirs()
                destinationAudioUri = Uri.parse("" + folderToSave.getPath() + "/" + System.currentTimeMillis() + ".m4a")

            }
            downloadManager = ThinDownloadManager()
            val downloadRequest: DownloadRequest = DownloadRequest(downloadUri)
                .setRetryPolicy(retryPolicy)
                .setDestinationURI(destinationAudioUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(object : DownloadStatusListener {
                    // On success the progress ring is hidden and the play button is shown.
                    override fun onDownloadComplete(id: Int) {
                        circularProgressBar.visibility = View.GONE
                        playBTN.visibility = View.VISIBLE

                    }

                    // On failure the download button comes back so the user can try again.
                    override fun onDownloadFailed(
                        id: Int,
                        errorCode: Int,
                        errorMessage: String?
                    ) {

                        downloadBTN.visibility = View.VISIBLE

                    }

                    // Each progress event sets the ring to the percentage and makes sure it is
                    // visible.
                    override fun onProgress(
                        id: Int,
                        totalBytes: Long,
                        downloadedBytes: Long,
                        progress: Int
                    ) {

                        circularProgressBar.progress = progress
                        circularProgressBar.visibility = View.VISIBLE

                    }
                })
            downloadManager.add(downloadRequest)
        } else {
            askForPermission()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Only launchMlyBTN is handled here; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        return when (item.itemId) {

            R.id.launchMlyBTN -> {
                launchMly()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each branch opens its screen or intent. Returning true marks the tapped item as selected in
     * the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        when (item.itemId) {
            R.id.nav_howToUse -> {
                startActivity(Intent(this, GuideActivity::class.java))
                drawer_layout.closeDrawer(GravityCompat.START)
            }
            R.id.nav_myGallery -> {
                startActivity(Intent(this, GalleryActivity::class.java))
                drawer_layout.closeDrawer(GravityCompat.START)
            }
            R.id.nav_other_apps -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(AppConstants.otherAppsUrl)
                startActivity(intent)
                drawer_layout.closeDrawer(GravityCompat.START)
                // Resets the toolbar title to the activity title before the early return, which
                // skips the shared close at the end.
                supportActionBar!!.title = title
                return true
            }
            R.id.nav_more_apps -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(AppConstants.moreAppsUrl)
                startActivity(intent)
                drawer_layout.closeDrawer(GravityCompat.START)
                supportActionBar!!.title = title
                return true
            }
            R.id.nav_policy -> {
                startActivity(Intent(this, PolicyActivity::class.java))
            }
            R.id.nav_rate_us -> {
                // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
                val uri = Uri.parse("market://details?id=" + this.packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    // Without a store app, the store's web page opens instead.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + this.packageName)
                        )
                    )
                }
                drawer_layout.closeDrawer(GravityCompat.START)
            }
            R.id.nav_home -> {
                drawer_layout.closeDrawer(GravityCompat.START)
            }
            R.id.nav_share -> {
                val appLink =
                    "https://play.google.com/store/apps/details?id=$packageName"
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "hey! Download this amazing App \n $appLink"
                )
                startActivity(Intent.createChooser(shareIntent, "Share via"))
                drawer_layout.closeDrawer(GravityCompat.START)
            }
        }
        // Closes the drawer for every branch that falls through, including nav_policy, which does
        // not close it itself.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * getLaunchIntentForPackage returns null when that package is not installed, and then a
     * snackbar shows the notHaveApp message.
     */
    private fun launchMly() {
        val intent: Intent? = packageManager.getLaunchIntentForPackage("com.zhiliaoapp.musically")
        if (intent != null) {
            // We found the activity now start the activity
            startActivity(intent)
        } else {
            Snackbar.make(parentLayout, resources.getString(R.string.notHaveApp), Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Inner class so that binding can use the activity's applicationContext for Glide. It keeps
     * the list reference it is given, so changes made to that list in place appear after a notify.
     */
    inner class DataAdapter(private val moreApp :ArrayList<GSMoreApp>) : RecyclerView.Adapter<DataAdapter.ViewHolder>() {
        val activity = this@MainActivity

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_more_app_list_exit, viewGroup, false)

            return ViewHolder(v)
        }

        /**
         * Fills the row's name and icon from position i and attaches a click listener built with
         * this adapter and that app.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {

            val gsMoreApp = moreApp.get(i)
            viewHolder.txtAppName.text = gsMoreApp.name
            Glide.with(applicationContext).load(gsMoreApp.img).into(viewHolder.imgIcon)
            viewHolder.llClick.setOnClickListener(GsMoreAppClickListener(this,gsMoreApp))

        }


        override fun getItemCount(): Int {
            return moreApp.size
        }

        /**
         * Looks up each row view once, when the holder is created, so binding does not search the
         * tree again.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imgIcon: ImageView

            val txtAppName: TextView
            val txtCompanyName: TextView
            val txtSizeAndRate: TextView
            val llClick: LinearLayout


            init {

                imgIcon = itemView.findViewById(R.id.imgIcon)

                txtAppName = itemView.findViewById(R.id.txtAppName)
                txtCompanyName = itemView.findViewById(R.id.txtCompanyName)
                txtSizeAndRate = itemView.findViewById(R.id.txtSizeAndRate)
                llClick = itemView.findViewById(R.id.llClick)

            }
        }

    }


    /**
     * Request code 111 must match the filter in onRequestPermissionsResult; otherwise
     * EasyPermissions would not receive the result.
     */
    fun askForPermission() {
        if (!hasStoragePermissions()) {
            EasyPermissions.requestPermissions(this, "This app needs to save your  pictures in storage.", 111, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    fun hasStoragePermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Results for other request codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 111) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onPause() {
        super.onPause()
    }
    /**
     * Runs the same clipboard check and auto fetch as onCreate, but only while isDownloaded is
     * false. Each pass also registers one more clipboard listener.
     */
    override fun onResume() {
        if(!isDownloaded) {
            try {
                val clipboard =  getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                var clipText = clipboard.text
                if (!clipText.equals("")) {
                    if (clipText.contains("tiktok.com")) {
                        clipBoardUrl = clipText.toString()
                    }
                }
                clipboard.addPrimaryClipChangedListener(object : ClipboardManager.OnPrimaryClipChangedListener {
                    override fun onPrimaryClipChanged() {
                        Log.d("TESRTERRC", "changed" + " to:" + clipboard.text)
                        isDownloaded = false
                        val newClipText = clipboard.text
                        if (newClipText != null) {
                            if (newClipText.contains("tiktok.com")) {
                                clipBoardUrl = newClipText.toString()
                            }
                        }
                    }
                })
                Log.d("TESRTERR", clipText.toString())
                if (prefs != null) {
                    isAutoFetch = prefs.getBoolean("isAutoFetch", false)
                    if (isAutoFetch) {
                        inputUrlET.setText(clipBoardUrl)
                        submitBTN.performClick()
                        Log.d("TESRTERRYYU", "Called")
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Loads the interstitial on every resume, whether or not the clipboard check ran.
        fbInterstitialAd.loadAd()
        super.onResume()
    }

    /**
     * Dismisses and releases any progress dialog before the process is ended.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
            mProgressDialog = null
        }
        // exitProcess(0) ends the whole app process, including any downloads and other activities
        // still in it.
        exitProcess(0)
    }
}
