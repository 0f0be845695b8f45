/*
 * Copies each value from usbStatusFlow into a Compose state and logs it; collect suspends until
 * the flow ends or the caller is cancelled.
 */
package com.example.myapplication

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class UsbStatusCollector(private val activity: MainActivity, private val usbStatus: MutableState<String>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // USB状態の更新をUIの状態に反映し続ける
        activity.usbManagerWrapper.usbStatusFlow.collect { status ->
            usbStatus.value = status
            Log.d("USB_UI", "USB Status updated: " + status)
        }
    }
}
