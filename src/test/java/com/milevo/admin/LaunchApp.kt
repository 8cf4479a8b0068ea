package com.milevo.admin

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not part of the suite (its name matches no surefire include pattern): it "starts the app".
 *   ./run-app.sh [out.png] [seconds]
 * Launches MainActivity under Robolectric, lets it run, prints the screen's semantics tree and,
 * when a PNG is asked for (native graphics, x86-64 only), writes it with PixelCopy, since
 * captureToImage() cannot work under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    // The keystore stand-in must be registered before MainActivity.onCreate runs (see hostRule).
    @get:Rule(order = 0)
    val host = hostRule()

    @get:Rule(order = 1)
    val rule = appRule()

    @Test
    fun launch() {
        rule.waitForIdle()
        val seconds = System.getProperty("app.seconds")?.toLongOrNull() ?: 0L
        if (seconds > 0) rule.mainClock.advanceTimeBy(seconds * 1000)
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val out = System.getProperty("app.screenshot")?.takeIf { it.isNotBlank() } ?: return
        val window = rule.activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result: Int? = null
        rule.runOnUiThread {
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
        }
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        val file = File(out).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
