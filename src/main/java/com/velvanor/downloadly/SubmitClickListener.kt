/*
 * Handles taps on the submit button. It plays a fade-in on the button, then after 100 ms hides the
 * keyboard and validates the input before passing a URL to MainActivity.getVideoContent. The
 * checks run in a fixed order: storage permission, non-empty input, connectivity, then URL pattern
 * and whether the URL contains AppConstants.base_url_2. Each failed check except the permission
 * check shows a Snackbar on activity.parentLayout; a missing permission calls askForPermission
 * instead. The listener writes into MainActivity's animFadein, mProgressDialog and playBTN fields,
 * so it depends on that activity's state.
 */
package com.velvanor.downloadly

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.support.design.widget.Snackbar
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.velvanor.downloadly.utils.AppConstants

class SubmitClickListener(private val activity: MainActivity, private val submitBTN: ImageView) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // Reloaded on every tap and stored in the activity's field before it is started on the
        // button.
        activity.animFadein = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.fade_in)
        submitBTN.startAnimation(activity.animFadein)
        // Runs the checks 100 ms after the tap, on the main thread's looper, after the fade has
        // started.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                //hiding keyboard
                val view = activity.currentFocus
                if (view != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
                // Without permission the input is never read, and the request is made instead.
                val hasPermission = activity.hasStoragePermissions()
                if (hasPermission) {
                    Log.d("DGVJFVK", activity.inputUrlET.text.toString())
                    // The literal text "null" counts as empty input. For example, typing null
                    // shows the stringCheck Snackbar, just as blank input does.
                    if (activity.inputUrlET.text != null && activity.inputUrlET.text.isNotEmpty() && !activity.inputUrlET.text.toString().equals(
                            "null"
                        )
                    ) {
                        // The value returned by the activity, not the raw text, is what gets
                        // validated and fetched.
                        val url = activity.getUrlFromString(activity.inputUrlET.text.toString())
                        Log.d("DGVJFVK44", url)
                        if (AppConstants.checkInternetConnection(activity)) {
                            // The dialog opens before the URL is validated. The rejected branch
                            // dismisses it, and the accepted branch leaves it open while
                            // getVideoContent runs.
                            activity.mProgressDialog = ProgressDialog(activity)
                            activity.mProgressDialog!!.setTitle(activity.resources.getString(R.string.fetching))
                            activity.mProgressDialog!!.setMessage("Loading...")
                            activity.mProgressDialog!!.isIndeterminate = false
                            activity.mProgressDialog!!.show()
                            // Hidden on every attempt that gets past the connectivity check,
                            // including one rejected just below.
                            activity.playBTN.visibility = View.INVISIBLE
                            // Any URL that is not fetched below is refused here.
                            if (!Patterns.WEB_URL.matcher(url).matches() ||
                                !url.contains(AppConstants.base_url_2)
                            ) {

                                activity.mProgressDialog!!.dismiss()
                                Snackbar.make(
                                    activity.parentLayout, activity.resources
                                        .getString(R.string.checkUrl),
                                    Snackbar.LENGTH_LONG
                                )
                                    .show()

                            } else {
                                activity.getVideoContent(url)
                            }
                        } else {
                            // Offline: no progress dialog is created and the play button stays as
                            // it was.
                            Snackbar.make(
                                activity.parentLayout,
                                activity.resources.getString(R.string.noInternet),
                                Snackbar.LENGTH_LONG
                            )
                                .show()

                        }
                    } else {
                        Snackbar.make(
                            activity.parentLayout, activity.resources
                                .getString(R.string.stringCheck), Snackbar.LENGTH_LONG
                        )
                            .show()
                    }
                } else {
                    activity.askForPermission()
                }
            }
        }, 100)

    }



}
