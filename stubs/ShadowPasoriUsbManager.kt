// Stand-in for the host's USB permission dialog: a ShadowUsbManager that keeps the PendingIntent given to
// requestPermission, so that whoever plays the user can allow or refuse as the system would.
package stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowPasoriUsbManager : ShadowUsbManager() {
    var permissionRequest: PendingIntent? = null

    /**
     * Unlike Android, no dialog shows; nothing is sent until answerPermission.
     */
    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        permissionRequest = pendingIntent
    }

    /** The user's answer in the system dialog: grants the permission when allowed, then sends the app's intent. */
    fun answerPermission(context: Context, device: UsbDevice, allow: Boolean) {
        if (allow) grantPermission(device)
        val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow)
        permissionRequest!!.send(context, 0, answer)
        permissionRequest = null
    }
}
