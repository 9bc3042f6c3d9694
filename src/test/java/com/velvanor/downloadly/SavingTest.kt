/*
 * Covers saving media after the main screen has shown a video's details from the local server. It
 * checks the video download to the app folder, a failed download, playing the saved file, saving
 * audio as .m4a, and saving the uploader's profile picture. Each saved file is compared byte for
 * byte with what the server sent. Waits poll the looper until a flag or view state changes.
 */
package com.velvanor.downloadly

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.VideoView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavingTest {
    private val server = LocalServer()
    /**
     * The bytes follow a pattern, so a truncated, shifted, or corrupted copy fails the byte
     * comparison.
     */
    private val bytes = ByteArray(200000) { (it % 251).toByte() }
    private lateinit var main: MainActivity

    /**
     * Runs before each test. It submits the served video page and waits until the details are
     * shown, which is the state the download and profile buttons need.
     */
    @Before
    fun showDetails() {
        grantStorage()
        main = mainActivity()
        submit(main, server.serveVideoPage())
        idleUntil { text(main, R.id.nameTV).isNotEmpty() }
    }

    @After
    fun stop() = server.close()

    private fun folder(name: Int) = File(Environment.getExternalStorageDirectory(), main.getString(name))

    /**
     * Registers the video bytes on the server, then taps download. It waits for isDownloaded and
     * returns the file at destinationUri's path.
     */
    private fun downloadVideo(): File {
        server.pages["/video.mp4"] = bytes
        main.downloadBTN.performClick()
        idleUntil { main.isDownloaded }
        return File(main.destinationUri.path!!)
    }

    @Test
    fun downloadSavesTheVideoAndShowsPlay() {
        val file = downloadVideo()
        assertEquals(folder(R.string.folderName), file.parentFile)
        // The file is named with digits only plus .mp4, so only the pattern is checked.
        assertTrue(file.name.matches(Regex("\\d+\\.mp4")))
        assertArrayEquals(bytes, file.readBytes())
        assertEquals(100, main.circularProgressBar.progress)
        assertEquals(View.VISIBLE, main.playBTN.visibility)
        assertEquals(View.GONE, main.downloadBTN.visibility)
        // After saving, a media-scanner broadcast for the file's URI is sent so other apps can see
        // the video.
        val scan = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(file), scan.data)
    }

    @Test
    fun aFailedDownloadBringsTheButtonBackAndSavesNothing() {
        // Nothing is served at "/video.mp4", so the download fails. The button hides during the
        // attempt and comes back afterwards, with nothing saved.
        main.downloadBTN.performClick()
        assertEquals(View.GONE, main.downloadBTN.visibility)
        idleUntil { main.downloadBTN.visibility == View.VISIBLE }
        assertTrue(folder(R.string.folderName).list()!!.isEmpty())
        assertTrue(!main.isDownloaded)
    }

    @Test
    fun playOpensThePlayerOnTheSavedFile() {
        val file = downloadVideo()
        main.playBTN.performClick()
        val player = next(main) as VideoPlayerActivity
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoView))
        assertEquals(file.path, video.videoPath)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun downloadAudioSavesAnM4a() {
        server.pages["/audio"] = bytes
        main.downloadAudio(server.url("/audio"))
        idleUntil { main.playBTN.visibility == View.VISIBLE }
        // Only the extension and the digits pattern are known, so the file is found by walking
        // external storage.
        val saved = Environment.getExternalStorageDirectory().walk().single { it.name.endsWith(".m4a") }
        assertTrue(saved.name.matches(Regex("\\d+\\.m4a")))
        assertArrayEquals(bytes, saved.readBytes())
    }

    @Test
    fun profilePictureOpensTheProfileWhichSavesIt() {
        main.findViewById<View>(R.id.userProfilePic).performClick()
        val sent = shadowOf(main).nextStartedActivity
        // The click sends the picture URL from the served page.
        assertEquals("https://127.0.0.1/pic.jpg", sent.getStringExtra("imgUrl"))
        val profile = StartApp.start(sent)
        assertEquals("Ann Lee", text(profile, R.id.nameTV))
        assertEquals("@annlee", text(profile, R.id.usernameTV))

        server.pages["/pic.jpg"] = bytes
        // The same intent is reused with the local picture's URL, so the save can succeed.
        sent.putExtra("imgUrl", server.url("/pic.jpg"))
        val saving = StartApp.start(sent)
        saving.findViewById<View>(R.id.downloadBTN).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Image Saved Please check your Gallery..", ShadowToast.getTextOfLatestToast())
        val saved = folder(R.string.folderNameImage).listFiles()!!.single()
        // The saved name is the "name" extra, escaped for the regex, followed by digits and .jpeg.
        assertTrue(saved.name.matches(Regex(Regex.escape(sent.getStringExtra("name")!!) + "\\d+\\.jpeg")))
        assertArrayEquals(bytes, saved.readBytes())
    }

    @Test
    fun aProfilePictureThatFailsIsNotSaved() {
        // No page is registered for "/missing.jpg", so the save fails. The error toast appears,
        // and the image folder is never created.
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java,
            Intent().putExtra("imgUrl", server.url("/missing.jpg")).putExtra("name", "ann")).setup().get()
        profile.findViewById<View>(R.id.downloadBTN).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error! Image Not Saved!", ShadowToast.getTextOfLatestToast())
        assertTrue(!folder(R.string.folderNameImage).exists())
    }
}
