/*
 * Maps download status callbacks onto the activity's controls: progress shows and advances the
 * circular bar, failure shows the download button again, and completion swaps the download button
 * for a play button that opens the saved file.
 */
package com.velvanor.downloadly

import android.content.Intent
import android.os.Handler
import android.view.View

import com.thin.downloadmanager.DownloadStatusListener

internal class DownloadVideoListener(private val activity: MainActivity) : DownloadStatusListener {

    override fun onDownloadComplete(id: Int) {
        activity.circularProgressBar.visibility = View.GONE
        activity.playBTN.visibility = View.VISIBLE
        activity.downloadBTN.visibility = View.GONE
        // The destination URI string goes to the activity's scanMedia, and play starts
        // VideoPlayerActivity with the file path under the "uri" extra.
        activity.scanMedia(activity.destinationUri.toString())
        activity.playBTN.setOnClickListener {
            val intent = Intent(activity, VideoPlayerActivity::class.java)
            intent.putExtra("uri", activity.destinationUri.path)
            activity.startActivity(intent)
        }
        activity.isDownloaded = true
        // The interstitial is checked one second later and shown only if loaded by then.
        Handler().postDelayed({
            if (activity.fbInterstitialAd.isAdLoaded) {
                activity.fbInterstitialAd.show()
            }
        }, 1000)
    }

    override fun onDownloadFailed(id: Int, errorCode: Int, errorMessage: String?) {
        activity.downloadBTN.visibility = View.VISIBLE
    }

    override fun onProgress(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int) {
        activity.circularProgressBar.progress = progress
        activity.circularProgressBar.visibility = View.VISIBLE
    }


}
