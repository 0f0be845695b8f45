/*
 * Finds a PaSoRi by the Sony vendor ID, asks for USB permission when it lacks it, and keeps at
 * most one connected PasoriCommunicator. Each step is published as a status string in a StateFlow.
 * A connection starts from enumerateAndRequestPasoriPermission or from the broadcast receiver,
 * which handles the permission answer and attach and detach events. Both routes meet in
 * requestPermissionOrConnect and connectPasori. The receiver must be registered before the
 * permission answer arrives, and a flag turns repeated register or unregister calls into no-ops.
 */
package com.example.myapplication

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * PaSoRiの検索・USB権限の要求・接続と切断を行い、USBの状態を通知する。
 */
class UsbManagerWrapper(private val context: Context, private val usbManager: UsbManager) {
    companion object {
        private const val TAG = "UsbManagerWrapper"
        private const val ACTION_USB_PERMISSION = "com.example.myapplication.USB_PERMISSION"
        private const val SONY_VENDOR_ID = 0x054C // res/xml/device_filter.xml の vendor-id (1356)
    }

    /**
     * Starts as 未接続. Every later write sets a full display string, and MainScreen shows it
     * unchanged.
     */
    private val _usbStatusFlow = MutableStateFlow("未接続")
    val usbStatusFlow: StateFlow<String> = _usbStatusFlow

    /**
     * The communicator is set only by a successful connectPasori and cleared by a failed one or by
     * disconnectPasori.
     */
    var pasoriCommunicator: PasoriCommunicator? = null
        private set

    private var receiverRegistered = false

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            // An intent without EXTRA_DEVICE has already been dropped by the return above,
            // whatever its action.
            when (intent.action) {
                ACTION_USB_PERMISSION ->
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connectPasori(device)
                    } else {
                        _usbStatusFlow.value = "USB権限が拒否されました"
                    }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> if (device.vendorId == SONY_VENDOR_ID) requestPermissionOrConnect(device)
                // A detach acts only when the device is equal to the connected one, so unplugging
                // another device keeps the PaSoRi connection.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> if (device == pasoriCommunicator?.usbDevice) disconnectPasori()
            }
        }
    }

    /**
     * 接続中のUSBデバイスからPaSoRiを探し、権限があれば接続、なければ権限を要求する。
     */
    fun enumerateAndRequestPasoriPermission() {
        // Only the first match is used. deviceList is a map keyed by device name, so with two
        // readers the one picked is not fixed.
        val device = usbManager.deviceList.values.firstOrNull { it.vendorId == SONY_VENDOR_ID }
        if (device == null) {
            _usbStatusFlow.value = "PaSoRiが見つかりません"
        } else {
            requestPermissionOrConnect(device)
        }
    }

    private fun requestPermissionOrConnect(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            connectPasori(device)
        } else {
            // API 34 以降は明示的かつ MUTABLE な PendingIntent が必要 (EXTRA_PERMISSION_GRANTED が付加されるため)
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
            usbManager.requestPermission(device, pendingIntent)
            // The answer arrives later as an ACTION_USB_PERMISSION broadcast, which reaches
            // usbReceiver only while it is registered.
            _usbStatusFlow.value = "USB権限を要求中"
        }
    }

    private fun connectPasori(device: UsbDevice) {
        // Closes any earlier connection first, so connecting twice (for example an attach followed
        // by a permission answer) leaves only one connection open.
        pasoriCommunicator?.disconnect()
        val communicator = PasoriCommunicator(usbManager, device)
        // connect() can fail even after a broadcast that claims the permission was granted, as
        // ErrorPathsTest shows. The field is then cleared.
        if (communicator.connect()) {
            pasoriCommunicator = communicator
            _usbStatusFlow.value = "接続済み: ${device.deviceName}"
        } else {
            pasoriCommunicator = null
            _usbStatusFlow.value = "PaSoRiの接続に失敗しました"
        }
        Log.d(TAG, _usbStatusFlow.value)
    }

    fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // API 33 以降は RECEIVER_NOT_EXPORTED の指定が必要
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    fun unregisterReceiver() {
        if (!receiverRegistered) return
        context.unregisterReceiver(usbReceiver)
        receiverRegistered = false
    }

    /**
     * With nothing connected, this call still resets the status to 未接続.
     */
    fun disconnectPasori() {
        pasoriCommunicator?.disconnect()
        pasoriCommunicator = null
        _usbStatusFlow.value = "未接続"
    }
}
