/*
 * Drives a USB card reader through bulk transfers. connect() checks permission, opens the device,
 * claims its first interface and records one bulk IN and one bulk OUT endpoint, and disconnect()
 * releases and clears all of that. sendCommand() wraps a payload in a frame carrying length and
 * data checksums, writes it to the OUT endpoint, then reads an acknowledgement frame and a
 * response frame from the IN endpoint and strips the response's two leading bytes. readIDm()
 * builds on sendCommand() and returns eight response bytes as a hex string. The four nullable
 * fields are the shared connection state, and sendCommand() and readIDm() return null until
 * connect() has succeeded.
 */
package com.example.myapplication

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

import java.io.IOException
import java.nio.ByteBuffer

class PasoriCommunicator(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice, // コンストラクタのプロパティとして公開
) {
    /**
     * Set by connect() and cleared by disconnect(); sendCommand() checks this and both endpoints
     * before any transfer.
     */
    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    /**
     * Filled by the endpoint scan in connect(); if several bulk endpoints share a direction, the
     * last one scanned is kept.
     */
    private var inEndpoint: UsbEndpoint? = null
    private var outEndpoint: UsbEndpoint? = null

    companion object {
        private const val TAG = "PasoriCommunicator"
        /**
         * Used for each of the three bulk transfers in sendCommand(), so one command can wait up
         * to about 15 seconds in total.
         */
        private const val TIMEOUT_MS = 5000 // 5秒タイムアウト
        private const val PASORI_INTERFACE_CLASS = 3 // HID (Human Interface Device) Class
        private const val PASORI_INTERFACE_SUBCLASS = 0
        private const val PASORI_INTERFACE_PROTOCOL = 0
    }

    /**
     * PaSoRiと接続を確立する。
     * @return true: 接続成功, false: 接続失敗
     */
    fun connect(): Boolean {
        // Checked first, so on refusal nothing is opened or claimed.
        if (!usbManager.hasPermission(usbDevice)) {
            Log.e(TAG, "USB permission not granted for device: ${usbDevice.deviceName}")
            return false
        }

        // If this is null no connection has been opened yet, so returning without disconnect() is
        // enough.
        usbInterface = findPasoriInterface(usbDevice)
        if (usbInterface == null) {
            Log.e(TAG, "No suitable USB interface found for PaSoRi.")
            return false
        }

        // usbInterface stays set on this failure path until a later disconnect() clears it.
        connection = usbManager.openDevice(usbDevice)
        if (connection == null) {
            Log.e(TAG, "Failed to open USB device connection.")
            return false
        }

        // The true flag forces the claim, detaching a kernel driver bound to the interface; on
        // failure disconnect() closes the connection just opened and resets the fields.
        if (connection?.claimInterface(usbInterface, true) == false) {
            Log.e(TAG, "Failed to claim USB interface.")
            disconnect() // 失敗したら切断処理を呼ぶ
            return false
        }

        // IN/OUT エンドポイントを見つける
        for (i in 0 until usbInterface!!.endpointCount) {
            val endpoint = usbInterface!!.getEndpoint(i)
            // Only bulk endpoints are kept, and any direction other than IN is stored as OUT.
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint
                } else {
                    outEndpoint = endpoint
                }
            }
        }

        // sendCommand() needs both directions for its write-then-read exchange; disconnect()
        // releases the claim and closes the connection before failure is reported.
        if (inEndpoint == null || outEndpoint == null) {
            Log.e(TAG, "Failed to find IN/OUT bulk endpoints.")
            disconnect()
            return false
        }

        Log.d(TAG, "PaSoRi connection established for device: ${usbDevice.deviceName}.")
        return true
    }

    /**
     * PaSoRi用のUSBインターフェースを取得する。
     * デバイスの最初のインターフェースを使用する。
     */
    private fun findPasoriInterface(device: UsbDevice): UsbInterface? {
        // Index 0 is taken without checking its class, subclass or protocol; a device with no
        // interfaces gives null, which makes connect() fail.
        return if (device.interfaceCount > 0) device.getInterface(0) else null
    }

    /**
     * PaSoRiとの接続を切断する。
     */
    fun disconnect() {
        // The interface is released before the connection closes, and only if one was recorded;
        // with no connection this only resets the fields and logs.
        connection?.let {
            usbInterface?.let { iface ->
                it.releaseInterface(iface)
            }
            it.close()
        }
        // With every field cleared, sendCommand() returns null until connect() succeeds again.
        connection = null
        usbInterface = null
        inEndpoint = null
        outEndpoint = null
        Log.d(TAG, "PaSoRi connection disconnected for device: ${usbDevice.deviceName}.")
    }

    /**
     * PaSoRiにコマンドを送信し、ACKと応答フレームを受信する。
     * @param commandCode 送信するコマンドコード。
     * @param commandData コマンドに付加するデータ。
     * @return 応答データ、または null (エラー時)
     */
    fun sendCommand(
        commandCode: Byte,
        commandData: ByteArray = byteArrayOf(),
    ): ByteBuffer? {
        if (connection == null || inEndpoint == null || outEndpoint == null) {
            Log.e(TAG, "PaSoRi not connected or endpoints not found.")
            return null
        }

        // Each failing step inside returns null, and both catch blocks turn thrown exceptions into
        // null as well, so callers only ever see null on error.
        try {
            // 1. コマンドフレームの組み立て
            // [0] TFI: 0xD6
            // [1] Command Code
            val frame = buildPaSoriFrame(byteArrayOf(0xD6.toByte(), commandCode) + commandData)

            // 2. データ送信 (コマンド送信)
            val bytesSent =
                connection!!.bulkTransfer(
                    outEndpoint,
                    frame,
                    frame.size,
                    TIMEOUT_MS,
                )
            // Only a negative result counts as failure; any non-negative byte count is accepted.
            if (bytesSent < 0) {
                Log.e(TAG, "Failed to send command to PaSoRi. Bytes sent: $bytesSent")
                return null
            }
            Log.d(TAG, "Sent command: ${bytesToHex(frame)}")

            // 3. ACK受信 (PaSoRiがコマンドを受け付けたことの確認)
            val ackBuffer = ByteArray(64)
            // The acknowledgement is read first into a 64-byte buffer; zero bytes counts as
            // failure, just like a negative result.
            val bytesReadAck =
                connection!!.bulkTransfer(
                    inEndpoint,
                    ackBuffer,
                    ackBuffer.size,
                    TIMEOUT_MS,
                )
            if (bytesReadAck <= 0) {
                Log.e(TAG, "Failed to receive ACK from PaSoRi or no data. Bytes read: $bytesReadAck")
                return null
            }

            // ACKフレームの解析 (00 00 FF 00 FF 00)
            val ackFrame = parsePaSoriFrame(ackBuffer.copyOf(bytesReadAck))
            Log.d(TAG, "Received ACK: ${bytesToHex(ackBuffer.copyOf(bytesReadAck))}")
            // The read must equal Frame.ACK byte for byte; any extra byte makes parsePaSoriFrame
            // treat it as a data frame, and this check then fails.
            if (ackFrame == null || ackFrame.type != Frame.TYPE_ACK) {
                Log.e(TAG, "Invalid ACK frame received or not an ACK.")
                return null
            }

            // 4. 応答データ受信 (実際の応答)
            val responseBuffer = ByteArray(255)
            // A second transfer reads the actual response, which must come after the
            // acknowledgement.
            val bytesReadResponse =
                connection!!.bulkTransfer(
                    inEndpoint,
                    responseBuffer,
                    responseBuffer.size,
                    TIMEOUT_MS,
                )
            if (bytesReadResponse <= 0) {
                Log.e(TAG, "Failed to receive response from PaSoRi or no data. Bytes read: $bytesReadResponse")
                return null
            }

            // 応答フレームの解析
            val responseFrame = parsePaSoriFrame(responseBuffer.copyOf(bytesReadResponse))
            Log.d(TAG, "Received response: ${bytesToHex(responseBuffer.copyOf(bytesReadResponse))}")
            if (responseFrame == null) {
                Log.e(TAG, "Invalid response frame received.")
                return null
            }

            // 応答データ部のTFI (0xD7) と応答コード (コマンドコード+1) のチェック
            if (responseFrame.type == Frame.TYPE_DATA && responseFrame.data.size >= 2 &&
                responseFrame.data[0] == 0xD7.toByte() && responseFrame.data[1] == (commandCode + 1).toByte()
            ) {
                // 実際のデータはTFIとコマンド応答コードの後
                return ByteBuffer.wrap(responseFrame.data.copyOfRange(2, responseFrame.data.size))
            }

            // Reached when the frame has fewer than two data bytes, does not start with 0xD7, or
            // its second byte is not commandCode + 1. For command 0x06 the second byte must be
            // 0x07, and the returned ByteBuffer then holds data from index 2 on, at position 0.
            Log.e(TAG, "Unexpected response format or command code mismatch. Frame type: ${responseFrame.type}, Data: ${bytesToHex(responseFrame.data)}")
            return null
        } catch (e: IOException) {
            Log.e(TAG, "USB communication error: ${e.message}", e)
            return null
        } catch (e: Exception) {
            Log.e(TAG, "An unexpected error occurred: ${e.message}", e)
            return null
        }
    }

    /**
     * IDmを読み取るコマンドを送信する。
     * @return IDm (Hex String) または null (エラー時)
     */
    fun readIDm(): String? {
        // These bytes follow the two header bytes 0xD6 and 0x06 that sendCommand() puts in front.
        val pollingCommand = byteArrayOf(0x01, 0x00, 0xFF.toByte(), 0xFF.toByte(), 0x00)

        val response = sendCommand(0x06, pollingCommand) // Pollingコマンド (TFI=D6, CC=06)

        if (response == null) {
            return null
        }

        // Polling応答の解析
        if (response.limit() < 18) {
            // Any buffer with limit below 18 is rejected before the eight IDm bytes are read.
            Log.e(TAG, "Polling response too short to contain IDm. Length: ${response.limit()}")
            return null
        }

        // get() reads from the current position, which is 0 for the freshly wrapped buffer, so the
        // IDm is the first eight bytes after the stripped TFI and response code.
        val idmBytes = ByteArray(8)
        response.get(idmBytes, 0, 8) // IDmは8バイト

        // Each byte becomes two uppercase hex digits, so the IDm string has 16 characters.
        val idm = bytesToHex(idmBytes)
        Log.d(TAG, "Read IDm: $idm")
        return idm
    }

    /**
     * PaSoRi固有のフレームを構築する。
     * フォーマット: Preamble (00), Start Code (00 FF), Length (LEN), ~Length (LCS), Data, Data Checksum (DCS), Postamble (00)
     */
    private fun buildPaSoriFrame(data: ByteArray): ByteArray {
        // Worked example for data D6 06: LEN 0x02, LCS 0xFE, DCS 0x24, giving 00 00 FF 02 FE D6 06
        // 24 00.
        val len = data.size
        val header = byteArrayOf(0x00, 0x00, 0xFF.toByte()) // Preamble, Start Code
        // len.inv() + 1 equals -len, so LEN + LCS is 0 modulo 256; toByte() keeps only the low 8
        // bits, so the length byte is exact only up to 255 data bytes.
        val lengthBytes = byteArrayOf(len.toByte(), (len.inv() + 1).toByte()) // Length, Length Checksum (lengthの2の補数)
        val footer = byteArrayOf(calculateDataChecksum(data), 0x00) // Data Checksum, Postamble
        return header + lengthBytes + data + footer
    }

    /**
     * PaSoRiからの応答フレームを解析する。
     * フォーマット: Preamble (00), Start Code (00 FF), Length (LEN), ~Length (LCS), Data, Data Checksum (DCS), Postamble (00)
     * ACKフレーム: Preamble (00), Start Code (00 FF), 00 FF 00 (固定ACKフレーム)
     */
    private fun parsePaSoriFrame(receivedBytes: ByteArray): Frame? {
        if (receivedBytes.isEmpty()) return null

        // ACKフレームのチェック
        if (receivedBytes.contentEquals(Frame.ACK)) {
            // The ACK match comes before the size check because the six-byte ACK is shorter than
            // the eight-byte minimum for a data frame.
            return Frame(Frame.TYPE_ACK, byteArrayOf())
        }

        // データフレームの最小長チェック
        if (receivedBytes.size < 8) {
            // Eight bytes is the 3-byte preamble and start code, LEN and LCS, DCS and postamble,
            // plus at least one data byte.
            Log.e(TAG, "Received frame too short for data frame. Length: ${receivedBytes.size}")
            return null
        }

        // Preamble, Start Codeの確認
        if (receivedBytes[0] != 0x00.toByte() || receivedBytes[1] != 0x00.toByte() || receivedBytes[2] != 0xFF.toByte()) {
            Log.e(TAG, "Invalid Preamble or Start Code. Received: ${bytesToHex(receivedBytes.copyOfRange(0, 3))}")
            return null
        }

        // Masking with 0xFF turns the signed byte into 0..255, so a length above 127 does not go
        // negative.
        val len = receivedBytes[3].toInt() and 0xFF // LEN (Data Length)
        val lcs = receivedBytes[4].toInt() and 0xFF // LCS (Length Checksum)

        // LEN と LCS の整合性チェック (LEN + LCS の下位8ビット = 0)
        if (((len + lcs) and 0xFF) != 0) {
            // For example LEN 0x02 and LCS 0xFE sum to 0x100, whose low byte is 0, so they pass.
            Log.e(TAG, "Length checksum mismatch. Length: $len, Checksum: $lcs")
            return null
        }

        // With LEN 2, data fills indices 5 and 6, DCS sits at 7 and the postamble at 8.
        val dataStart = 5
        val dataEnd = dataStart + len // Data部分の終端 (含まない)
        val dcsIndex = dataEnd // DCSのインデックス
        val postambleIndex = dataEnd + 1 // Postambleのインデックス

        // フレーム全体の長さチェック
        if (receivedBytes.size < (3 + 2 + len + 2)) {
            // At least 7 + LEN bytes are required so dcsIndex and postambleIndex are in range; any
            // bytes after the postamble are ignored.
            Log.e(TAG, "Frame size mismatch with reported length. Expected at least ${3 + 2 + len + 2}, Got ${receivedBytes.size}")
            return null
        }

        val dataBytes = receivedBytes.copyOfRange(dataStart, dataEnd)
        val receivedDcs = receivedBytes[dcsIndex].toInt() and 0xFF
        val receivedPostamble = receivedBytes[postambleIndex].toInt() and 0xFF

        // Postambleの確認 (不一致はログのみ)
        if (receivedPostamble != 0x00) {
            Log.e(TAG, "Invalid Postamble. Received: ${String.format("0x%02X", receivedPostamble)}")
        }

        // Data Checksum (DCS) の計算と比較 (不一致はログのみ)
        val calculatedDcs = calculateDataChecksum(dataBytes)
        if ((calculatedDcs.toInt() and 0xFF) != receivedDcs) {
            Log.e(TAG, "Data checksum mismatch. Calculated: ${String.format("0x%02X", calculatedDcs)}, Received: ${String.format("0x%02X", receivedDcs)}")
        }

        // Every frame that reaches here is typed DATA; the ACK type comes only from the exact
        // match above.
        return Frame(Frame.TYPE_DATA, dataBytes)
    }

    /**
     * データフレームのチェックサム (DCS) を計算する。
     */
    private fun calculateDataChecksum(data: ByteArray): Byte {
        // Bytes are summed as unsigned values; negating and masking gives the byte that brings
        // data plus DCS to 0 modulo 256, e.g. 0xD6 + 0x06 = 0xDC gives 0x24. Empty data gives 0.
        var sum = 0
        for (byte in data) {
            sum += (byte.toInt() and 0xFF)
        }
        return (-sum and 0xFF).toByte() // 2の補数
    }

    /**
     * PaSoRi通信フレームクラス
     */
    private class Frame(
        val type: Byte,
        val data: ByteArray,
    ) {
        companion object {
            /**
             * These type tags exist only inside this class and are never sent to the device.
             */
            const val TYPE_ACK: Byte = 0x01
            const val TYPE_DATA: Byte = 0x02
            val ACK = byteArrayOf(0x00, 0x00, 0xFF.toByte(), 0x00, 0xFF.toByte(), 0x00)

            operator fun invoke(data: ByteArray): Frame = Frame(TYPE_DATA, data)
        }
    }

    /**
     * バイト配列を16進数文字列に変換するヘルパー関数。
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = StringBuilder()
        for (byte in bytes) {
            // %02X prints a negative Byte as its unsigned value, so 0xFF becomes "FF" rather than
            // a sign-extended string.
            hexChars.append(String.format("%02X", byte))
        }
        return hexChars.toString()
    }
}
