/*
 * On dispose, resets the activity's requested orientation to unspecified, so the system chooses
 * the orientation again.
 */
package cc.teldatro.stocklibs

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

class OrientationLockDispose(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
