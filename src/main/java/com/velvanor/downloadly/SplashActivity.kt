/*
 * Shows a full-screen splash screen, starts loading an interstitial ad, and after a fixed delay
 * either shows that ad or opens MainActivity. The listener set in onCreate and the delayed
 * runnable share the interstitialAd field, which is assigned before either can run. There are two
 * routes to MainActivity. The runnable takes it directly when there is no connection, when the ad
 * has not loaded yet, or when loading failed. Otherwise the runnable shows the ad, and the dismiss
 * callback opens MainActivity once the user closes it.
 */
package com.velvanor.downloadly

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.WindowManager
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.velvanor.downloadly.utils.AppConstants

class SplashActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the delayed runnable is posted, so the non-null assertions in
     * the runnable hold.
     */
    private var interstitialAd: InterstitialAd? = null
    private val TAG = "ADSTAG"

    companion object {
        /**
         * Delay in milliseconds before deciding between the ad and MainActivity.
         */
        private const val SPLASH_TIME_OUT = 2000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )



        // Instantiate an InterstitialAd object.
        interstitialAd = InterstitialAd(
            this,
            resources.getString(R.string.interstitial_full_screen)
        )
        // Set listeners for the Interstitial Ad.
        interstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.e(TAG, "Interstitial ad displayed.")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.e(TAG, "Interstitial ad dismissed.")
                  // This is the only step that leaves the splash after the ad was shown; without
                  // it the user would stay on this screen after closing the ad.
                  startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                  finish()
            }

            // Nothing navigates here. A failed load leaves isAdLoaded false, so the delayed
            // runnable opens MainActivity itself.
            override fun onError(ad: Ad, adError: AdError) { // Ad error callback
                Log.e(
                    TAG,
                    "Interstitial ad failed to load: " + adError.errorMessage
                )
            }

            override fun onAdLoaded(ad: Ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(
                    TAG,
                    "Interstitial ad is loaded and ready to be displayed!"
                )

            }

            override fun onAdClicked(ad: Ad) { // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!")
            }

            override fun onLoggingImpression(ad: Ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!")
            }
        })

        interstitialAd!!.loadAd()

        // Handler() binds to the main looper of onCreate, so run executes once on the UI thread
        // after SPLASH_TIME_OUT.
        Handler().postDelayed(object :Runnable{
            override fun run() {
                // Nothing opens once the user has left the splash.
                if (isFinishing) return
                // For example, if the ad is still loading at 2000 ms, MainActivity opens directly
                // and the ad is never shown from here.
                if (AppConstants.checkInternetConnection(this@SplashActivity) && interstitialAd!!.isAdLoaded){
                    interstitialAd!!.show()
                }else{
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }

            }

        }, SPLASH_TIME_OUT.toLong())
    }
}
