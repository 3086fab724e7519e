/*
 * Tests RiquadroCursori's drag handling with a clickable child inside a 300×300 frame. A listener
 * records the drag callbacks, and a helper replays vertical gestures at x = 100. Small moves must
 * end without a drag and still deliver the click. Larger ones report offsets measured from the
 * press and end with fine(true), without clicking.
 */
package it.bradalia.mirror

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Il trascinamento del riquadro verde: sposta oltre la soglia, e un tocco fermo resta un clic. */
@RunWith(RobolectricTestRunner::class)
class RiquadroCursoriTest {

    @Test
    fun ilRiquadroSiTrascinaEUnToccoFermoRestaUnClic() {
        val schermata = Robolectric.buildActivity(Activity::class.java).setup().get()
        val riquadro = RiquadroCursori(schermata)
        var clic = 0
        riquadro.addView(View(schermata).apply { setOnClickListener { clic++ } })
        schermata.setContentView(riquadro, ViewGroup.LayoutParams(300, 300))
        // Idling the main looper lets layout run before touches are sent.
        shadowOf(Looper.getMainLooper()).idle()
        val mosse = mutableListOf<String>()
        riquadro.trascinamento = object : RiquadroCursori.Trascinamento {
            override fun inizio() { mosse += "inizio" }
            override fun spostaDi(dy: Int) { mosse += "$dy" }
            override fun fine(spostato: Boolean) { mosse += "fine $spostato" }
        }
        /** Un gesto: giù al primo y, su all'ultimo, mosse in mezzo. */
        fun gesto(vararg y: Float): List<String> {
            mosse.clear()
            y.forEachIndexed { i, v ->
                val azione = when (i) {
                    0 -> MotionEvent.ACTION_DOWN
                    y.lastIndex -> MotionEvent.ACTION_UP
                    else -> MotionEvent.ACTION_MOVE
                }
                riquadro.dispatchTouchEvent(MotionEvent.obtain(0, i.toLong(), azione, 100f, v, 0))
            }
            shadowOf(Looper.getMainLooper()).idle()
            return mosse.toList()
        }

        // Moves of 2 and 1 px stay under the threshold: no spostaDi, fine(false), and the child
        // gets one click.
        assertEquals(listOf("inizio", "fine false"), gesto(100f, 102f, 101f))
        assertEquals(1, clic)
        // Offsets count from the press, not from the previous event: 70−100 = −30, 60−100 = −40.
        // The UP at 60 reports −40 again.
        assertEquals(listOf("inizio", "-30", "-40", "-40", "fine true"), gesto(100f, 70f, 60f, 60f))
        // Breve e veloce, dal giù direttamente al su: sposta lo stesso.
        assertEquals(listOf("inizio", "-40", "fine true"), gesto(100f, 60f))
        // Dragging gestures deliver no click.
        assertEquals(1, clic)
    }
}
