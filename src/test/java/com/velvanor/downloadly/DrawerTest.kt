package com.velvanor.downloadly

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import com.velvanor.downloadly.beans.GSMoreApp
import com.velvanor.downloadly.utils.AppConstants
import com.velvanor.downloadly.utils.TinyDB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs on Robolectric, so activities, dialogs, toasts, and started intents are simulated and can
 * be inspected.
 */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * Properties initialise in order. The local server exists before the main activity is built,
     * and storage is granted before that activity is created, so each test starts on the main
     * screen with permission already held.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = LocalServer()
    private val main = run {
        grantStorage()
        mainActivity()
    }

    /**
     * Closes the local server after every test so that ports and threads do not pile up across
     * tests.
     */
    @After
    fun stop() = server.close()

    /** Opens the drawer, picks the item, and gives what it started. */
    private fun select(id: Int): Intent? {
        // The drawer is opened and the looper is idled before the item is picked. After the pick,
        // the test idles again so the drawer can finish closing.
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        idleFor(1000)
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idleFor(1000)
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START))
        // nextStartedActivity removes the intent it returns, so each select sees only what its own
        // pick started. It returns null when nothing was started.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun drawerItemsDoWhatTheySay() {
        // Home only closes the drawer and starts no activity.
        assertNull(select(R.id.nav_home))
        assertEquals(GuideActivity::class.java.name, select(R.id.nav_howToUse)!!.component!!.className)
        assertEquals(GalleryActivity::class.java.name, select(R.id.nav_myGallery)!!.component!!.className)
        assertEquals(Uri.parse(AppConstants.otherAppsUrl), select(R.id.nav_other_apps)!!.data)
        assertEquals(Uri.parse(AppConstants.moreAppsUrl), select(R.id.nav_more_apps)!!.data)
        assertEquals(PolicyActivity::class.java.name, select(R.id.nav_policy)!!.component!!.className)
        assertEquals(Uri.parse("market://details?id=com.velvanor.downloadly"), select(R.id.nav_rate_us)!!.data)
        // Share opens a chooser, and the actual send intent sits inside its EXTRA_INTENT. Only the
        // end of the text is checked, because the store link comes after a message.
        val share = select(R.id.nav_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.velvanor.downloadly"))
    }

    @Test
    fun guideSlidesFollowEveryFourSecondsAndLoop() {
        val guide = StartApp.start(select(R.id.nav_howToUse)!!)
        val texts = listOf(R.string.guideTV1, R.string.guideTV2, R.string.guideTV3, R.string.guideTV4, R.string.guideTV5, R.string.guideTV6)
        val images = listOf(R.drawable.guide_img1, R.drawable.guide_img2, R.drawable.guide_img3, R.drawable.guide_img4, R.drawable.guide_img5, R.drawable.guide_img6)
        // idleFor(0) runs the tasks posted during startup, which puts the first slide on screen.
        idleFor(0)
        // (0..5) + 0 gives the order 0,1,2,3,4,5,0. The seventh check, after six 4000 ms waits,
        // shows that the guide loops back to the first slide.
        for (slide in (0..5) + 0) {
            assertEquals(guide.getString(texts[slide]), text(guide, R.id.guideTV))
            // The switcher's two views take turns; Robolectric's shadow does not follow which one shows.
            val switcher = guide.findViewById<ImageSwitcher>(R.id.guideIV)
            // An ImageSwitcher alternates between two child ImageViews. The check passes if either
            // child was created from the expected drawable resource.
            assertTrue((0 until 2).any { (switcher.getChildAt(it) as ImageView).drawable?.let { d -> shadowOf(d).createdFromResId } == images[slide] })
            idleFor(4000)
        }
        shadowOf(guide).clickMenuItem(android.R.id.home)
        assertTrue(guide.isFinishing)
        // The second guide is closed with back and then destroyed. Eight seconds is two slide
        // intervals, so an unchanged text shows the slide timer stopped with the activity.
        val again = Robolectric.buildActivity(GuideActivity::class.java, select(R.id.nav_howToUse)).setup()
        again.get().onBackPressed()
        assertTrue(again.get().isFinishing)
        again.destroy()
        val last = text(again.get(), R.id.guideTV)
        idleFor(8000)
        assertEquals(last, text(again.get(), R.id.guideTV))
    }

    @Test
    fun rateWithoutAStoreAppOpensTheStoresWebPage() {
        // A fake browser that handles https views is registered. checkActivities(true) then makes
        // starting an intent that no activity can resolve throw. The market link therefore fails,
        // and both the drawer and the exit dialog must fall back to the web store page.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        shadowOf(app).checkActivities(true)
        val page = Uri.parse("https://play.google.com/store/apps/details?id=com.velvanor.downloadly")
        assertEquals(page, select(R.id.nav_rate_us)!!.data)
        // The exit dialog loads the more-apps list, so its address is pointed at the local server,
        // which has no page at that path.
        AppConstants.fullURL = server.url("/apps")
        exitDialog().findViewById<TextView>(R.id.txtrate).performClick()
        assertEquals(page, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun policyDialogsCancelClosesTheScreen() {
        val policy = StartApp.start(select(R.id.nav_policy)!!)
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        // The dialog is the support-library AlertDialog that PolicyActivity builds, and its
        // message view holds the policy string.
        assertEquals(policy.getString(R.string.policy), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The test taps the negative button and then idles so that the dismiss and finish can run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleFor(100)
        assertTrue(!dialog.isShowing)
        assertTrue(policy.isFinishing)
    }

    /**
     * Pressing back on the main screen opens the exit dialog. It is the platform AlertDialog, not
     * the support one.
     */
    private fun exitDialog(): android.app.AlertDialog {
        main.onBackPressed()
        return ShadowDialog.getLatestDialog() as android.app.AlertDialog
    }

    /** The names the exit dialog's grid shows, once it is laid out. */
    private fun names(dialog: android.app.AlertDialog): List<String> {
        // Waits 100 ms so that new adapter data is laid out before the visible texts are read.
        idleFor(100)
        return StartApp.visibleTexts(dialog.findViewById<RecyclerView>(R.id.recyclerViewMoreApp))
    }

    /**
     * Stores a one-app list under "AppLOGO", the key the exit dialog reads and writes, as the
     * check at the end of the next test confirms.
     */
    private fun saveList() = TinyDB(app).putListObject("AppLOGO", arrayListOf(GSMoreApp("Saved", "", "https://example.com/saved")))

    @Test
    fun exitDialogShowsTheSavedListThenTheServersAndOpensAnApp() {
        saveList()
        // The page follows the list format described at fullURL, with one [icon, name, url] array
        // per app. Both icons point at a local image.
        server.pages["/apps"] = ("{\"values\":[[\"" + server.url("/icon.png") + "\",\"Maps\",\"https://example.com/maps\"]," +
            "[\"" + server.url("/icon.png") + "\",\"Notes\",\"https://example.com/notes\"]]}").toByteArray()
        // The icon is a real PNG from the app's resources, so the image loader can decode it and
        // set a drawable.
        server.pages["/icon.png"] = java.io.File("src/main/res/drawable/guide_img1.png").readBytes()
        AppConstants.fullURL = server.url("/apps")
        val dialog = exitDialog()
        val grid = dialog.findViewById<RecyclerView>(R.id.recyclerViewMoreApp)
        // Before the response arrives, the grid shows only the saved one-app list.
        assertEquals(1, grid.adapter!!.itemCount)
        // Once the server's list arrives, it replaces the saved one. The icons then load, and the
        // new list is saved under the same key.
        idleUntil { names(dialog) == listOf("Maps", "Notes") }
        idleUntil { (grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.imgIcon)).drawable != null }
        assertEquals(listOf("Maps", "Notes"), TinyDB(app).getListObject("AppLOGO", GSMoreApp::class.java).map { it.name })
        // Tapping the second app opens its URL.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(Uri.parse("https://example.com/notes"), shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun exitDialogsRateCancelAndExit() {
        AppConstants.fullURL = server.url("/apps")
        var dialog = exitDialog()
        // Rate dismisses the dialog and opens the store's market link. No browser fallback happens
        // here because checkActivities is off.
        dialog.findViewById<TextView>(R.id.txtrate).performClick()
        assertTrue(!dialog.isShowing)
        assertEquals(Uri.parse("market://details?id=com.velvanor.downloadly"), shadowOf(main).nextStartedActivity.data)

        dialog = exitDialog()
        dialog.findViewById<TextView>(R.id.txtcancel).performClick()
        assertTrue(!dialog.isShowing)

        // Exit starts two activities in turn: first a home-screen intent, then SplashActivity. The
        // main activity finishes.
        exitDialog().findViewById<TextView>(R.id.txtexit).performClick()
        assertTrue(shadowOf(main).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun exitDialogOfflineKeepsTheSavedList() {
        saveList()
        // A null active network makes checkInternetConnection false. The dialog then toasts and
        // keeps the saved list without sending any request.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val dialog = exitDialog()
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Saved"), names(dialog))
        assertTrue(server.hits.isEmpty())
    }

    @Test
    fun exitDialogServerErrorToasts() {
        // No page is registered for "/apps", so the request fails and the dialog's error toast
        // appears once the looper has idled.
        AppConstants.fullURL = server.url("/apps")
        exitDialog()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(" Some Error occure ", ShadowToast.getTextOfLatestToast())
    }
}
