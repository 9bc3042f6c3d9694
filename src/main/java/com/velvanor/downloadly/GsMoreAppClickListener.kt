/*
 * Opens the app entry's url through an ACTION_VIEW intent started from the adapter's activity, so
 * the system picks the handler; a null entry throws at the assertion.
 */
package com.velvanor.downloadly

import android.content.Intent
import android.net.Uri
import android.view.View
import com.velvanor.downloadly.beans.GSMoreApp

class GsMoreAppClickListener internal constructor(
    private val adapter: MainActivity.DataAdapter,
    private val gsMoreApp: GSMoreApp?
) :
    View.OnClickListener {

    override fun onClick(v: View) {
        adapter.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gsMoreApp!!.url)))
    }

}
