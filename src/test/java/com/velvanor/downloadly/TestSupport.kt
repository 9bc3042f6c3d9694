/*
 * Test helpers: a local HTTP server that answers fixed bytes for each path and records the paths
 * requested, plus shortcuts that submit a URL in MainActivity, drive the main looper and read the
 * screen. Download and ad callbacks arrive as posts to the main looper, so tests must keep idling
 * it with idleUntil or idleFor until those callbacks have run.
 */
package com.velvanor.downloadly

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** An HTTP server on 127.0.0.1: each path in pages answers its body, any other path a 500. */
class LocalServer : AutoCloseable {
    /**
     * Keyed by the exact path with any query left out; it is concurrent because the server's own
     * thread reads it while the test writes to it.
     */
    val pages = ConcurrentHashMap<String, ByteArray>()
    val hits = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path]
            if (body == null) {
                // A length of -1 sends no body, so unknown paths give an empty 500.
                exchange.sendResponseHeaders(500, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
            // The path is added only after the exchange is closed, so a client may get its
            // response before the path shows up here.
            hits.add(exchange.requestURI.path)
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:" + server.address.port + path

    /** A video's page as VideoContentCallback reads it, whose video is at /video.mp4. */
    fun serveVideoPage(): String {
        // Only the page itself is registered; /thumb.jpg, /low.mp4 and /video.mp4 answer 500 until
        // a test adds them.
        pages[VIDEO_PAGE] = ("<html><head><meta name=\"og:image\" content=\"" + url("/thumb.jpg") + "\"></head><body>" +
            "<script>var data = {\"video\":{\"play_addr\":{\"url_list\":[\"" + url("/low.mp4") + "\",\"" + url("/video.mp4") + "\"]}}};</script>" +
            "<div class=\"text\"><img src=\"//127.0.0.1/pic.jpg\"><a href=\"/\">x</a><a href=\"/\"><h1>Ann Lee</h1></a>" +
            "<a href=\"/\"><p>@annlee</p></a><p>Song one</p></div></body></html>").toByteArray()
        return url(VIDEO_PAGE)
    }

    override fun close() = server.stop(0)
}

const val VIDEO_PAGE = "/tiktok.com/@ann/video/1"

fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString().trim()

fun submit(main: MainActivity, input: String) {
    main.inputUrlET.setText(input)
    main.findViewById<View>(R.id.submitBTN).performClick()
    // Runs what the click posted within 200 ms of looper time before the test checks.
    idleFor(200)
}

/** Runs the main looper, its clock going on 50 ms a turn, until done() holds (10 s at most). */
fun idleUntil(done: () -> Boolean) {
    // The limit is on wall-clock time: each turn advances looper time 50 ms and sleeps 10 ms so
    // background threads can finish and post.
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

/** MainActivity as the start reaches it, from the launcher's SplashActivity. */
fun mainActivity(): MainActivity = StartApp.launch() as MainActivity

fun shows(activity: Activity, text: String) = StartApp.visibleTexts(activity.window.decorView).contains(text)

/** Starts the activity that activity last started, as the system would. */
fun next(activity: Activity): Activity = StartApp.start(shadowOf(activity).nextStartedActivity)
