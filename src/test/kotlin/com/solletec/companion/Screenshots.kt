/*
 * Captures the whole screen under Robolectric as one bitmap, dialogs included, with screen(), and
 * writes a bitmap to a PNG file with save(). The two calls share no state, so a caller captures
 * first and saves afterwards.
 */
package com.solletec.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileOutputStream

/**
 * Stand-in for Compose's onRoot().captureToImage(), which times out under Robolectric
 * (its forceRedraw waits for a frame-commit / onDraw callback that Robolectric never fires:
 * robolectric/robolectric#8071). Draws every window's root view, bottom to top, into one
 * screen-sized bitmap on a software Canvas (real Skia under @GraphicsMode(NATIVE)), with the
 * dim behind dialogs.
 */
object Screenshots {
    fun screen(): Bitmap {
        var out: Bitmap? = null
        // Views are read and drawn on the main thread; runOnMainSync blocks until the block ends,
        // so out is set before it is unwrapped.
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val wmg = WindowManagerGlobal.getInstance()
            // Only attached, visible windows with a width are drawn; first() throws when none are
            // left.
            val roots: List<View> = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }
                .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && it.width > 0 }
            val base = roots.first()
            val dm = base.resources.displayMetrics
            val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            for (v in roots) {
                val lp = v.layoutParams as? WindowManager.LayoutParams
                // A dimming window first darkens everything drawn so far with black at dimAmount
                // alpha, so 0.6 gives 153.
                if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                }
                // Robolectric puts every window at 0,0: place smaller ones (dialogs) by their gravity
                val at = Rect()
                // For example, a centred 300 by 200 window on a 400 by 800 bitmap lands at left
                // 50, top 300.
                if (lp != null && (v.width < bmp.width || v.height < bmp.height)) {
                    Gravity.apply(lp.gravity, v.width, v.height, Rect(0, 0, bmp.width, bmp.height), at)
                } else {
                    val loc = IntArray(2).also { v.getLocationOnScreen(it) }
                    at.set(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
                }
                // save and restore undo the translate, so each window starts from the bitmap's
                // origin.
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                v.draw(canvas)
                canvas.restore()
            }
            out = bmp
        }
        return out!!
    }

    fun save(bitmap: Bitmap, name: String): File {
        // Uses the screenshot.dir system property, else a relative default, and creates the
        // directory if it is missing; a file with the same name is overwritten.
        val dir = File(System.getProperty("screenshot.dir") ?: "target/shots").apply { mkdirs() }
        val f = File(dir, name)
        FileOutputStream(f).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${f.absolutePath} ${bitmap.width}x${bitmap.height}")
        return f
    }
}
