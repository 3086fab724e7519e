package it.bradalia.mirror

import android.os.Handler
import android.os.Looper

/**
 * Lampeggio fra [coloreA] e [coloreB]: ogni [durata] ms passa a [tinta] l'altro colore. Gira sul
 * thread principale; [avvia] e [ferma] si possono ripetere.
 */
class Lampeggio(
    private val coloreA: Int,
    private val coloreB: Int,
    private val durata: Long = DURATA_MS,
    private val tinta: (Int) -> Unit,
) {
    private val orologio = Handler(Looper.getMainLooper())
    private var acceso = false
    private var suA = true

    private val scatto = object : Runnable {
        override fun run() {
            suA = !suA
            tinta(if (suA) coloreA else coloreB)
            orologio.postDelayed(this, durata)
        }
    }

    /** Parte dal primo colore; se lampeggia già non cambia nulla. */
    fun avvia() {
        if (acceso) return
        acceso = true
        suA = true
        tinta(coloreA)
        orologio.postDelayed(scatto, durata)
    }

    /** Si ferma e lascia il primo colore. */
    fun ferma() {
        orologio.removeCallbacks(scatto)
        if (!acceso) return
        acceso = false
        tinta(coloreA)
    }

    companion object {
        const val DURATA_MS = 500L
    }
}
