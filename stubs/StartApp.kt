// The start command's host: plays Android and the user around MainActivity, and nothing more.
// mvn -B -q test -Dtest=StartApp -Dcard.idm=0123456789ABCDEF -Dtaps="PaSoRiデバイス検索と許可,IDmを読み取る,送信"
// attaches the stand-in PaSoRi (with a card when card.idm is given; card.pmm and card.system are optional),
// starts MainActivity, allows the USB permission, taps the named buttons and prints the screen after each step.
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.myapplication.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ShadowPasoriConnection.card = System.getProperty("card.idm")?.let {
            hex(it + System.getProperty("card.pmm", "0000000000000000") + System.getProperty("card.system", "0003"))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val device = pasoriDevice()
        activity.usbManager().addOrUpdateUsbDevice(device, false)
        activity.installShareTarget()
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        activity.print("起動")
        if (activity.usbManager().permissionRequest != null) {
            activity.usbManager().answerPermission(activity, device, allow = true)
            shadowOf(Looper.getMainLooper()).idle()
            activity.print("USB権限: 許可")
        }
        System.getProperty("taps", "").split(",").filter { it.isNotBlank() }.forEach {
            activity.tap(it.trim())
            activity.print("タップ: ${it.trim()}")
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("画面: target/screen.png")
    }

    private fun MainActivity.print(step: String) {
        println("== $step")
        texts().forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("  トースト: $it") }
        shadowOf(this).nextStartedActivity?.let { println("  起動したインテント: $it EXTRA_TEXT=${it.getStringExtra(Intent.EXTRA_TEXT)}") }
    }
}
