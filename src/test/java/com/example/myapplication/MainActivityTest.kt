/*
 * Drives MainActivity through Robolectric and the stub shadows. The tests read the screen as
 * ordered semantics texts, tap buttons by label, answer the stored permission request and send
 * attach and detach broadcasts. They cover the startup screen, a granted and a refused permission,
 * plug events around pause and resume, reading an IDm, and sharing it as ACTION_SEND text/plain.
 */
package com.example.myapplication

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ShadowPasoriConnection
import stubs.hex
import stubs.installShareTarget
import stubs.pasoriDevice
import stubs.tap
import stubs.texts
import stubs.usbManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val device = pasoriDevice()
    /**
     * The path is the name given by pasoriDevice(), which connectPasori puts after 接続済み.
     */
    private val connected = "USB状態: 接続済み: /dev/bus/usb/001/002"

    /** Starts MainActivity; when granted is given, the stand-in PaSoRi is attached before it resumes. */
    private fun start(granted: Boolean? = null): MainActivity {
        // card is static and survives from one test to the next, so it is reset here to start
        // without a card.
        ShadowPasoriConnection.card = null
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // The reader is added after create but before start and resume, so the startup search
        // already sees it. With granted null, no device is added and the status reads
        // PaSoRiが見つかりません.
        granted?.let { controller.get().usbManager().addOrUpdateUsbDevice(device, it) }
        return controller.start().resume().visible().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.broadcast(action: String) = sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)).also { idle() }

    private fun readCard(activity: MainActivity, idm: String) {
        // Builds the 18 card bytes the stub reader expects: the 16 hex digits of the IDm, then a
        // fixed PMm, then system code 0003.
        ShadowPasoriConnection.card = hex(idm + "0120220427674EFF" + "0003")
        activity.tap("IDmを読み取る")
    }

    @Test
    fun startShowsStatusIdmAndButtons() {
        // The texts come in column order: status, IDm, then the three button labels.
        assertEquals(listOf("USB状態: PaSoRiが見つかりません", "IDm: 未読込", "PaSoRiデバイス検索と許可", "IDmを読み取る", "送信"), start().texts())
    }

    @Test
    fun searchAsksPermissionAndConnectsWhenAllowed() {
        val activity = start()
        // The reader is added after startup and without permission, so the tap must request
        // permission instead of connecting.
        activity.usbManager().addOrUpdateUsbDevice(device, false)
        activity.tap("PaSoRiデバイス検索と許可")
        assertEquals("USB状態: USB権限を要求中", activity.texts()[0])
        activity.usbManager().answerPermission(activity, device, allow = true)
        idle()
        assertEquals(connected, activity.texts()[0])
    }

    @Test
    fun searchShowsRefusal() {
        // Attaching without permission before resume leaves a stored permission request for
        // answerPermission to refuse.
        val activity = start(granted = false)
        activity.usbManager().answerPermission(activity, device, allow = false)
        idle()
        assertEquals("USB状態: USB権限が拒否されました", activity.texts()[0])
        assertNull(activity.usbManagerWrapper.pasoriCommunicator)
    }

    @Test
    fun plugEventsAndLifecycleConnectAndDisconnect() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Permission is granted beforehand, so the attach broadcast below connects at once without
        // a request.
        activity.usbManager().addOrUpdateUsbDevice(device, true)
        activity.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        assertEquals(connected, activity.texts()[0])
        activity.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        assertEquals("USB状態: 未接続", activity.texts()[0])
        assertNull(activity.usbManagerWrapper.pasoriCommunicator)

        activity.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // Pausing also drops the connection made just above, as the null check below shows.
        controller.pause()
        activity.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED) // unregistered: no effect
        assertNull(activity.usbManagerWrapper.pasoriCommunicator)
        // Resuming reconnects with no broadcast, so the resume path must search for the already
        // attached reader again.
        controller.resume()
        idle()
        assertNotNull(activity.usbManagerWrapper.pasoriCommunicator)
    }

    @Test
    fun readShowsCardIdm() {
        val activity = start(granted = true)
        readCard(activity, "0123456789ABCDEF")
        assertEquals("IDm: 0123456789ABCDEF", activity.texts()[1])
        assertEquals("IDmを読み取りました: 0123456789ABCDEF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readFailsWithoutCardOrReader() {
        val activity = start(granted = true)
        // No card is set, so the stub reader finds no card for the poll and the read fails.
        activity.tap("IDmを読み取る")
        assertEquals("IDm: 読み取り失敗", activity.texts()[1])
        assertEquals("IDmの読み取りに失敗しました", ShadowToast.getTextOfLatestToast())

        // After a disconnect, the read reports 未接続 without touching the reader.
        activity.usbManagerWrapper.disconnectPasori()
        activity.tap("IDmを読み取る")
        assertEquals("IDm: 未接続", activity.texts()[1])
        assertEquals("PaSoRiが接続されていません", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendSharesIdmAsText() {
        val activity = start(granted = true)
        // Without a registered text/plain ACTION_SEND target, sending stops with 送信先アプリが見つかりません,
        // as the last test checks.
        activity.installShareTarget()
        readCard(activity, "0123456789ABCDEF")
        activity.tap("送信")
        // The started intent is the ACTION_SEND itself, not a chooser wrapping it.
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        assertEquals("0123456789ABCDEF", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sendNeedsAnIdmAndAnApp() {
        val activity = start(granted = true)
        // The IDm text is still 未読込 here, and the send handler rejects it as not a valid IDm.
        activity.tap("送信")
        assertEquals("有効なIDmがありません", ShadowToast.getTextOfLatestToast())

        readCard(activity, "0123456789ABCDEF")
        activity.tap("送信")
        assertEquals("送信先アプリが見つかりません", ShadowToast.getTextOfLatestToast())
    }
}
