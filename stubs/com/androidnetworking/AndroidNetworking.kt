// Stand-in for the networking library (not served by any registry here): download() really saves
// the URL's body as dirPath/fileName on a thread of its own and calls the listener back on the
// main thread.
package com.androidnetworking

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import java.io.File
import java.net.URL

object AndroidNetworking {
    /** Nothing to set up: downloads use the platform's HttpURLConnection. */
    fun initialize(context: Context) {}

    fun download(url: String?, dirPath: String, fileName: String): DownloadBuilder {
        return DownloadBuilder(url, dirPath, fileName)
    }

    /**
     * The builder has only build(); the library's builder also takes a tag, a priority, headers
     * and a progress listener.
     */
    class DownloadBuilder(private val url: String?, private val dirPath: String, private val fileName: String) {
        fun build(): ANRequest {
            return ANRequest(url, File(dirPath, fileName))
        }
    }

    class ANRequest(private val url: String?, private val file: File) {
        fun startDownload(listener: DownloadListener) {
            val mainThread = Handler(Looper.getMainLooper())
            Thread {
                try {
                    URL(url).openStream().use { input ->
                        file.parentFile!!.mkdirs()
                        file.outputStream().use { input.copyTo(it) }
                    }
                    mainThread.post { listener.onDownloadComplete() }
                } catch (e: Exception) {
                    mainThread.post { listener.onError(ANError(e)) }
                }
            }.start()
        }
    }
}
