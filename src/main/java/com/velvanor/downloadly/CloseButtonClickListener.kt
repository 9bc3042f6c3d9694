/*
 * Handles taps on the close button: it loads the fade-in animation into the activity's shared
 * animFadein field, plays it on the button, and clears the URL input 100 ms later.
 */
package com.velvanor.downloadly

import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView

internal class CloseButtonClickListener internal constructor(
    private val activity: MainActivity,
    private val closeBTN: ImageView?
) :
    View.OnClickListener {


    override fun onClick(v: View) {
        activity.animFadein = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.fade_in)
        closeBTN!!.startAnimation(activity.animFadein)
        Handler().postDelayed({ activity.inputUrlET.setText(null) }, 100)
    }

}
