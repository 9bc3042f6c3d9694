/*
 * Exercises the main screen. It covers the persisted auto-detection switch, pasting and fetching a
 * clipboard link on resume, and submitting links against a local server that serves the video
 * page. It also covers each rejection path, the discard button, and launching the video app from
 * the main and guide screens. The server is closed after each test, and one test closes it early
 * to force a failed fetch.
 */
package com.velvanor.downloadly

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView
import com.velvanor.downloadly.utils.AppConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    /**
     * The link to submit is the local server's address of the video page.
     */
    private val link = server.url(VIDEO_PAGE)

    @After
    fun stop() = server.close()

    @Test
    fun startReachesMainScreen() {
        val main = mainActivity()
        assertTrue(shows(main, "Auto Detection: OFF"))
    }

    /**
     * Toggling the switch changes the label's text and colour, and saves the state under
     * "isAutoFetch". A second MainActivity reads the saved state and starts checked.
     */
    @Test
    fun autoDetectSwitchShowsAndKeepsItsState() {
        val main = mainActivity()
        val label = main.findViewById<TextView>(R.id.autoFetchTV)
        main.findViewById<SwitchCompat>(R.id.switchCompat).performClick()
        assertEquals("Auto Detection: ON", label.text.toString())
        assertEquals(main.getColor(R.color.on), label.currentTextColor)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.switchCompat).isChecked)
        assertEquals("Auto Detection: ON", again.findViewById<TextView>(R.id.autoFetchTV).text.toString())

        again.findViewById<SwitchCompat>(R.id.switchCompat).performClick()
        assertEquals(main.getColor(R.color.grey), again.findViewById<TextView>(R.id.autoFetchTV).currentTextColor)
        // The default true means this assertion passes only if false was actually written.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAutoFetch", true))
    }

    @Test
    fun clipboardLinkIsPastedAndFetchedOnResume() {
        grantStorage()
        server.serveVideoPage()
        // commit() writes synchronously, so the activity created next already sees auto-fetch
        // turned on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAutoFetch", true).commit()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds words around the link. The field gets the whole clip text, and the fetch
        // still finds the video.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "Look at this $link"))
        val main = mainActivity()
        assertEquals("Look at this $link", main.inputUrlET.text.toString())
        idleUntil { text(main, R.id.nameTV).isNotEmpty() }
        assertEquals("Ann Lee", text(main, R.id.nameTV))
    }

    @Test
    fun submitFetchesThePageAndShowsTheVideosDetails() {
        grantStorage()
        server.serveVideoPage()
        val main = mainActivity()
        submit(main, link)
        idleUntil { text(main, R.id.nameTV).isNotEmpty() }
        assertEquals("Ann Lee", text(main, R.id.nameTV))
        assertEquals("@annlee", text(main, R.id.usernameTV))
        assertTrue(text(main, R.id.songNameTV).contains("Song one"))
        assertTrue(!main.mProgressDialog!!.isShowing)
        assertEquals(View.VISIBLE, main.downloadBTN.visibility)
    }

    /**
     * A page that loads but lacks the video details shows the checkUrl message. It leaves the name
     * empty and the download button hidden.
     */
    @Test
    fun aPageWithoutTheDetailsSaysSoAndLeavesTheScreenAsItWas() {
        grantStorage()
        server.pages[VIDEO_PAGE] = "<html><body>Nothing here</body></html>".toByteArray()
        val main = mainActivity()
        submit(main, link)
        idleUntil { !main.mProgressDialog!!.isShowing }
        assertEquals("", text(main, R.id.nameTV))
        assertEquals(View.GONE, main.downloadBTN.visibility)
        assertTrue(shows(main, main.getString(R.string.checkUrl)))
    }

    @Test
    fun aFailedFetchClosesTheDialogAndSaysSo() {
        grantStorage()
        val main = mainActivity()
        // The server is closed before the submit, so the fetch fails. The progress dialog must
        // then close and the noInternet message appear.
        server.close()
        submit(main, link)
        idleUntil { !main.mProgressDialog!!.isShowing }
        assertTrue(shows(main, main.getString(R.string.noInternet)))
    }

    @Test
    fun submitRejectsEmptyForeignAndOfflineLinksAndAsksForPermission() {
        grantStorage()
        val main = mainActivity()
        // An empty link shows stringCheck.
        submit(main, "")
        assertTrue(shows(main, main.getString(R.string.stringCheck)))
        // A link on base_url_1 is not fetched, so no progress dialog is left showing.
        submit(main, "http://" + AppConstants.base_url_1 + "/v/1")
        assertTrue(!main.mProgressDialog!!.isShowing)
        // A link on neither host shows checkUrl.
        submit(main, "http://example.com/video/1")
        assertTrue(shows(main, main.getString(R.string.checkUrl)))

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        submit(main, link)
        assertTrue(shows(main, main.getString(R.string.noInternet)))

        // With write access denied, submitting asks for permission with request code 111 instead
        // of fetching. Across all these cases the server receives no request.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        submit(main, link)
        assertEquals(111, shadowOf(main).lastRequestedPermission.requestCode)
        assertTrue(server.hits.isEmpty())
    }

    @Test
    fun discardClearsTheLink() {
        val main = mainActivity()
        main.inputUrlET.setText(link)
        main.findViewById<View>(R.id.discardBTN).performClick()
        idleFor(100)
        assertEquals("", main.inputUrlET.text.toString())
    }

    @Test
    fun launchStartsTheVideoAppWhenInstalled() {
        // A launcher activity is registered under the video app's package. Its launch intent then
        // resolves, and both screens' launch buttons start it.
        val component = ComponentName("com.zhiliaoapp.musically", "com.zhiliaoapp.musically.Main")
        val packages = shadowOf(app.packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val main = mainActivity()
        shadowOf(main).clickMenuItem(R.id.launchMlyBTN)
        assertEquals(component, shadowOf(main).nextStartedActivity.component)
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        shadowOf(guide).clickMenuItem(R.id.launchMlyBTN)
        assertEquals(component, shadowOf(guide).nextStartedActivity.component)
    }

    /**
     * With that package missing, both screens report notHaveApp instead.
     */
    @Test
    fun launchWithoutTheVideoAppSaysSo() {
        val main = mainActivity()
        shadowOf(main).clickMenuItem(R.id.launchMlyBTN)
        idleFor(100)
        assertTrue(shows(main, main.getString(R.string.notHaveApp)))
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        shadowOf(guide).clickMenuItem(R.id.launchMlyBTN)
        assertEquals(main.getString(R.string.notHaveApp), ShadowToast.getTextOfLatestToast())
    }
}
