/*
 * Displays a QR code identifying this device, built from the configured device id and the model
 * name. Tapping the code closes the screen.
 */
package ru.ixsarix.weartracker

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.ComponentActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import ru.ixsarix.weartracker.common.TrackerApp

class QrActivity: ComponentActivity() {

    private val logTag = TrackerApp.appTag + ".QrCode"
    private val logger = TrackerApp.logger
    private fun log(msg: String) { logger.d(logTag, msg) }

    private lateinit var qrView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        log("create")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)
        qrView = findViewById(R.id.qr_view)
        qrView.setOnClickListener {
            finish()
        }
    }

    /**
     * The code is rebuilt on each resume, so it reflects the device id stored at that moment.
     */
    override fun onResume() {
        log("resume")
        super.onResume()

        var deviceId = TrackerApp.config.deviceId

        // Without a device id, nothing is set on the image view.
        if (deviceId.isEmpty()) {
            log("  x: no device id")
        } else {
            // The payload is key=value pairs joined by semicolons, with the model name last.
            deviceId = "id=$deviceId;type=1;name=${Build.MODEL}"

            val size = 512

            val bitMatrix: BitMatrix = QRCodeWriter().encode(deviceId,
                BarcodeFormat.QR_CODE, size, size)

            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            // Copies the 512 by 512 matrix into the bitmap pixel by pixel: set bits become black
            // and clear bits white.
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y))
                        Color.BLACK else Color.WHITE)
                }
            }

            qrView.setImageBitmap(bmp)
        }
    }

}
