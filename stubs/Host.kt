// The host's side of the screen for the start class and the tests: reads and taps MainActivity's Compose
// semantics tree, and installs one stand-in app that takes ACTION_SEND text/plain.
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.time.Duration

fun Activity.usbManager() = Shadow.extract<ShadowPasoriUsbManager>(getSystemService(UsbManager::class.java))

fun Activity.installShareTarget() {
    val target = ComponentName("com.example.receiver", "com.example.receiver.ShareActivity")
    shadowOf(packageManager).addActivityIfNotPresent(target)
    shadowOf(packageManager).addIntentFilterForActivity(target, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
}

private fun View.composeRoot(): RootForTest? =
    this as? RootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

private fun SemanticsNode.withChildren(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withChildren() }

private fun Activity.nodes() = window.decorView.composeRoot()!!.semanticsOwner.rootSemanticsNode.withChildren()

private val SemanticsNode.text get() = config.getOrNull(SemanticsProperties.Text)?.joinToString()

fun Activity.texts() = nodes().mapNotNull { it.text }

/** Taps the button with this label, then runs the main looper until the screen, a toast or a started intent changes. */
fun Activity.tap(label: String) {
    fun state() = listOf(texts(), ShadowToast.getLatestToast(), shadowOf(this).peekNextStartedActivity())
    val before = state()
    nodes().first { it.text == label && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    val deadline = System.currentTimeMillis() + 5000
    do {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    } while (state() == before && System.currentTimeMillis() < deadline)
}
