package it.bradalia.mirror

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * La bandiera [bandiera] (un'emoji) disegnata come testo, in un quadrato di 20 dp al centro dei
 * suoi limiti.
 */
class DisegnoBandiera(private val bandiera: String, density: Float) : Drawable() {

    private val lato = (20 * density).toInt()

    private val pennello = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 16 * density
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // La linea di base che mette il testo a metà altezza.
        val y = b.exactCenterY() - (pennello.descent() + pennello.ascent()) / 2
        canvas.drawText(bandiera, b.exactCenterX(), y, pennello)
    }

    override fun getIntrinsicWidth(): Int = lato
    override fun getIntrinsicHeight(): Int = lato

    override fun setAlpha(alpha: Int) {
        pennello.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        pennello.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
