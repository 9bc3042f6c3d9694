// Stand-in for the download manager library (not served by any registry here): downloads each
// request's URI over HTTP to its destination file on a thread of its own, and calls the listener
// on the main thread with the progress in percent, then complete or failed.
package com.thin.downloadmanager

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

interface DownloadStatusListener {
    fun onDownloadComplete(id: Int)
    fun onDownloadFailed(id: Int, errorCode: Int, errorMessage: String?)
    fun onProgress(id: Int, totalBytes: Long, downloadedBytes: Long, progress: Int)
}

/** A try and one retry, each with a 5 s timeout. */
class DefaultRetryPolicy {
    val timeoutMillis = 5000
    val maxRetries = 1
}

class DownloadRequest(private val uri: Uri) {
    enum class Priority { LOW, NORMAL, HIGH }

    private var policy = DefaultRetryPolicy()
    private var destination: Uri? = null
    private var threadPriority = Thread.NORM_PRIORITY
    private var listener: DownloadStatusListener? = null

    fun setRetryPolicy(retryPolicy: DefaultRetryPolicy) = apply { policy = retryPolicy }

    fun setDestinationURI(destinationURI: Uri) = apply { destination = destinationURI }

    fun setPriority(priority: Priority) = apply {
        // Only sets the download thread's priority, with HIGH giving the maximum, where the
        // library orders its request queue by priority.
        threadPriority = if (priority == Priority.HIGH) Thread.MAX_PRIORITY else Thread.NORM_PRIORITY
    }

    fun setDownloadListener(downloadListener: DownloadStatusListener) = apply { listener = downloadListener }

    internal fun start(id: Int) {
        val mainThread = Handler(Looper.getMainLooper())
        val thread = Thread {
            var attempt = 0
            while (true) {
                try {
                    download(id, mainThread)
                    mainThread.post { listener?.onDownloadComplete(id) }
                    return@Thread
                } catch (e: DownloadError) {
                    if (attempt++ >= policy.maxRetries) {
                        mainThread.post { listener?.onDownloadFailed(id, e.code, e.message) }
                        return@Thread
                    }
                }
            }
        }
        thread.priority = threadPriority
        thread.start()
    }

    private fun download(id: Int, mainThread: Handler) {
        val file = File(destination!!.path!!)
        try {
            val connection = URL(uri.toString()).openConnection() as HttpURLConnection
            connection.connectTimeout = policy.timeoutMillis
            connection.readTimeout = policy.timeoutMillis
            if (connection.responseCode !in 200..299) {
                // errorCode is the HTTP status, or 0 after an I/O error, rather than the library's
                // own DownloadManager error constants.
                throw DownloadError(connection.responseCode, "HTTP " + connection.responseCode)
            }
            val total = connection.contentLengthLong
            var done = 0L
            var percent = -1
            val buffer = ByteArray(8192)
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        done += count
                        val now = if (total > 0) (done * 100 / total).toInt() else 0
                        if (now != percent) {
                            percent = now
                            val downloaded = done
                            mainThread.post { listener?.onProgress(id, total, downloaded, now) }
                        }
                    }
                }
            }
        } catch (e: java.io.IOException) {
            file.delete()
            throw DownloadError(0, e.toString())
        }
    }

    private class DownloadError(val code: Int, message: String) : Exception(message)
}

class ThinDownloadManager {
    fun add(request: DownloadRequest): Int {
        val id = nextId.incrementAndGet()
        // Starts the request at once on its own thread, with no queue or thread pool limiting how
        // many run, unlike the library's dispatchers.
        request.start(id)
        return id
    }

    private companion object {
        val nextId = AtomicInteger()
    }
}
