/*
 * Shared dialog button listener that cancels whichever dialog it is attached to.
 */
package com.velvanor.downloadly

import android.content.DialogInterface

object PolicyDialogCancelListener:DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }

}
