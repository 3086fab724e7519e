package it.bradalia.mirror

import android.content.Context
import java.util.Locale

/**
 * Lo schermo scuro del mirroring, per quel che serve fuori dal servizio: il testo delle durate
 * nel registro e il buio rimasto da una chiusura improvvisa.
 */
object TocchiScuri {

    /** Una durata per il registro: "850 ms", "4,2 s", "1 min 05 s", "2 h 07 min". */
    fun tempo(ms: Long): String {
        val s = ms / 1000
        return when {
            ms < 1000 -> "$ms ms"
            s < 60 -> String.format(Locale.ITALY, "%.1f s", ms / 1000.0)
            s < 3600 -> String.format(Locale.ITALY, "%d min %02d s", s / 60, s % 60)
            else -> String.format(Locale.ITALY, "%d h %02d min", s / 3600, s % 3600 / 60)
        }
    }

    /**
     * All'avvio: se l'app si era chiusa con lo schermo scuro lo annota e toglie il segno del buio,
     * così il prossimo riquadro parte con la luminosità normale.
     */
    fun mortoAlBuio(context: Context) {
        val p = Preferenze.di(context)
        if (!p.getBoolean(Preferenze.BUIO_IN_CORSO, false)) return
        EventLog.warn(R.string.log_buio_morto)
        p.edit().remove(Preferenze.BUIO_IN_CORSO).apply()
    }
}
