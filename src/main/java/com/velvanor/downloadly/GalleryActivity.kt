/*
 * Shows the files found in one folder on external storage as a two-column grid of videos, opens a
 * tapped one in VideoPlayerActivity, and offers share and delete from a context menu. onCreate
 * asks for read-storage permission, loads the folder into images and builds the adapter from that
 * list. If permission is granted later, onRequestPermissionsResult reloads the list and attaches a
 * new adapter. A long press stores its position in index, which the context-menu handler then uses
 * to pick the file. A banner ad and an interstitial ad load alongside the grid.
 */
package com.velvanor.downloadly

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.velvanor.downloadly.adapters.GalleryAdapter
import com.velvanor.downloadly.beans.ImageParcelable
import com.velvanor.downloadly.utils.VerticalSpaceItemDecoration

import java.io.File

import pub.devrel.easypermissions.EasyPermissions

@Suppress("NAME_SHADOWING")
class GalleryActivity : AppCompatActivity() {
    /**
     * One entry per folder entry, in listFiles order; grid positions are used directly as indexes
     * into this list by the click and context-menu handlers.
     */
    private var images: ArrayList<ImageParcelable>? = null
    private var mAdapter: GalleryAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var fbAdView:AdView? = null
    private var fbInterstitialAd: InterstitialAd? = null

    /**
     * Position of the last long-pressed item, written by onLongClick and read by
     * onContextItemSelected; it stays 0 until a long press happens.
     */
    private var index: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = resources.getString(R.string.nav_myGallery)

        askForPermission()

        //BANNER ADS
        fbAdView = AdView(this, resources.getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50)

        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        adContainer.addView(fbAdView)
        fbAdView!!.loadAd()

        // INTERSTITIAL AD LOAD CODE
        fbInterstitialAd = InterstitialAd(this, resources.getString(R.string.interstitial_full_screen))
        fbInterstitialAd!!.setAdListener(object:InterstitialAdListener{
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.e("FBADTAG","Interstitial ad displayed.")
            }
            override fun onInterstitialDismissed(ad: Ad) {
                Log.e("FBADTAG","Interstitial ad dismissed.")
            }
            override fun onError(ad: Ad, adError: AdError) {
                Log.e("FBADTAG","Interstitial ad failed to load: " + adError.errorMessage)
            }
            override fun onAdLoaded(ad: Ad) {
                Log.d("FBADTAG","Interstitial ad is loaded and ready to be displayed!")
            }
            override fun onAdClicked(ad: Ad) {
                Log.d("FBADTAG","Interstitial ad clicked!")
            }
            override fun onLoggingImpression(ad: Ad) {
                Log.d("FBADTAG","Interstitial ad impression logged!")
            }
        })
        fbInterstitialAd!!.loadAd()

        //DELAY FULLSCREEN AD
        Handler().postDelayed({
            // Runs once on the main thread 2000 ms after onCreate; if the interstitial has not
            // loaded by then, nothing else in this class shows it.
            if (fbInterstitialAd!!.isAdLoaded) {
                fbInterstitialAd!!.show()
            }
        }, 2000)


        // Without the permission, images stays null here, so the adapter is built with null until
        // onRequestPermissionsResult loads them.
        if(hasStoragePermissions()) {
            loadImages()
        } else {
            askForPermission()
        }

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        mAdapter = GalleryAdapter(this, images)

        // Two items per row; VerticalSpaceItemDecoration gets 0 as its argument.
        val mLayoutManager = GridLayoutManager(this, 2)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.adapter = mAdapter
        recyclerView!!.addItemDecoration(VerticalSpaceItemDecoration(0))
        recyclerView!!.addOnItemTouchListener(GalleryAdapter.RecyclerTouchListener(applicationContext, recyclerView, object : GalleryAdapter.ClickListener {
            override fun onClick(view: View, position: Int) {
                try {
                    // The tapped position indexes images directly, and the file's absolute path is
                    // passed under the "uri" extra.
                    val image = images!![position]
                    Log.d("GCVLLOOKK", "Called")
                    val intent = Intent(this@GalleryActivity, VideoPlayerActivity::class.java)
                    intent.putExtra("uri", image.path)
                    startActivity(intent)
                } catch (ignored: Exception) {
                }

            }

            override fun onLongClick(view: View, position: Int) {
                // Only records the position; the context menu registered below acts on it.
                index = position
            }
        }))
        // Selections from this grid's context menu arrive in onContextItemSelected.
        registerForContextMenu(recyclerView)

    }


    private fun loadImages() {
        // A fresh list is assigned before the folder is read, so an empty, missing or failing
        // folder leaves images empty rather than null.
        images = ArrayList()

        // The folder is the external storage root joined with the folderName string resource by a
        // slash.
        val f = File(Environment.getExternalStorageDirectory().toString() + "/" + resources.getString(R.string.folderName))

        try {
            // listFiles() returns null when the folder is missing or unreadable, which counts as
            // empty.
            if (f.listFiles().isNullOrEmpty()) {
                Snackbar.make(this@GalleryActivity.window.decorView.rootView, "No Videos found", Snackbar.LENGTH_LONG).show()
                Toast.makeText(this, "No Videos found", Toast.LENGTH_SHORT).show()
                return
            }
            val files = f.listFiles()
            // Every entry is added as it is, with no filtering by type or extension.
            for (file in files) {
                images!!.add(ImageParcelable(file.name, file.absolutePath))
            }
        } catch (e: Exception){}
    }

    private fun askForPermission() {
        // The request code 111 must match the value checked in onRequestPermissionsResult.
        if (!hasStoragePermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "This app needs to save your pictures in storage.", 111, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun hasStoragePermissions(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            TODO("VERSION.SDK_INT < JELLY_BEAN")
        return EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results with other request codes are ignored here.
        if (requestCode == 111) {
            // Forward results to EasyPermissions
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Once granted, the folder is read and the grid shows it.
            if (hasStoragePermissions()) {
                loadImages()
                // loadImages assigned a new list object, so a new adapter is built from that list.
                mAdapter = GalleryAdapter(this, images)
                recyclerView!!.adapter = mAdapter
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.title === "Share") {
            // Acts on the item whose position was stored by the last long press.
            val image = images!![index]
            val share = Intent(Intent.ACTION_SEND)
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(image.path)))
            share.type = "video/*"
            startActivity(share)
        } else if (item.title === "Delete") {
            val image = images!![index]
            // The entry leaves the list first, so the notifyDataSetChanged call below redraws the
            // grid without it.
            images!!.remove(image)

            deleteImage(image.path)
            mAdapter!!.notifyDataSetChanged()

            // An empty list after a delete shows the same no-videos messages as an empty folder at
            // load time.
            if (images!!.size == 0) {
                Snackbar.make(this@GalleryActivity.window.decorView.rootView, "No Videos found", Snackbar.LENGTH_LONG).show()
                Toast.makeText(this, "No Videos found", Toast.LENGTH_LONG).show()
            }
        } else {
            // Returning false tells Android that this menu item was not handled here.
            return false
        }
        return true
    }

    private fun deleteImage(path: String) {
        val f = File(path)
        f.delete()
    }

    /**
     * Up in the toolbar simply finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
