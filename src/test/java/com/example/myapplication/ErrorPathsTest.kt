/*
 * Robolectric tests of what happens when the PaSoRi is attached but the app has no USB permission.
 * A bare PasoriCommunicator neither connects nor reads. A permission broadcast that claims a grant
 * still ends in the connection-failure status.
 */
package com.example.myapplication

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.ShadowPasoriUsbManager
import stubs.pasoriDevice
import stubs.usbManager

/** The error paths under MainActivity's actions that MainActivityTest doesn't take. */
@RunWith(RobolectricTestRunner::class)
class ErrorPathsTest {
    private val device = pasoriDevice()
    private val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    @Test
    fun communicatorNeedsPermissionAndConnection() {
        // The second argument false adds the reader without granting permission.
        Shadow.extract<ShadowPasoriUsbManager>(usbManager).addOrUpdateUsbDevice(device, false)
        val communicator = PasoriCommunicator(usbManager, device)
        assertFalse(communicator.connect())
        // After a failed connect, readIDm gives null instead of throwing.
        assertNull(communicator.readIDm())
    }

    @Test
    fun grantedAnswerWithoutPermissionShowsConnectionFailure() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        activity.usbManager().addOrUpdateUsbDevice(device, false)
        activity.usbManagerWrapper.registerReceiver()
        // Without permission, this only stores a PendingIntent in the shadow manager; no dialog is
        // shown.
        activity.usbManagerWrapper.enumerateAndRequestPasoriPermission()
        val granted = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        // Sends the app's own pending intent with granted=true while the manager still denies
        // permission, so connectPasori runs and its connect() fails.
        activity.usbManager().permissionRequest!!.send(activity, 0, granted)
        // The broadcast is delivered on the main looper, so the test must idle it before reading
        // the status.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PaSoRiの接続に失敗しました", activity.usbManagerWrapper.usbStatusFlow.value)
    }
}
