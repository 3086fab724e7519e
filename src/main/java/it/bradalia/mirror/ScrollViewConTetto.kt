package it.bradalia.mirror

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

/**
 * Il testo che scorre dentro un dialogo, con un tetto all'altezza: per quanto lungo sia il testo, i
 * pulsanti del dialogo restano sullo schermo.
 */
class ScrollViewConTetto @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    /** Altezza massima in px; 0 vuol dire nessun tetto. */
    private var tetto = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var altezza = heightMeasureSpec
        if (tetto > 0) {
            val spazio = MeasureSpec.getSize(altezza)
            val massimo = if (MeasureSpec.getMode(altezza) == MeasureSpec.UNSPECIFIED) tetto else minOf(spazio, tetto)
            altezza = MeasureSpec.makeMeasureSpec(massimo, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, altezza)
    }

    /**
     * Da chiamare dopo show(): a disegno fatto, se [pulsante] esce dalla parte visibile della
     * finestra, accorcia questa vista di quanto serve perché ci rientri.
     */
    fun lasciaSpazioAiPulsanti(pulsante: Button?) {
        val pulsante = pulsante ?: return
        pulsante.post {
            val visibile = Rect()
            pulsante.getWindowVisibleDisplayFrame(visibile)
            val radice = pulsante.rootView
            val dove = IntArray(2)
            radice.getLocationOnScreen(dove)
            // Il bordo più in alto fra quello dello schermo visibile e quello della finestra.
            val fondo = minOf(visibile.bottom, dove[1] + radice.height)
            pulsante.getLocationOnScreen(dove)
            val sporge = dove[1] + pulsante.height - fondo
            if (sporge > 0) {
                tetto = (height - sporge).coerceAtLeast(1)
                requestLayout()
            }
        }
    }

    companion object {
        /** Una vista che scorre col [testo], con i margini del messaggio di un dialogo. */
        fun conTesto(context: Context, testo: CharSequence): ScrollViewConTetto {
            val dp = context.resources.displayMetrics.density
            val vista = TextView(context)
            vista.text = testo
            vista.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            vista.setPadding((24 * dp).toInt(), (12 * dp).toInt(), (24 * dp).toInt(), (12 * dp).toInt())
            return ScrollViewConTetto(context).apply { addView(vista) }
        }
    }
}
