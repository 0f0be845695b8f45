/*
 * Click handler that shares the IDm only when it is non-empty and not a placeholder label;
 * otherwise it shows a "no valid IDm" toast.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class SendIdmOnClick(private val activity: MainActivity, private val context: Context, private val idmState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // 未読込・未接続・読み取り失敗の表示値は送信しない
        if (idmState.value.isNotEmpty() && idmState.value != "未読込" && idmState.value != "未接続" && idmState.value != "読み取り失敗") {
            activity.sendIDmToAnotherApp(context, idmState.value)
        } else {
            Toast.makeText(context, "有効なIDmがありません", Toast.LENGTH_SHORT).show()
        }
    }
}
