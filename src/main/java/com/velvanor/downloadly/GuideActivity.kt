/*
 * Shows a guide screen that cycles six image and caption pairs every four seconds in an
 * ImageSwitcher with flip animations, and hosts a Facebook banner and interstitial ad. onCreate
 * wires the views, starts both ads loading and posts a self-rescheduling Runnable on a main-thread
 * Handler, which onDestroy clears. Back and up navigation show the interstitial only once it has
 * loaded. A toolbar menu item opens another installed app by package name, or shows a toast when
 * that app is absent.
 */
package com.velvanor.downloadly

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.animation.AnimationUtils
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class GuideActivity : AppCompatActivity() {

    /**
     * The switcher and caption are found in onCreate and then changed together by the slide
     * Runnable, so each image appears with its matching text.
     */
    private var guideIV: ImageSwitcher? = null
    private var guideTV: TextView? = null

    private var fbInterstitialAd: InterstitialAd? = null
    private var fbAdView: AdView? = null
    /**
     * Bound to the main looper, so the posted Runnable runs on the UI thread where it may touch
     * views.
     */
    private val imageSwitcherHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // supportActionBar is set only by setSupportActionBar above, so these calls must stay
        // after it.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back_arrow)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.guide)
        guideIV = findViewById(R.id.guideIV)
        guideTV = findViewById(R.id.guideTV)

        // ADS
        fbAdView = AdView(this, resources.getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50)
        val adContainer: LinearLayout = findViewById(R.id.banner_container)
        // The banner is attached before loadAd, so it appears in place once a response arrives.
        adContainer.addView(fbAdView)
        fbAdView!!.loadAd()

        // Loading starts here, long before use; a slow or failed load only means isAdLoaded is
        // false on back or up, and no ad is shown.
        fbInterstitialAd = InterstitialAd(this, resources.getString(R.string.interstitial_full_screen))
        fbInterstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                // Interstitial ad displayed callback
                Log.e("FBADTAG", "Interstitial ad displayed.")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                // Interstitial dismissed callback
                Log.e("FBADTAG", "Interstitial ad dismissed.")
            }

            override fun onError(ad: Ad, adError: AdError) {
                // Ad error callback
                Log.e("FBADTAG", "Interstitial ad failed to load: " + adError.errorMessage)
            }

            override fun onAdLoaded(ad: Ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("FBADTAG", "Interstitial ad is loaded and ready to be displayed!")
            }

            override fun onAdClicked(ad: Ad) {
                // Ad clicked callback
                Log.d("FBADTAG", "Interstitial ad clicked!")
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
                Log.d("FBADTAG", "Interstitial ad impression logged!")
            }
        })
        fbInterstitialAd!!.loadAd()

        // The factory must be set before the first setImageResource, because ImageSwitcher calls
        // it to build the two child views it alternates between.
        guideIV!!.setFactory {
            val imageView = ImageView(applicationContext)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView
        }

        // Set flip in and flip out animations to ImageSwitcher programmatically.
        val flipInAnimation = AnimationUtils.loadAnimation(
                this, R.anim.flip_in_left)
        val flipOutAnimation = AnimationUtils.loadAnimation(
                this, R.anim.flip_in_right)
        // Both animations play on every setImageResource: the new image flips in while the old one
        // flips out.
        guideIV!!.inAnimation = flipInAnimation
        guideIV!!.outAnimation = flipOutAnimation
        // Captured by the Runnable, this counter persists across runs and picks the next slide.
        var animationCounter = 1
        imageSwitcherHandler.post(object : Runnable {
            override fun run() {
                // The post-increment matches the current value and then advances it; for example,
                // value 6 shows slide six and leaves the counter at 7.
                when (animationCounter++) {
                    1 -> {
                        guideIV!!.setImageResource(R.drawable.guide_img1)
                        guideTV!!.text = resources.getString(R.string.guideTV1)
                    }
                    2 -> {
                        guideIV!!.setImageResource(R.drawable.guide_img2)
                        guideTV!!.text = resources.getString(R.string.guideTV2)
                    }
                    3 -> {
                        guideIV!!.setImageResource(R.drawable.guide_img3)
                        guideTV!!.text = resources.getString(R.string.guideTV3)
                    }
                    4 -> {
                        guideIV!!.setImageResource(R.drawable.guide_img4)
                        guideTV!!.text = resources.getString(R.string.guideTV4)
                    }
                    5 -> {
                        guideIV!!.setImageResource(R.drawable.guide_img5)
                        guideTV!!.text = resources.getString(R.string.guideTV5)
                    }
                    6 -> {
                        guideIV!!.setImageResource(R.drawable.guide_img6)
                        guideTV!!.text = resources.getString(R.string.guideTV6)
                    }
                }
                // Wraps the counter back into 1..6: 7 % 7 gives 0, which is reset to 1, so slide
                // one follows slide six, while values 2 to 6 pass through unchanged.
                animationCounter %= 7
                if (animationCounter == 0) animationCounter = 1
                // Each run re-posts itself, which keeps the cycle going; the first post had no
                // delay, so slide one shows at once.
                imageSwitcherHandler.postDelayed(this, 4000) // after 4 second execute same Runnable again
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the launch item is handled here; any other item, including the home arrow, goes to
        // super.
        return if (item.itemId == R.id.launchMlyBTN) {
            launchMly()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun launchMly() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, which selects the toast branch.
        val launchIntent = packageManager.getLaunchIntentForPackage("com.zhiliaoapp.musically")
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            Toast.makeText(this, resources.getString(R.string.notHaveApp), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Show the interstitial if it has loaded, then finish the activity.
        if (fbInterstitialAd!!.isAdLoaded) {
            fbInterstitialAd!!.show()
        }
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Show the interstitial if it has loaded, then go back.
        if (fbInterstitialAd!!.isAdLoaded) {
            fbInterstitialAd!!.show()
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The slides stop with the screen.
        imageSwitcherHandler.removeCallbacksAndMessages(null)
    }
}
