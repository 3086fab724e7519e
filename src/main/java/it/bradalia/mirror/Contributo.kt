package it.bradalia.mirror

import android.content.Context
import kotlin.math.ceil

/**
 * Stato del contributo per la moto selezionata: la licenza firmata ricevuta dal server, la prova
 * e la cache dell'ultimo controllo col server.
 */
object Contributo {

    enum class Stato { PROVA, ATTIVA, SCADUTA, SCONOSCIUTA }

    private const val UN_GIORNO_MS = 24L * 60 * 60 * 1000
    private val lucchettoCache = Any()

    /** Chiavi delle preferenze. */
    private const val LICENZA = "licenza"
    private const val STATO_ULTIMO = "contributo_stato"
    private const val GIORNI_ULTIMO = "contributo_giorni"
    private const val CONTROLLO_ULTIMO = "contributo_controllo"
    private const val MOTO_ULTIMA = "contributo_moto"
    private const val PROVA_DA_SEGNALARE = "contributo_prova_da_segnalare_moto"
    private const val PROVA_SEGNALATA = "contributo_prova_segnalata_moto"
    private const val PROVA_INIZIATA = "contributo_prova_iniziata"

    /**
     * Quale accesso ha questa moto?
     *
     * - Una licenza salvata e con la firma buona: *attiva*. La firma viene verificata ogni volta.
     * - Altrimenti l'ultima risposta del server salvata da [aggiorna] per la stessa moto.
     * - Una qualunque altra moto, o nessun controllo ancora: *sconosciuta*.
     *
     * La moto si confronta sempre col codice *ora* letto.
     */
    fun stato(context: Context): Stato {
        // A valid licence wins over any cached reply, or the lack of one. It is checked against
        // the moto code read now.
        if (licenzaBuona(context)) return Stato.ATTIVA
        val preferenze = Preferenze.di(context)
        if (!cacheDiQuestaMoto(context)) return Stato.SCONOSCIUTA
        if (preferenze.getLong(CONTROLLO_ULTIMO, 0L) <= 0L) return Stato.SCONOSCIUTA
        // Vale quello che il server ha detto l'ultima volta, finché la cache è di questa moto.
        return when (preferenze.getString(STATO_ULTIMO, "")) {
            "attiva" -> Stato.ATTIVA
            "scaduta" -> Stato.SCADUTA
            else -> if (giorniRimasti(context) <= 0 &&
                preferenze.getBoolean(PROVA_INIZIATA, true)
            ) Stato.SCADUTA else Stato.PROVA   // "prova" o stato ignoto
        }
    }

    /**
     * I giorni di prova restanti, scalati dal momento dell'ultimo controllo col server e mai più
     * di quelli che il server aveva indicato.
     *
     * -1 se non c'è ancora nessuna risposta valida (ancora nessun controllo, o un controllo fatto
     * quando c'era un'altra moto).
     */
    fun giorniRimasti(context: Context): Int {
        val preferenze = Preferenze.di(context)
        if (!cacheDiQuestaMoto(context)) return -1
        val giorni = preferenze.getInt(GIORNI_ULTIMO, -1)
        val controllo = preferenze.getLong(CONTROLLO_ULTIMO, 0L)
        // A missing or negative count, or no check time, both give -1.
        if (giorni < 0 || controllo <= 0L) return -1
        // Una prova non ancora iniziata non ha scadenza: i giorni restano quelli indicati.
        if (!preferenze.getBoolean(PROVA_INIZIATA, true)) return giorni
        // Il controllo col server è l'ancora; quanto è passato da allora lo misura l'orologio del
        // cellulare.
        val scadenza = controllo + giorni.toLong() * UN_GIORNO_MS
        // With a check at T and 3 days, the deadline is T+3d. At T+1d 2h, 1d 22h remain, which
        // rounds up to 2. A clock set back before T would give more than giorni, which coerceIn
        // caps.
        val restanti = scadenza - System.currentTimeMillis()
        if (restanti <= 0) return 0
        // Arrotonda in su: ancora un'ora di prova vuol dire ancora un giorno.
        val scalati = ceil(restanti.toDouble() / UN_GIORNO_MS).toInt()
        // Non più dei giorni con cui il server ha aperto.
        return scalati.coerceIn(0, giorni)
    }

    /** Si può iniziare finché la prova non è scaduta. */
    fun puoIniziare(context: Context): Boolean = stato(context) != Stato.SCADUTA

    /**
     * Segna la prima sessione riuscita di questa moto, da dichiarare al server al prossimo
     * [aggiorna]. La si segna una volta per moto.
     */
    fun segnalaSessioneRiuscita(context: Context) {
        val moto = CodiceMoto.di(context) ?: return
        val preferenze = Preferenze.di(context)
        // One code per key, so each moto is flagged at most once. A different moto replaces the
        // pending one.
        if (preferenze.getString(PROVA_SEGNALATA, "") == moto) return
        if (preferenze.getString(PROVA_DA_SEGNALARE, "") == moto) return   // già in attesa
        preferenze.edit().putString(PROVA_DA_SEGNALARE, moto).apply()
        EventLog.info(R.string.log_dati_prima_sessione)
    }

    /**
     * Manda al server il codice moto e la versione installata. Salva la versione minima e
     * l'eventuale aggiornamento dell'app e, per la moto selezionata, lo stato del contributo e la
     * licenza ricevuta.
     *
     * Null se il server non è raggiungibile o la risposta non è riuscita.
     */
    internal fun aggiorna(context: Context): Server.Aggiornamento? {
        if (!Server.cSiArriva(context)) return null
        val moto = CodiceMoto.di(context)
        val preferenze = Preferenze.di(context)
        // Read before the network call so that, once the reply arrives, a write by another check
        // in the meantime can be detected under lucchettoCache and this reply dropped.
        val controlloPrecedente = preferenze.getLong(CONTROLLO_ULTIMO, 0L)
        // Il server deve sapere se c'è una prima sessione da segnalare per questa moto.
        val dareRinnovo = moto != null &&
            preferenze.getString(PROVA_DA_SEGNALARE, "") == moto
        // dareRinnovo is true only when the pending flag belongs to the moto sent now.
        val esito = Server.stato(context, moto, versioneInstallata(context), dareRinnovo)
        if (!esito.riuscita) return null

        // La versione minima e l'aggiornamento dell'app valgono anche senza moto selezionata.
        preferenze.edit().apply {
            putInt("agg_minima", esito.minima)
            esito.aggiornamento?.let {
                putString("agg_versione", it.versione)
                putString("agg_url", it.indirizzo)
                putString("agg_novita", it.novita)
            }
            apply()
        }

        // With no moto selected, the per-moto cache and the pending flag stay as they were.
        if (moto == null) return esito.aggiornamento

        // Both writers of the cache hold this lock, so the compare-then-write below cannot
        // interleave with registraContributoRicevuto. A licence saved there moves
        // CONTROLLO_ULTIMO, so an older reply is discarded here.
        synchronized(lucchettoCache) {
            // Se nel frattempo un altro controllo ha già scritto la cache, questa risposta è
            // vecchia e si scarta.
            if (preferenze.getLong(CONTROLLO_ULTIMO, 0L) != controlloPrecedente) {
                EventLog.info(R.string.log_dati_risposta_vecchia_scartata)
                return esito.aggiornamento
            }
            preferenze.edit().apply {
                putString(STATO_ULTIMO, esito.stato)
                // The phone's time at the reply becomes the anchor from which giorniRimasti counts
                // down.
                putLong(CONTROLLO_ULTIMO, System.currentTimeMillis())
                putString(MOTO_ULTIMA, moto)   // la moto a cui il server ha dato la risposta
                putBoolean(PROVA_INIZIATA, esito.provaIniziata)
                // An expired reply forces zero days. A negative count from the server leaves the
                // previously stored count untouched.
                if (esito.stato == "scaduta") {
                    putInt(GIORNI_ULTIMO, 0)
                } else if (esito.giorniRimasti >= 0) {
                    putInt(GIORNI_ULTIMO, esito.giorniRimasti)
                }
                // Una licenza nuova si salva; senza licenza e senza stato attivo si toglie
                // quella vecchia.
                if (esito.licenza.isNotBlank()) {
                    // A blank licence never overwrites a stored one. With state "attiva" the old
                    // licence is also kept.
                    putString(LICENZA, esito.licenza)
                } else if (esito.stato != "attiva") {
                    remove(LICENZA)
                }
                // La prima sessione è stata dichiarata: non va più segnalata.
                if (dareRinnovo) {
                    // Cleared only after a successful reply that carried the flag. A failed or
                    // discarded call keeps it for the next try.
                    remove(PROVA_DA_SEGNALARE)
                    putString(PROVA_SEGNALATA, moto)
                }
                apply()
            }
        }

        when (esito.stato) {
            "attiva" -> EventLog.ok(R.string.log_dati_contributo_riconosciuto)
            "prova" -> {
                if (esito.giorniRimasti == 1) {
                    EventLog.info(R.string.log_dati_prova_un_giorno)
                } else {
                    EventLog.info(R.string.log_dati_prova_giorni, esito.giorniRimasti)
                }
            }
            "scaduta" -> EventLog.info(R.string.log_dati_prova_finita)
        }
        return esito.aggiornamento
    }

    /**
     * Salva la licenza appena ricevuta per questa moto e aggiorna la cache dell'esito come
     * attiva.
     */
    fun registraContributoRicevuto(context: Context, codiceMoto: String, licenza: String) {
        // GIORNI_ULTIMO and PROVA_INIZIATA are left as they were. Moving CONTROLLO_ULTIMO here
        // makes a concurrent aggiorna drop its reply.
        synchronized(lucchettoCache) {
            Preferenze.di(context).edit()
                .putString(LICENZA, licenza)
                .putString(STATO_ULTIMO, "attiva")
                .putLong(CONTROLLO_ULTIMO, System.currentTimeMillis())
                .putString(MOTO_ULTIMA, codiceMoto)
                .apply()
        }
        EventLog.ok(R.string.log_dati_contributo_riconosciuto)
    }

    /** La versione dell'app in un numero (1.2.3 → 10203), perché non si compara per testo. 0 se non è valida. */
    fun contatoreDi(versione: String): Int {
        return try {
            val parti = versione.trim().split('.')
            if (parti.size != 3) return 0
            val maggiore = parti[0].toInt()
            val minore = parti[1].toInt()
            val revisione = parti[2].toInt()
            // Minore e revisione devono stare in due cifre.
            if (maggiore < 0 || minore < 0 || minore >= 100 || revisione < 0 || revisione >= 100) {
                throw NumberFormatException()
            }
            // For example, 1.2.3 gives 10203 and 2.10.0 gives 21000. Two-digit parts keep the
            // order numeric.
            maggiore * 10000 + minore * 100 + revisione
        } catch (t: Throwable) {
            // Non-numeric parts and the range check above both end here as 0.
            0
        }
    }

    /** C'è una prima sessione di questa moto ancora da segnalare al server? */
    fun primaSessioneDaSegnalare(context: Context): Boolean {
        val moto = CodiceMoto.di(context) ?: return false
        return Preferenze.di(context).getString(PROVA_DA_SEGNALARE, "") == moto
    }

    /** Scrive nel log la moto selezionata e lo stato del suo contributo. */
    fun riepilogo(context: Context) {
        // With no moto, stato is always SCONOSCIUTA, because both the licence and the cache need a
        // code.
        val nome = CodiceMoto.di(context) ?: EventLog.Res(R.string.log_dati_moto_non_scelta)
        when (stato(context)) {
            Stato.ATTIVA -> EventLog.data(R.string.log_dati_moto_attiva, nome)
            Stato.PROVA -> {
                // This can be -1 when no day count was stored and the trial has not started.
                val giorni = giorniRimasti(context)
                val iniziata = Preferenze.di(context).getBoolean(PROVA_INIZIATA, true)
                if (giorni == 1) {
                    EventLog.data(
                        if (iniziata) R.string.log_dati_moto_prova_un_giorno
                        else R.string.log_dati_moto_prova_non_iniziata_un_giorno, nome
                    )
                } else {
                    EventLog.data(
                        if (iniziata) R.string.log_dati_moto_prova_giorni
                        else R.string.log_dati_moto_prova_non_iniziata_giorni, nome, giorni
                    )
                }
            }
            Stato.SCADUTA -> EventLog.data(R.string.log_dati_moto_scaduta, nome)
            Stato.SCONOSCIUTA -> EventLog.data(R.string.log_dati_moto_sconosciuta, nome)
        }
    }

    /** La risposta salvata riguarda proprio la moto *adesso* selezionata? */
    private fun cacheDiQuestaMoto(context: Context): Boolean {
        // A blank stored code never matches. With no moto selected, nothing matches either.
        val moto = Preferenze.di(context).getString(MOTO_ULTIMA, "").orEmpty()
        return moto.isNotBlank() && moto == CodiceMoto.di(context)
    }

    /** La licenza in mano (se c'è) e ancora col timbro buono – la firma si verifica ad ogni chiamata. */
    fun licenzaBuona(context: Context): Boolean {
        val moto = CodiceMoto.di(context) ?: return false
        val licenza = Preferenze.di(context).getString(LICENZA, "").orEmpty()
        // No stored licence is not logged. Only a present but rejected one is.
        if (licenza.isBlank()) return false
        val esito = Licenza.verifica(context, licenza, moto)
        // Una licenza rifiutata finisce nel log con il motivo.
        if (esito != Licenza.Esito.BUONA) EventLog.data(R.string.log_dati_licenza_rifiutata, esito)
        return esito == Licenza.Esito.BUONA
    }

    /** Il numero di versione installato (il versionCode), 0 se non si legge. */
    fun versioneInstallata(context: Context): Int = try {
        // Any failure reads as 0.
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (t: Throwable) {
        0
    }
}
