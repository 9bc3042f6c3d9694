/*
 * Shows a user's picture, name and username taken from the intent extras, together with a banner
 * ad and a preloaded interstitial. The download button saves the image URL through
 * AndroidNetworking into a folder on external storage. When the download succeeds, it shows a
 * toast, asks the media scanner to index the saved file, and shows the interstitial if it has
 * loaded. The target path and file name are fixed once in onCreate and shared by every tap of the
 * button.
 */
package com.velvanor.downloadly

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.bumptech.glide.Glide
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import java.io.File

class UserProfileActivity : AppCompatActivity() {
    /**
     * Created with the banner unit id in onCreate and placed inside banner_container.
     */
    private var fbAdView: com.facebook.ads.AdView? = null
    /**
     * Loaded in onCreate and shown only after a download completes, and only if the ad has loaded
     * by then.
     */
    var fbInterstitialAd: InterstitialAd? = null
    private var profilePicIV: ImageView? = null
    /**
     * Sets up the ads first, then reads the extras, fills the views and wires the download button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        // The non-null assertion throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        fbAdView = com.facebook.ads.AdView(this, resources.getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_90)
        // Find the Ad Container
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)

        // Add the ad view to your activity layout
        adContainer.addView(fbAdView)

        // Request an ad
        fbAdView!!.loadAd()

        fbInterstitialAd = InterstitialAd(this, resources.getString(R.string.interstitial_full_screen))
        // Set listeners for the Interstitial Ad.
        fbInterstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.e("FBADTAG", "Interstitial ad displayed.")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.e("FBADTAG", "Interstitial ad dismissed.")
            }

            override fun onError(ad: Ad, adError: AdError) { // Ad error callback
                Log.e(
                    "FBADTAG",
                    "Interstitial ad failed to load: " + adError.errorMessage
                )
            }

            override fun onAdLoaded(ad: Ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(
                    "FBADTAG",
                    "Interstitial ad is loaded and ready to be displayed!"
                )

            }

            override fun onAdClicked(ad: Ad) { // Ad clicked callback
                Log.d("FBADTAG", "Interstitial ad clicked!")
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
                Log.d("FBADTAG", "Interstitial ad impression logged!")
            }
        })

        fbInterstitialAd!!.loadAd()
        // getStringExtra returns null for a missing extra, and that null reaches Glide, the text
        // views and the file name.
        val imgUrl = intent.getStringExtra("imgUrl")
        val username = intent.getStringExtra("username")
        val name = intent.getStringExtra("name")
        // Initialises the networking library before the download call in the click listener can
        // use it.
        AndroidNetworking.initialize(applicationContext)
        val path = Environment.getExternalStorageDirectory().absolutePath +
                "/" + getString(R.string.folderNameImage)
        // Example: name "Ann" and a time of 123456 ms give "Ann123456.jpeg". A missing name gives
        // a file name that starts with "null". The value is computed once, so repeated taps target
        // the same file.
        val fileName = name + System.currentTimeMillis() + ".jpeg"
        // This is a plain path with no scheme, so toString returns the same path string that
        // scanMedia wraps as a file URI.
        val uri = Uri.parse("$path/$fileName")
        profilePicIV = findViewById(R.id.userProfilePic)
        Glide.with(this).load(imgUrl).into(profilePicIV!!)
        findViewById<TextView>(R.id.nameTV).text = name
        findViewById<TextView>(R.id.usernameTV).text = username
        findViewById<ImageView>(R.id.downloadBTN).setOnClickListener {
            AndroidNetworking.download(imgUrl, path, fileName).build()
                .startDownload(object:android.webkit.DownloadListener, DownloadListener {
                    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {

                    }

                    override fun onDownloadComplete() {
                        Toast.makeText(
                            applicationContext,
                            "Image Saved Please check your Gallery..",
                            Toast.LENGTH_LONG
                        ).show()
                        // Requests indexing of the newly written image so it can appear in gallery
                        // apps.
                        scanMedia(uri.toString())
                        if (fbInterstitialAd!!.isAdLoaded) {
                            fbInterstitialAd!!.show()
                        }


                    }

                    // On a failed download the user only sees a toast; no scan runs and no ad is
                    // shown.
                    override fun onError(anError: ANError?) {
                        Toast.makeText(
                            applicationContext,
                            "Error! Image Not Saved!",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
        }
    }

    /**
     * Converts the path to a file URI and broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE so the media
     * scanner picks the file up.
     */
    fun scanMedia(path: String) {
        val file = File(path)
        val uri = Uri.fromFile(file)
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        sendBroadcast(scanFileIntent)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes the activity and then returns the result of the superclass call.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
