package org.draletra.a100blue

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host's part only. Grants the permissions the app asks for,
 * pairs the instrument stand-in, launches MainActivity, has the stand-in send the lines of the
 * file named by -Dlines, then writes under target/start/ a PNG of the screen and the batch files
 * the app wrote.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        val scenario = connected()
        System.getProperty("lines")?.let { instrument.send(*File(it).readLines().toTypedArray()) }
        repeat(3) { Thread.sleep(500); compose.waitForIdle() }
        val out = File("target/start").apply { mkdirs() }
        scenario.onActivity {
            val root = it.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(out, "screen.png").outputStream().use { png -> bmp.compress(Bitmap.CompressFormat.PNG, 100, png) }
        }
        File(app.getExternalFilesDir(null) ?: app.filesDir, "batches").takeIf { it.exists() }?.copyRecursively(File(out, "batches"), true)
        println("Wrote ${out.walk().filter { it.isFile }.joinToString()}")
    }
}
