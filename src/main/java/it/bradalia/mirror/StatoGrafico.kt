package it.bradalia.mirror

import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Come lavora il disegno del [Compositore]: fotogrammi disegnati e saltati, il tempo di ogni
 * disegno, gli errori.
 */
object StatoGrafico {

    private val disegnati = AtomicLong(0)
    private val saltati = AtomicLong(0)
    private val microsTotali = AtomicLong(0)
    private val microsPiuLento = AtomicLong(0)
    private val errori = AtomicLong(0)

    // Only the first error is kept, cut to 120 characters.
    @Volatile private var primoErrore: String? = null

    fun disegnato(micros: Long) {
        disegnati.incrementAndGet()
        microsTotali.addAndGet(micros)
        microsPiuLento.accumulateAndGet(micros) { a, b -> maxOf(a, b) }
    }

    /** Un fotogramma arrivato e non disegnato. */
    fun saltato() {
        saltati.incrementAndGet()
    }

    fun errore(e: Throwable) {
        errori.incrementAndGet()
        if (primoErrore == null) primoErrore = "${e.javaClass.simpleName} ${e.message ?: "-"}".take(120)
    }

    /** Racconta nel registro il disegno fin qui, senza azzerare niente. */
    fun riepilogaSenzaChiudere() {
        val n = disegnati.get()
        EventLog.data(
            R.string.log_grafico_riepilogo,
            n,
            saltati.get(),
            String.format(Locale.US, "%.1f", if (n > 0) microsTotali.get() / n / 1000.0 else 0.0),
            microsPiuLento.get() / 1000,
            errori.get(),
            primoErrore ?: "-",
        )
    }

    /** Il riepilogo di fine cattura, se c'è stato qualcosa; poi si riparte da zero. */
    fun riepiloga() {
        if (disegnati.get() > 0 || saltati.get() > 0 || errori.get() > 0) riepilogaSenzaChiudere()
        disegnati.set(0)
        saltati.set(0)
        microsTotali.set(0)
        microsPiuLento.set(0)
        errori.set(0)
        primoErrore = null
    }
}
