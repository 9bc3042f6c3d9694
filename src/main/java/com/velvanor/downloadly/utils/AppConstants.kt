/*
 * Holds the video-link hosts, the store links, the address of the more-apps list, and two helpers.
 * One helper builds a video's detail-API URL from its id. The other reports whether a connected
 * network is active.
 */
package com.velvanor.downloadly.utils

import android.content.Context
import android.net.ConnectivityManager

object AppConstants {
    /** The link hosts a video link may hold; only links holding base_url_2 are fetched. */
    const val base_url_1 = "musical.ly"
    const val base_url_2 = "tiktok.com"

    /** Store pages the drawer opens. */
    const val otherAppsUrl = "market://search?q=pub:Velvanor"
    const val moreAppsUrl = "https://play.google.com/store/apps/developer?id=Velvanor"

    /**
     * Where the exit dialog's list of more apps is read: {"values": [[icon, name, url], ...]}.
     * A setting: the list's real address goes here.
     */
    var fullURL = "https://example.com/more_apps.json"

    fun getVideoUrl(videoId: String): String {
        return "https://www.$base_url_2/api/item/detail/?itemId=$videoId"
    }

    /**
     * Returns false when there is no active network at all, because activeNetworkInfo is then
     * null, and also when a network exists but is not connected.
     */
    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }
}
