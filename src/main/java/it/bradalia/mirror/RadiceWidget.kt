/*
 * Forwards at most one finger at a time to the children. Every touch event first goes to the dito
 * callback, then touch actions go to UnDitoAllaVolta, which either drops the event or names one
 * pointer and an action to send. That pointer is copied into a new one-pointer event with id 0,
 * dispatched through the normal LinearLayout path, and for a down the children's answer is
 * reported back through preso.
 */
package it.bradalia.mirror

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * Radice che passa ai figli un dito per volta, rinumerato come dito 0.
 */
open class RadiceWidget @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    LinearLayout(ctx, attrs) {

    /** Riceve ogni evento di tocco prima del filtro. */
    var dito: ((MotionEvent) -> Unit)? = null

    /**
     * Down time shared by synthetic events; 0 until the first forwarded down.
     */
    private var tempoGiu = 0L

    private val unDito = UnDitoAllaVolta()

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {

        dito?.invoke(e)

        val actionMasked = e.actionMasked

        // Actions the filter does not handle pass through unchanged.
        if (!UnDitoAllaVolta.eDelTocco(actionMasked)) return super.dispatchTouchEvent(e)

        val ids = IntArray(e.pointerCount) { e.getPointerId(it) }

        return when (val mossa = unDito.evento(actionMasked, e.getPointerId(e.actionIndex), ids)) {

            // A dropped event still reports handled, so the rest of the gesture keeps arriving.
            UnDitoAllaVolta.Niente -> true

            is UnDitoAllaVolta.Manda -> {

                val indice = e.findPointerIndex(mossa.id)

                // The chosen pointer may be absent from this event, so it is dropped.
                if (indice < 0) return true

                if (mossa.azione == MotionEvent.ACTION_DOWN)

                    tempoGiu = e.eventTime

                val e1 = conUnDito(e, mossa.azione, indice)

                val r = try {

                    super.dispatchTouchEvent(e1)

                } finally {

                    // Recycled in finally so the obtained event is released even if dispatch
                    // throws.
                    e1.recycle()

                }

                if (mossa.azione == MotionEvent.ACTION_DOWN) unDito.preso(mossa.id, r)

                // Returning false on a real initial down stops the rest of the gesture from
                // reaching this view, so only that case passes the children's answer through.
                if (actionMasked == MotionEvent.ACTION_DOWN) r else true

            }

        }

    }

    /** Un evento con il solo dito all'indice dato, con id 0. */
    private fun conUnDito(e: MotionEvent, azione: Int, indice: Int): MotionEvent {

        val proprieta = MotionEvent.PointerProperties().also {

            e.getPointerProperties(indice, it)

            // Id 0 makes the children see a single-finger gesture.
            it.id = 0

        }

        val coords = MotionEvent.PointerCoords()

        e.getPointerCoords(indice, coords)

        val x = e.getX(indice)

        val y = e.getY(indice)

        // Coordinate assolute sullo schermo, riportate poi a quelle locali
        val rawX = e.rawX - e.x + x

        val rawY = e.rawY - e.y + y

        // If e.rawX is 500, e.x is 100 and x is 300, then rawX is 700; after offsetLocation(-400)
        // the local x is 300 while the raw x stays 700.
        coords.x = rawX

        coords.y = rawY

        val evento = MotionEvent.obtain(

            tempoGiu, e.eventTime, azione, 1,

            arrayOf(proprieta),

            arrayOf(coords),

            e.metaState, e.buttonState, e.xPrecision,

            e.yPrecision, e.deviceId, e.edgeFlags,

            e.source, e.flags,

        )

        evento.offsetLocation(x - rawX, y - rawY)

        return evento

    }

}
