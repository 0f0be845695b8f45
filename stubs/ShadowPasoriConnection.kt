// Stand-in for the Sony PaSoRi reader (hardware, RC-S380): its USB descriptor, and a Robolectric shadow of
// UsbDeviceConnection that answers PasoriCommunicator's frames on the bulk endpoints as the reader does.
package stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Sony (0x054C) RC-S380 (0x06C3): one vendor-class interface with bulk OUT 0x02 and bulk IN 0x81. */
fun pasoriDevice(): UsbDevice {
    val iface = UsbInterface(0, 0, "PaSoRi", 0xFF, 0, 0)
    iface.setEndpoints(arrayOf(UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val config = UsbConfiguration(1, "PaSoRi", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
    return UsbDevice.Builder("/dev/bus/usb/001/002", 0x054C, 0x06C3, 0, 0, 0, "Sony", "RC-S380", "1.00", arrayOf(config), "0001", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "0001" })
}

fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

@Implements(UsbDeviceConnection::class)
class ShadowPasoriConnection {
    companion object {
        /** The card that lies on the reader: IDm (8 bytes), PMm (8 bytes), system code (2 bytes); null for none.
         *  Whoever runs the reader sets it (static: Robolectric keeps it from one test to the next). */
        @JvmStatic var card: ByteArray? = null

        private val ACK = hex("0000FF00FF00")
    }

    private val incoming = ArrayDeque<ByteArray>()
    private var open = true

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = open

    @Implementation
    fun releaseInterface(intf: UsbInterface) = open

    @Implementation
    fun close() { open = false; incoming.clear() }

    /**
     * The timeout argument is ignored in this stub: an IN transfer with nothing queued returns -1
     * at once, while Android waits up to timeout milliseconds.
     */
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (!open) return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            receive(buffer.copyOf(length))
            return length
        }
        val frame = incoming.removeFirstOrNull() ?: return -1 // nothing to send: the transfer times out
        frame.copyInto(buffer, 0, 0, minOf(frame.size, length))
        return minOf(frame.size, length)
    }

    /** Checks a frame as PasoriCommunicator builds it: 00 00 FF LEN LCS D6 CC ... DCS 00. */
    private fun receive(frame: ByteArray) {
        val len = if (frame.size > 5) frame[3].toInt() and 0xFF else return
        if (frame.size != len + 7 || !frame.copyOf(3).contentEquals(hex("0000FF")) || (len + frame[4]) and 0xFF != 0 || len < 2) return
        val data = frame.copyOfRange(5, 5 + len)
        if (data[0] != 0xD6.toByte() || frame[5 + len] != checksum(data) || frame[6 + len] != 0.toByte()) return
        incoming.add(ACK)
        val payload = if (data[1] == 0x06.toByte()) poll(data) ?: return else byteArrayOf()
        incoming.add(frameOf(byteArrayOf(0xD7.toByte(), (data[1] + 1).toByte()) + payload))
    }

    /** Polling: D6 06, 01, 00, system code (2 bytes), request code. FF FF matches any card. */
    private fun poll(data: ByteArray): ByteArray? {
        val card = card ?: return null
        val requested = data.copyOfRange(4, 6)
        return if (requested.contentEquals(hex("FFFF")) || requested.contentEquals(card.copyOfRange(16, 18))) card else null
    }

    private fun checksum(data: ByteArray) = (-data.sumOf { it.toInt() and 0xFF } and 0xFF).toByte()

    private fun frameOf(data: ByteArray) =
        hex("0000FF") + byteArrayOf(data.size.toByte(), (-data.size).toByte()) + data + byteArrayOf(checksum(data), 0)
}
