package it.bradalia.mirror

import android.os.SystemClock
import java.util.Locale

/**
 * Quanto video va al display: le immagini messe nel socket, contate una per una con [conta].
 */
object ContatoreVideo {

    /** L'ultimo tratto, su cui si misura la velocità del video. */
    private const val TRATTO_MS = 5_000L

    private class Immagine(val istante: Long, val byte: Int)

    // Everything below is guarded by the object's lock.
    private val recenti = ArrayDeque<Immagine>()
    private var immagini = 0L
    private var byteTotali = 0L
    private var primaIl = 0L

    /** Un'immagine di [byte] byte è partita verso il display. */
    @Synchronized
    fun conta(byte: Int) {
        val adesso = SystemClock.elapsedRealtime()
        if (immagini == 0L) primaIl = adesso
        immagini++
        byteTotali += byte
        recenti.addLast(Immagine(adesso, byte))
        togliVecchie(adesso)
    }

    /**
     * I kbit al secondo degli ultimi [TRATTO_MS]; -1 se non è ancora partita nessuna immagine.
     * Nei primi secondi si divide per il tempo passato dalla prima (almeno un secondo).
     */
    @Synchronized
    fun kbitUltimoTratto(): Double {
        if (immagini == 0L) return -1.0
        val adesso = SystemClock.elapsedRealtime()
        togliVecchie(adesso)
        val durataMs = (adesso - primaIl).coerceIn(1000L, TRATTO_MS)
        return recenti.sumOf { it.byte.toLong() } * 8.0 / durataMs
    }

    private fun togliVecchie(adesso: Long) {
        while (recenti.isNotEmpty() && adesso - recenti.first().istante > TRATTO_MS) recenti.removeFirst()
    }

    /** Racconta nel registro il video mandato finora, senza azzerare niente. */
    fun riepilogaSenzaChiudere() {
        val ultimoTratto = kbitUltimoTratto()
        val (n, byte, durataMs) = synchronized(this) {
            Triple(immagini, byteTotali, SystemClock.elapsedRealtime() - primaIl)
        }
        if (n == 0L) {
            EventLog.data(R.string.log_video_nessuna)
            return
        }
        EventLog.data(
            R.string.log_video_riepilogo,
            n,
            byte / 1024,
            durataMs / 1000,
            String.format(Locale.US, "%.1f", byte * 8.0 / durataMs.coerceAtLeast(1)),
            String.format(Locale.US, "%.1f", ultimoTratto),
        )
    }

    /** Il riepilogo di fine sessione; poi si riparte da zero. */
    fun riepiloga() {
        riepilogaSenzaChiudere()
        synchronized(this) {
            recenti.clear()
            immagini = 0L
            byteTotali = 0L
            primaIl = 0L
        }
    }
}
