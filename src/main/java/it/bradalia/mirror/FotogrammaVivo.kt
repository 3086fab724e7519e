package it.bradalia.mirror

import java.util.concurrent.atomic.AtomicInteger

/**
 * Se il display riceve ancora lo schermo del telefono. Lo nutre il [Compositore]: ogni fotogramma
 * arrivato e l'esito di ogni sonda del nero.
 */
object FotogrammaVivo {

    /** elapsedRealtime dell'ultimo fotogramma arrivato; 0 = nessuno. */
    @Volatile private var ultimoArrivo = 0L

    /** Da quando le sonde vedono solo nero; 0 = l'ultima sonda ha visto un'immagine. */
    @Volatile private var neroDa = 0L

    private val sonde = AtomicInteger(0)
    private val nere = AtomicInteger(0)

    fun arrivato(adesso: Long) {
        ultimoArrivo = adesso
    }

    /** Registra l'esito di una sonda; dice se il verdetto è cambiato rispetto alla sonda prima. */
    fun sonda(nero: Boolean, adesso: Long): Boolean {
        sonde.incrementAndGet()
        if (nero) nere.incrementAndGet()
        val eraNero = neroDa != 0L
        if (nero != eraNero) neroDa = if (nero) adesso else 0L
        return nero != eraNero
    }

    /**
     * Il display non riceve più lo schermo: l'ultima sonda ha visto solo nero, oppure Android dice
     * che il contenuto ripreso non si vede (una sola app condivisa, e l'utente ne è uscito).
     */
    fun nonMostraPiuLoSchermo(): Boolean = neroDa != 0L || !ZonaRipresa.visibile

    /** Racconta nel registro come stanno i fotogrammi, senza azzerare niente. */
    fun riepilogaSenzaChiudere(adesso: Long) {
        val ultimo = ultimoArrivo
        if (ultimo == 0L) {
            EventLog.data(R.string.log_vivo_nessuno)
            return
        }
        EventLog.data(R.string.log_vivo_riepilogo, (adesso - ultimo) / 1000, sonde.get(), nere.get())
        val nero = neroDa
        if (nero != 0L) EventLog.data(R.string.log_vivo_nero, (adesso - nero) / 1000)
    }

    /** Il riepilogo di fine cattura; poi si riparte da zero. */
    fun riepiloga(adesso: Long) {
        if (ultimoArrivo != 0L || sonde.get() > 0) riepilogaSenzaChiudere(adesso)
        ultimoArrivo = 0L
        neroDa = 0L
        sonde.set(0)
        nere.set(0)
    }
}
