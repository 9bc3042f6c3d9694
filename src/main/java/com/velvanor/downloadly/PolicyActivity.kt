/*
 * Shows the policy title and text in an alert dialog over an otherwise empty screen. Cancelling
 * the dialog, for example by pressing back, finishes the activity.
 */
package com.velvanor.downloadly

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

/**
 * Shows the app's policy in a dialog; cancelling the dialog closes the screen.
 */
class PolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setTitle(R.string.policy_title)
            .setMessage(R.string.policy)
            .setNegativeButton(android.R.string.cancel, PolicyDialogCancelListener)
            .setOnCancelListener { finish() }
            .show()
    }
}
