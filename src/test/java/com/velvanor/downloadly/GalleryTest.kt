/*
 * Drives the gallery through the drawer against real files in the app's folder on simulated
 * external storage. It checks the grid contents, the read-permission request, the empty-folder
 * toast, tap to play, and long press to share or delete. Touches are dispatched as raw
 * MotionEvents to the grid. The hold time decides whether RecyclerTouchListener sees a tap or a
 * long press. The context menu opens as a popup whose list items are picked by title.
 */
package com.velvanor.downloadly

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.support.design.widget.NavigationView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * The gallery lists this folder: external storage plus the folderName string.
     */
    private val folder = File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.folderName))

    /**
     * Runs before each test. It grants storage and makes sure the folder exists, so tests can
     * write files into it before the gallery opens.
     */
    @Before
    fun grant() {
        grantStorage()
        folder.mkdirs()
    }

    /**
     * The gallery is opened from the drawer item, and the activity this starts is returned.
     */
    private fun openGallery(): GalleryActivity {
        val main = mainActivity()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_myGallery, 0)
        return next(main) as GalleryActivity
    }

    /**
     * Presses the item's centre, holds for millis, and releases. A 50 ms hold is read as a tap. A
     * 1000 ms hold passes the long-press timeout, so the hold fires a long press and opens the
     * context menu. The idles before and after let the layout and the results settle.
     */
    private fun press(grid: RecyclerView, position: Int, millis: Long) {
        idleFor(100)
        val item = grid.findViewHolderForAdapterPosition(position)!!.itemView
        // left and top are in the grid's coordinates, the same space as the events dispatched to
        // the grid.
        val x = item.left + item.width / 2f
        val y = item.top + item.height / 2f
        val down = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idleFor(millis)
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idleFor(100)
    }

    private fun choose(title: String) {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The popup's content is either the ListView itself or a wrapper whose first child is the
        // list. Both cases are handled.
        val list = popup.contentView as? ListView ?: (popup.contentView as ViewGroup).getChildAt(0) as ListView
        list.performItemClick(null, (0 until list.count).first { (list.getItemAtPosition(it) as MenuItem).title == title }, 0)
    }

    @Test
    fun gridListsEachFileInTwoColumns() {
        File(folder, "1.mp4").writeText("a")
        File(folder, "2.mp4").writeText("b")
        File(folder, "3.mp4").writeText("c")
        val gallery = openGallery()
        val grid = gallery.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // File listing order is not fixed, so the names are sorted before comparing.
        assertEquals(listOf("1.mp4", "2.mp4", "3.mp4"), StartApp.visibleTexts(grid).sorted())
    }

    @Test
    fun grantingReadAccessLoadsTheGrid() {
        // With read access denied, the gallery requests it with code 111. The grid fills only
        // after the result reports the permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        File(folder, "1.mp4").writeText("a")
        val gallery = openGallery()
        assertEquals(111, shadowOf(gallery).lastRequestedPermission.requestCode)
        grantStorage()
        gallery.onRequestPermissionsResult(111, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleFor(100)
        assertEquals(listOf("1.mp4"), StartApp.visibleTexts(gallery.findViewById(R.id.recycler_view)))
    }

    @Test
    fun anEmptyFolderSaysSo() {
        openGallery()
        assertEquals("No Videos found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOpensThePlayer() {
        val file = File(folder, "1.mp4")
        file.writeText("a")
        val gallery = openGallery()
        press(gallery.findViewById(R.id.recycler_view), 0, 50)
        assertEquals(file.absolutePath, shadowOf(gallery).nextStartedActivity.getStringExtra("uri"))
    }

    @Test
    fun longPressSharesOrDeletesTheFile() {
        val files = listOf(File(folder, "1.mp4"), File(folder, "2.mp4"))
        files.forEach { it.writeText("a") }
        val gallery = openGallery()
        val grid = gallery.findViewById<RecyclerView>(R.id.recycler_view)
        // The second item's name is read from the grid instead of assumed, because the folder's
        // order is not fixed.
        val second = (grid.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.name)).text.toString()
        press(grid, 1, 1000)
        choose("Share")
        val share = shadowOf(gallery).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("video/*", share.type)
        assertEquals(Uri.fromFile(File(folder, second)), share.getParcelableExtra(Intent.EXTRA_STREAM))

        press(grid, 1, 1000)
        choose("Delete")
        idleFor(100)
        // Delete removes the file and its grid item. Deleting the last item then empties the
        // folder and brings back the "No Videos found" toast.
        assertTrue(!File(folder, second).exists())
        assertEquals(1, grid.adapter!!.itemCount)
        press(grid, 0, 1000)
        choose("Delete")
        assertEquals(0, folder.list()!!.size)
        assertEquals("No Videos found", ShadowToast.getTextOfLatestToast())
    }
}
