/*
 * Hosts the Compose MainScreen and owns the UsbManagerWrapper that the click handlers and status
 * collector reach through this activity. On each resume it calls registerReceiver and
 * enumerateAndRequestPasoriPermission; on each pause it calls disconnectPasori and
 * unregisterReceiver, so the two stay paired. sendIDmToAnotherApp passes an IDm string to another
 * app as plain text.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.myapplication.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, so any handler that reads it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var usbManagerWrapper: UsbManagerWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // UsbManagerWrapper をインスタンス化
        usbManagerWrapper = UsbManagerWrapper(this, usbManager)

        setContent {
            MyApplicationTheme(content = MainScreen(this@MainActivity))
        }
    }

    override fun onResume() {
        super.onResume()
        // 画面復帰時にレシーバーを再登録し、接続済みPaSoRiの権限を再要求
        usbManagerWrapper.registerReceiver()
        usbManagerWrapper.enumerateAndRequestPasoriPermission()
    }

    override fun onPause() {
        super.onPause()
        // 画面が非表示になる際に接続を切断・レシーバーの登録解除
        usbManagerWrapper.disconnectPasori()
        usbManagerWrapper.unregisterReceiver()
    }

    fun sendIDmToAnotherApp(context: Context, idm: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, idm)
        }
        // A null result means no installed app accepts ACTION_SEND with text/plain, and
        // startActivity would throw ActivityNotFoundException.
        if (sendIntent.resolveActivity(packageManager) != null) {
            startActivity(sendIntent)
        } else {
            Toast.makeText(context, "送信先アプリが見つかりません", Toast.LENGTH_SHORT).show()
        }
    }
}
