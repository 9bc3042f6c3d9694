/*
 * Dismisses the given alert dialog on a click of whichever view it is attached to.
 */
package com.velvanor.downloadly

import android.app.AlertDialog
import android.view.View

internal class ExitDialogDismissListener(private val alertDialog: AlertDialog) :
    View.OnClickListener {


    override fun onClick(v: View) {
        alertDialog.dismiss()
    }

}
