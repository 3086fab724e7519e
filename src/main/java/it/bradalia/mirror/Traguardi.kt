package it.bradalia.mirror

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Traguardi del percorso d'uso, salvati nelle preferenze come istante del primo raggiungimento,
// più i contatori dei contrattempi e lo stato del tentativo in corso.
object Traguardi {

    private const val MOTO_SCELTA = "trg_moto_scelta"      // passo 1 — moto scelta
    private const val DISPLAY_RISPOSTO = "trg_display_risposto" // passo 3 — il display ha risposto
    private const val MOSTRATO = "trg_mostrato"     // passo 4 — il display ha mostrato
    private const val DA_QUANDO = "trg_da_quando"   // primo avvio da cui si tiene il conto
    private const val UCCISIONI = "trg_uccisioni"
    private const val AVVII_FALLITI = "trg_avvii_falliti"
    private const val TENTATIVO_QUANDO = "trg_tentativo_quando"
    private const val TENTATIVO_PASSO = "trg_tentativo_passo"
    private const val RETE_MOTO = "trg_rete_moto"   // passo 2 — rete della moto raggiunta

    // Traguardo già raggiunto prima che si cominciasse a tenere il conto.
    private const val DA_PRIMA = -1L

    /**
     * Keeps the read-then-write of the attempt step in segna apart from nuovoTentativo and
     * dimenticaTentativo.
     */
    private val lucchetto = Any()

    private fun quandoEra(quando: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(Date(quando))

    fun motoScelta(c: Context) = segna(c, MOTO_SCELTA)

    fun reteMotoRaggiunta(c: Context) = segna(c, RETE_MOTO)

    /**
     * Needs a positive time, so DA_PRIMA and a missing key both read as not reached.
     */
    fun reteMotoGiaRaggiunta(c: Context): Boolean = Preferenze.di(c).getLong(RETE_MOTO, 0L) > 0L

    fun displayRisposto(c: Context) = segna(c, DISPLAY_RISPOSTO)

    fun displayHaMostrato(c: Context) = segna(c, MOSTRATO)

    // Il passo più alto raggiunto, da 0 a 4.
    fun livello(c: Context): Int {
        val p = Preferenze.di(c)
        return when {
            // Any non-zero value counts, DA_PRIMA included. Checks run from the highest step down,
            // so the first hit wins.
            livelloPreso(p, MOSTRATO) -> 4
            livelloPreso(p, DISPLAY_RISPOSTO) -> 3
            livelloPreso(p, RETE_MOTO) -> 2
            livelloPreso(p, MOTO_SCELTA) -> 1
            else -> 0
        }
    }

    private fun livelloPreso(p: SharedPreferences, chiave: String) = p.getLong(chiave, 0L) != 0L

    // Al primo avvio registra DA_QUANDO; se una moto è già scelta, MOTO_SCELTA vale DA_PRIMA.
    private fun primaAccensione(c: Context) {
        val p = Preferenze.di(c)
        // DA_QUANDO is written once, so later calls stop here and MOTO_SCELTA is marked DA_PRIMA
        // only on the first run.
        if (p.contains(DA_QUANDO)) return
        p.edit().apply {
            putLong(DA_QUANDO, System.currentTimeMillis())
            if (CodiceMoto.esiste(c)) putLong(MOTO_SCELTA, DA_PRIMA)
        }.apply()
    }

    fun uccisione(c: Context) = incrementa(c, UCCISIONI)

    fun avvioFallito(c: Context) = incrementa(c, AVVII_FALLITI)

    // Apre un tentativo: passo di partenza 1 se una moto è già scelta, altrimenti 0.
    fun nuovoTentativo(c: Context) {
        // Starts at 1 when a motorbike is already chosen, because MOTO_SCELTA has no entry in
        // PASSO_DEL_TRAGUARDO and never advances the step itself.
        runCatching {
            synchronized(lucchetto) {
                Preferenze.di(c).edit()
                    .putLong(TENTATIVO_QUANDO, System.currentTimeMillis())
                    .putInt(TENTATIVO_PASSO, if (CodiceMoto.esiste(c)) 1 else 0)
                    .apply()
            }
        }
    }

    fun dimenticaTentativo(c: Context) {
        runCatching {
            synchronized(lucchetto) {
                Preferenze.di(c).edit()
                    .remove(TENTATIVO_QUANDO)
                    .remove(TENTATIVO_PASSO)
                    .apply()
            }
        }
    }

    fun tentativoQuando(c: Context): Long = Preferenze.di(c).getLong(TENTATIVO_QUANDO, 0L)
    fun tentativoPasso(c: Context): Int = Preferenze.di(c).getInt(TENTATIVO_PASSO, 0)

    // Scrive nel registro eventi il percorso e gli eventuali contrattempi.
    fun scrivi(c: Context) {
        // Must run before the reads below so that DA_QUANDO, and DA_PRIMA where it applies, appear
        // in the very first log.
        primaAccensione(c)
        val p = Preferenze.di(c)
        EventLog.data(R.string.log_trg_percorso,
            passo(c, p.getLong(MOTO_SCELTA, 0L)),
            passo(c, p.getLong(RETE_MOTO, 0L)),
            passo(c, p.getLong(DISPLAY_RISPOSTO, 0L)),
            passo(c, p.getLong(MOSTRATO, 0L)),
            passo(c, p.getLong(DA_QUANDO, 0L)),
        )
        val uccisioni = p.getInt(UCCISIONI, 0)
        val falliti = p.getInt(AVVII_FALLITI, 0)
        // The setbacks line is logged only when some count is above zero.
        if (uccisioni > 0 || falliti > 0) {
            EventLog.data(R.string.log_trg_contrattempi, uccisioni, falliti)
        }
        Produttori.scriviIlVerbaleDellaMorte(c)
    }

    // Valore da mettere nel registro per un traguardo: "da prima", "mai" o la data.
    private fun passo(c: Context, t: Long): Any = when {
        // Checked before t <= 0, otherwise DA_PRIMA would be logged as never.
        t == DA_PRIMA -> EventLog.Res(R.string.log_trg_da_prima)
        t <= 0L -> EventLog.Res(R.string.log_trg_mai)
        else -> runCatching { quandoEra(t) }.getOrDefault("?")
    }

    // Registra il traguardo e, se c'è un tentativo aperto, ne fa avanzare il passo.
    private fun segna(c: Context, chiave: String) {
        runCatching {
            synchronized(lucchetto) {
                val p = Preferenze.di(c)
                // Only the first time is stored: a later reach keeps it, and keeps DA_PRIMA.
                val ed = p.edit()
                if (!p.contains(chiave)) ed.putLong(chiave, System.currentTimeMillis())
                val passo = PASSO_DEL_TRAGUARDO[chiave]
                // The step only moves forward, and only while an attempt is open. Example: at step
                // 3, reaching RETE_MOTO again leaves it at 3.
                if (passo != null && p.getLong(TENTATIVO_QUANDO, 0L) > 0L &&
                    passo > p.getInt(TENTATIVO_PASSO, 0)) {
                    ed.putInt(TENTATIVO_PASSO, passo)
                }
                ed.apply()
            }
        }
    }

    private fun incrementa(c: Context, chiave: String) {
        // Failures are swallowed, so a lost count never stops the caller.
        runCatching {
            val p = Preferenze.di(c)
            p.edit().putInt(chiave, p.getInt(chiave, 0) + 1).apply()
        }
    }

    // Passo del tentativo a cui corrisponde ciascun traguardo.
    private val PASSO_DEL_TRAGUARDO = mapOf(
        RETE_MOTO to 2,
        DISPLAY_RISPOSTO to 3,
        MOSTRATO to 4,
    )
}
