package it.bradalia.mirror

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * Disegna il logo PayPal al posto della parola «PayPal» dentro un testo.
 */
object LogoPayPal {

    private const val PAROLA = "PayPal"

    /** Quota dell'altezza di una maiuscola rispetto all'altezza del logo. */
    private const val MAIUSCOLA = 0.7473182f

    /** Parte del logo che sta sopra la linea di base; il resto scende sotto. */
    private const val BASE = 0.7473182f

    /** Di quanto il logo è più alto delle maiuscole del testo. */
    private const val SPINTA = 1.13f

    /**
     * Sostituisce l'ULTIMA occorrenza della parola col logo. Se non c'è o il
     * disegno manca, rende il testo così com'è.
     */
    fun nellaScritta(context: Context, testo: CharSequence): CharSequence {
        val i = testo.toString().lastIndexOf(PAROLA)
        val logo = ContextCompat.getDrawable(context, R.drawable.logo_paypal)
        // Both checks run after the lookup. With no match or no drawable, the original text object
        // is returned unchanged.
        if (i < 0 || logo == null) return testo
        return SpannableString(testo).apply { setSpan(Logo(logo), i, i + PAROLA.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }

    private class Logo(private val logo: Drawable) : ReplacementSpan() {

        /** Contorno della «P», per misurare l'altezza delle maiuscole. */
        private val contorno = Rect()

        private fun alto(paint: Paint): Float {
            paint.getTextBounds("P", 0, 1, contorno)
            // If "P" gives empty bounds, 70% of the text size is used as the capital height.
            val lettere = if (contorno.height() > 0) contorno.height().toFloat() else paint.textSize * 0.7f
            // Example: a 10 px capital gives 10 × 1.13 / 0.7473182 ≈ 15.1 px of logo height.
            return lettere * SPINTA / MAIUSCOLA
        }

        /**
         * Keeps the drawable's aspect ratio. The divisor is at least 1, so a zero intrinsic height
         * cannot divide by zero.
         */
        private fun largo(alto: Float) = alto * logo.intrinsicWidth / logo.intrinsicHeight.coerceAtLeast(1)

        override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            val alto = alto(paint)
            fm?.let {
                paint.getFontMetricsInt(it) // la riga deve fare posto al logo
                // minOf and maxOf only enlarge the line, never shrink it. Example: a 15.1 px logo
                // needs an ascent of at least -11 and a descent of at least 4.
                it.ascent = minOf(it.ascent, -(alto * BASE).roundToInt())
                it.top = minOf(it.top, it.ascent)
                it.descent = maxOf(it.descent, (alto * (1f - BASE)).roundToInt())
                it.bottom = maxOf(it.bottom, it.descent)
            }
            return largo(alto).roundToInt()
        }

        override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val alto = alto(paint)
            // Puts the top of the logo BASE of its height above the baseline, the same split used
            // in getSize.
            val cima = y - alto * BASE
            logo.setBounds(x.roundToInt(), cima.roundToInt(), (x + largo(alto)).roundToInt(), (cima + alto).roundToInt())
            logo.draw(canvas)
        }
    }
}
