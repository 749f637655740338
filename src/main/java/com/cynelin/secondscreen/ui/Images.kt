package com.cynelin.secondscreen.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/** An image sent as base64, with or without a "data:…;base64," prefix; null when absent or undecodable. */
fun decodeBase64Image(data: String?): Bitmap? {
    if (data.isNullOrBlank()) return null
    return try {
        val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: IllegalArgumentException) {
        null
    }
}

/** The payment QR: the data URI's image when it decodes, else a QR code of [url], else null. */
fun resolveQr(dataUri: String?, url: String?): Bitmap? =
    decodeBase64Image(dataUri) ?: url?.takeIf { it.isNotBlank() }?.let { qrCode(it) }

private fun qrCode(text: String): Bitmap? = try {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(m.width * m.height) { i ->
        if (m.get(i % m.width, i / m.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
} catch (_: WriterException) {
    null
}
