package com.solrivia.app.ui.common

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders [text] as a black-on-white QR code bitmap of about [pixels] square, with a one-module margin. */
fun qrBitmap(text: String, pixels: Int): Bitmap {
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, pixels, pixels,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    // Sizes come from the matrix, which can differ from the requested pixels.
    val width = matrix.width
    val height = matrix.height
    val pixelArray = IntArray(width * height)
    for (y in 0 until height) {
        val offset = y * width
        for (x in 0 until width) {
            pixelArray[offset + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    // RGB_565 stores no alpha, which these fully opaque pixels never need.
    return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).apply {
        setPixels(pixelArray, 0, width, 0, 0, width, height)
    }
}

/** Shows a QR code for [text] at [size], encoded off the main thread. [onError] is called when
 *  encoding fails; an empty box of the same size is shown until a bitmap is ready. */
@Composable
fun QrImage(
    text: String,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    onError: () -> Unit = {},
) {
    val density = LocalDensity.current
    // Clamped to 160–720 px; at 3x density the default 240.dp gives 720, the upper bound.
    val px = with(density) { size.roundToPx() }.coerceIn(160, 720)
    // Null until encoding finishes; re-encodes when text or px changes.
    val result by produceState<Result<Bitmap>?>(initialValue = null, text, px) {
        value = withContext(Dispatchers.Default) { runCatching { qrBitmap(text, px) } }
    }
    // Keyed on result, so onError fires once per failed encode rather than on every recomposition.
    LaunchedEffect(result) { if (result?.isFailure == true) onError() }
    val bitmap = result?.getOrNull()
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), "Sign-in QR code", modifier.size(size))
    } else {
        Box(modifier.size(size))
    }
}
