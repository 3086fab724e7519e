package it.bradalia.mirror

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Il riquadro dei cursori (e la maniglia dell'icona): un trascinamento in verticale sposta la
 * finestra. Un tocco che non supera la soglia resta ai figli, e i loro clic funzionano.
 */
class RiquadroCursori @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs) {

    /** Chi sposta la finestra: dy è in pixel dal punto in cui il dito è sceso. */
    interface Trascinamento {
        fun inizio()
        fun spostaDi(dy: Int)
        fun fine(spostato: Boolean)
    }

    var trascinamento: Trascinamento? = null

    private val soglia = ViewConfiguration.get(ctx).scaledTouchSlop

    /** Il trascinamento del gesto in corso; null se non c'è o se un figlio ha preso il gesto. */
    private var attuale: Trascinamento? = null
    private var yGiu = 0f
    private var partito = false

    // Si guarda sullo schermo (rawY): la finestra si sposta sotto il dito.
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            yGiu = e.rawY
            partito = false
            attuale = trascinamento
            attuale?.inizio()
            return false
        }
        // Once the slop is passed the gesture is taken from the children, even on the lift of a
        // short quick drag, so no click fires after a move.
        segui(e)
        return partito
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The down went to no child: the gesture is kept here, or it is this view's own click.
        if (attuale == null) return super.onTouchEvent(e)
        val prima = partito
        if (e.actionMasked != MotionEvent.ACTION_DOWN) segui(e)
        if (!partito) super.onTouchEvent(e)
        else if (!prima) annullaIlClic(e)
        return true
    }

    /** Un figlio (un cursore) che prende il gesto lo toglie al trascinamento. */
    override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
        if (disallow) attuale?.let { attuale = null; it.fine(partito) }
        super.requestDisallowInterceptTouchEvent(disallow)
    }

    /** Oltre la soglia sposta; a dito alzato (o gesto annullato) chiude dicendo se s'è mosso. */
    private fun segui(e: MotionEvent) {
        val t = attuale ?: return
        val azione = e.actionMasked
        if (azione == MotionEvent.ACTION_MOVE || azione == MotionEvent.ACTION_UP) {
            val dy = e.rawY - yGiu
            if (!partito && abs(dy) > soglia) partito = true
            if (partito) t.spostaDi(dy.roundToInt())
        }
        if (azione == MotionEvent.ACTION_UP || azione == MotionEvent.ACTION_CANCEL) {
            attuale = null
            t.fine(partito)
        }
    }

    /** Il trascinamento è partito: il clic di questa vista, se c'è, non deve più scattare. */
    private fun annullaIlClic(e: MotionEvent) {
        val annulla = MotionEvent.obtain(e)
        annulla.action = MotionEvent.ACTION_CANCEL
        super.onTouchEvent(annulla)
        annulla.recycle()
    }
}
