package it.bradalia.mirror

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

/**
 * Un avviso con **la punta a indicare qualcosa**: un fondo rettangolare
 * a spigoli arrotondati e, se c'è da indicare, una punta che sporge dal
 * suo bordo di sopra verso il [bersaglio]. [onDraw] dipinge prima il
 * fondo, poi il testo.
 */
class AvvisoConPunta @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** La vista da indicare: se è visibile e misurata, la punta la
     *  indica; se no, niente punta. */
    var bersaglio: View? = null

    /** Il colore del fondo; zero, nessun fondo. */
    var coloreAvviso: Int = 0
        set(valore) {
            // Redraw only on a real change.
            if (field != valore) { field = valore; invalidate() }
        }

    /** Se mostrare la punta verso il [bersaglio]. */
    var indicaBersaglio: Boolean = false
        set(valore) {
            if (field != valore) { field = valore; invalidate() }
        }

    private val pennello = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val sagoma = Path()
    private val corpo = RectF()
    private val miaPosizione = IntArray(2)
    private val posizioneBersaglio = IntArray(2)

    private val densita = resources.displayMetrics.density

    /** Quanto alta e quanto larga la punta: in scala con la densità e
     *  con la grandezza del carattere. */
    private val scalaTesto = resources.configuration.fontScale
    /**
     * Example: density 2 and fontScale 1.3 give a tip 31.2 px high. The padding adds 31 px,
     * truncated.
     */
    private val altezzaPunta = 12f * densita * scalaTesto
    private val mezzaBase = 11f * densita * scalaTesto
    private val raggio = 8f * densita

    /**
     * Padding is added once, at construction. The body in disegnaFondo starts at altezzaPunta to
     * match.
     */
    init {
        // Lo spazio, sopra, per la punta.
        setPaddingRelative(paddingStart, paddingTop + altezzaPunta.toInt(),
            paddingEnd, paddingBottom)
    }

    override fun onDraw(canvas: Canvas) {
        // The background goes first so the text is drawn over it.
        disegnaFondo(canvas)
        super.onDraw(canvas)
    }

    private fun disegnaFondo(canvas: Canvas) {
        val colore = coloreAvviso.takeIf { it != 0 } ?: return
        pennello.color = colore
        // The path is reused across draws, so there is no allocation in onDraw.
        sagoma.rewind()
        corpo.set(0f, altezzaPunta, width.toFloat(), height.toFloat())
        sagoma.addRoundRect(corpo, raggio, raggio, Path.Direction.CW)
        // La base della punta entra di mezzo pixel nel corpo, perché non
        // ci sia una fessura tra corpo e punta.
        centroBersaglio()?.let { centroX ->
            sagoma.moveTo(centroX - mezzaBase, altezzaPunta + .5f)
            sagoma.lineTo(centroX, 0f)
            sagoma.lineTo(centroX + mezzaBase, altezzaPunta + .5f)
            sagoma.close()
        }
        canvas.drawPath(sagoma, pennello)
    }

    /** Il centro orizzontale della punta, tenuto entro il corpo (la
     *  punta non esce mai dagli spigoli arrotondati). Null a punta
     *  spenta, senza bersaglio, a bersaglio non visibile o non ancora
     *  misurato, o se l'avviso è troppo stretto. */
    private fun centroBersaglio(): Float? {
        if (!indicaBersaglio) return null
        val bersaglio = bersaglio ?: return null
        if (bersaglio.visibility != VISIBLE || bersaglio.width == 0) return null
        getLocationInWindow(miaPosizione)
        bersaglio.getLocationInWindow(posizioneBersaglio)
        // Both positions are window coordinates, so the difference is the target's x inside this
        // view.
        val centro = (posizioneBersaglio[0] - miaPosizione[0]) + bersaglio.width / 2f
        val min = raggio + mezzaBase
        // Example: raggio 16, mezzaBase 22 and width 100 give a range of 38..62. A view 76 wide or
        // narrower gives no tip.
        val max = width - raggio - mezzaBase
        if (max <= min) return null
        return centro.coerceIn(min, max)
    }
}
