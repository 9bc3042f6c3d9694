// Stand-in for the permissions helper (its support-library versions are not served here): checks
// and requests runtime permissions through the platform.
package pub.devrel.easypermissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object EasyPermissions {

    fun hasPermissions(context: Context, vararg perms: String): Boolean {
        return perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /** The rationale is not shown: the platform's own request dialog asks. */
    fun requestPermissions(activity: Activity, rationale: String, requestCode: Int, vararg perms: String) {
        ActivityCompat.requestPermissions(activity, perms, requestCode)
    }

    /**
     * The library hands the result on to the receivers passed beside it; the app passes none, so
     * there is no one to tell.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
}
