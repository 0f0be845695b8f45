/*
 * Click handler that reads the IDm on the IO dispatcher, then switches to Main to update idmState
 * and show a toast. It writes "未接続" when there is no communicator and "読み取り失敗" when the read
 * returns null, the same labels SendIdmOnClick refuses to send.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReadIdmOnClick(private val coroutineScope: CoroutineScope, private val activity: MainActivity, private val context: Context, private val idmState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch(Dispatchers.IO) {
            // Reading the communicator into a local lets the null check and the readIDm call use
            // the same instance.
            val pasoriCommunicator = activity.usbManagerWrapper.pasoriCommunicator

            if (pasoriCommunicator != null) {
                val readIdmResult = pasoriCommunicator.readIDm()
                // Toasts need the main thread, so the result is posted back as a child job of the
                // same scope.
                launch(Dispatchers.Main) {
                    idmState.value = readIdmResult ?: "読み取り失敗"
                    if (readIdmResult == null) {
                        Toast.makeText(context, "IDmの読み取りに失敗しました", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "IDmを読み取りました: $readIdmResult", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                launch(Dispatchers.Main) {
                    Toast.makeText(context, "PaSoRiが接続されていません", Toast.LENGTH_SHORT).show()
                    idmState.value = "未接続"
                }
            }
        }
    }
}
