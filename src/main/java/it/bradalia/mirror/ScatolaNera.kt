package it.bradalia.mirror

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Scatola nera del client. Quattro anelli in memoria raccolgono gli eventi: video, comandi arrivati,
 * comandi mandati e rari. Quando un canale cade, o cade la rete, si apre un blocco; le sue righe,
 * copiate dagli anelli, vanno nel registro eventi, con un tetto di byte per blocco. Il blocco si
 * scrive alla sua scadenza, oppure prima con [scaricaFinora] o [chiudi].
 *
 * Tutta la scrittura sta su un filo suo; gli errori della scatola non escono mai verso il chiamante.
 */
internal object ScatolaNera {
    private const val MARGINE_SCADENZA_MS = 1000L

    /** Che cosa ha aperto il blocco: la caduta di un canale o quella della rete. */
    private const val TIPO_CADUTA = 1
    private const val TIPO_RETE = 2

    private val OROLOGIO = AnelloEventi.Orologio { adesso() }

    /** Quattro anelli, nell'ordine video, comandi arrivati, comandi mandati, rari. */
    @Volatile
    private var anelli: Array<AnelloEventi>? = null

    /** Contesto in italiano, per i testi dei motivi. */
    @Volatile
    private var italiano: Context? = null

    private val lucchetto = Any()
    private var finestre = ScatolaNeraRighe.Finestre()

    private var filo: HandlerThread? = null
    @Volatile
    private var postino: Handler? = null

    /** Istante di partenza, per far partire il contatore dei minuti da zero. */
    private var inizioUs = 0L

    /**
     * Alla scadenza scrive e chiude il blocco in attesa, o riprogramma se non è ancora finito; se la
     * scrittura fallisce il blocco si chiude lo stesso.
     */
    private val scadenza = Runnable {
        runCatching {
            synchronized(lucchetto) {
                finestre.inAttesa?.let { b ->
                    if (adesso() < b.fineUs) programma(b)
                    else runCatching { scriviBlocco(b) }.onFailure { finestre.chiuso(b) }
                }
            }
        }
    }

    fun adesso(): Long = SystemClock.elapsedRealtimeNanos() / 1000

    fun prepara(contesto: Context) {
        runCatching {
            synchronized(lucchetto) {
                // Stops any earlier thread, so a repeated prepara leaves only one box thread
                // running.
                chiudiFilo()
                italiano = Lingua.italiano(contesto.applicationContext)
                anelli = arrayOf(
                    AnelloEventi(9000, 0),
                    AnelloEventi(3000, 48),
                    AnelloEventi(1500, 32),
                    AnelloEventi(1000, 48),
                )
                inizioUs = adesso()
                // Replacing the windows drops any pending block without writing it.
                finestre = ScatolaNeraRighe.Finestre(inizioSessioneUs = inizioUs)
                filo = HandlerThread("kove-scatola", Process.THREAD_PRIORITY_BACKGROUND).also {
                    it.start()
                    postino = Handler(it.looper)
                }
            }
        }
    }

    fun chiudi() {
        runCatching {
            synchronized(lucchetto) {
                if (anelli == null) return
                try {
                    // Il blocco in attesa si scrive anche se la sua finestra non è finita.
                    runCatching { finestre.inAttesa?.let { scriviBlocco(it, sessioneFinita = true) } }
                    if (finestre.saltati > 0) EventLog.data(R.string.log_scatola_saltati, finestre.saltati, ScatolaNeraRighe.BLOCCHI_PER_SESSIONE)
                } finally {
                    // Even if the final log writes throw, the box is switched off and its thread
                    // stopped.
                    anelli = null
                    chiudiFilo()
                }
            }
        }
    }

    /**
     * Scrive quel che c'è finora del blocco in attesa, senza chiuderlo: il blocco resta in attesa.
     */
    fun scaricaFinora() {
        runCatching {
            synchronized(lucchetto) {
                if (anelli == null) return
                if (finestre.saltati > 0) EventLog.data(R.string.log_scatola_saltati_finora, finestre.saltati, ScatolaNeraRighe.BLOCCHI_PER_SESSIONE)
                val b = finestre.inAttesa ?: return
                scriviBlocco(b, soloFinora = true)
            }
        }
    }

    private fun chiudiFilo() {
        // Drops pending expiries and triggers before quitting, so none run after shutdown.
        postino?.removeCallbacksAndMessages(null)
        postino = null
        filo?.quitSafely()
        filo = null
    }

    /**
     * Registra subito la caduta del canale e il suo motivo fra i rari. Ritorna l'istante registrato,
     * oppure adesso() a scatola spenta o in caso di errore.
     */
    fun canaleCaduto(canale: Int, motivo: Any): Long {
        try {
            val anelli = anelli ?: return adesso()
            // A resource reason with no Italian context yields empty text.
            val testo = if (motivo is EventLog.Res) italiano?.getString(motivo.id) ?: "" else motivo.toString()
            val byte = testo.toByteArray()
            return anelli[ScatolaNeraRighe.RA].scriviAdessoInsieme(OROLOGIO, ScatolaNeraRighe.RA_CADUTA, codiceCanale(canale), byte.size, 0, byte, 0, byte.size)
        } catch (e: Throwable) {
            return adesso()
        }
    }

    fun innescoCaduta(canale: Int, us: Long) = innesco(TIPO_CADUTA, canale, us)

    fun innescoRete() {
        // The network event takes the instant of its write in the rare ring. It falls back to
        // adesso() when the box is off or the write fails.
        val us = runCatching { anelli?.get(ScatolaNeraRighe.RA)?.scriviAdessoInsieme(OROLOGIO, ScatolaNeraRighe.RA_RETE_MOTO_PERSA) }.getOrNull() ?: adesso()
        innesco(TIPO_RETE, 0, us)
    }

    private fun innesco(tipo: Int, canale: Int, us: Long) {
        try {
            // Ora di parete corrispondente all'istante dell'evento.
            val oraMs = System.currentTimeMillis() - (adesso() - us) / 1000
            // With no thread running, the trigger is dropped. Otherwise it is handled on the box
            // thread under the lock.
            postino?.post { runCatching { gestisci(us, oraMs, tipo, canale) } }
        } catch (e: Throwable) {
        }
    }

    // -- sul filo della scatola --

    private fun gestisci(us: Long, oraMs: Long, tipo: Int, canale: Int) {
        synchronized(lucchetto) {
            if (anelli == null) return
            val innesco = finestre.innesco(us)
            // The block closed by this trigger is written before the new or extended one is
            // filled.
            runCatching { innesco.daChiudere?.let { scriviBlocco(it) } }
            val b = innesco.blocco ?: return
            // Only the trigger that opens the block sets its header fields. Later triggers just
            // extend it.
            if (innesco.nuovo) {
                b.tipoPrimo = tipo
                b.canalePrimo = canale
                b.oraPrimoMs = oraMs
                // Whole minutes since prepara. For example, 90,000,000 µs gives minute 1.
                b.minutoPrimo = (us - inizioUs) / 60_000_000L
            }
            copia(b)
            programma(b)
        }
    }

    private fun programma(b: ScatolaNeraRighe.Blocco) {
        val postino = postino ?: return
        // Only one expiry is ever pending. A later trigger that moves the block's end replaces the
        // earlier one.
        postino.removeCallbacks(scadenza)
        // The delay is the remaining window in ms, never negative, plus a 1000 ms margin. For
        // example, a block ending 3,000,000 µs from now fires after 4000 ms. If it still fires
        // early, the expiry runnable reschedules itself.
        postino.postDelayed(scadenza, ((b.fineUs - adesso()) / 1000L).coerceAtLeast(0) + MARGINE_SCADENZA_MS)
    }

    /**
     * Scrive le righe del blocco non ancora scritte, fino ad adesso e mai oltre la fine del blocco.
     * Con `soloFinora` il blocco resta in attesa; altrimenti si chiude. Con `sessioneFinita` si
     * segnala quando il blocco è interrotto prima della sua fine.
     */
    private fun scriviBlocco(b: ScatolaNeraRighe.Blocco, soloFinora: Boolean = false, sessioneFinita: Boolean = false) {
        // Copy from the rings first, so the rows include events up to now.
        copia(b)

        // A continuation starts one microsecond after the last written instant, so no instant is
        // reported twice.
        val da = b.scrittoFinoUs + 1
        val a = minOf(adesso(), b.fineUs)
        val t0 = b.t0
        // Nothing has been written yet when the written mark is still before the block start. In
        // that case the header and coverage lines go out, otherwise only a continuation line.
        val prima = b.scrittoFinoUs < b.inizioUs
        if (prima) scriviTesta(b) else EventLog.data(R.string.log_scatola_seguito, b.numero, secondi(da - t0), secondi(a - t0))
        if (prima) {
            for (c in 0 until ScatolaNeraRighe.SORGENTI) if (b.coperturaUs[c] != 0L) {
                EventLog.data(R.string.log_scatola_copertura, b.numero, ScatolaNeraRighe.SIGLE[c], secondi(b.coperturaUs[c] - t0))
            }
        }

        val righe = ScatolaNeraRighe.righe(b, b.giaScritti)

        // Byte ancora ammessi sotto il tetto del blocco.
        val residuo = (ScatolaNeraRighe.BYTE_PER_BLOCCO - b.byteScritti).coerceAtLeast(0)
        val byteInizioRiga = ScatolaNeraRighe.byteInizioRiga(b.numero)
        val (fuso, segati) = ScatolaNeraRighe.taglia(righe, b.inneschi, residuo, byteInizioRiga)
        EventLog.blocco(R.string.log_scatola_riga, fuso.map { arrayOf(b.numero, it.testo) })
        b.byteScritti += ScatolaNeraRighe.peso(fuso, byteInizioRiga)
        b.righeScritte += fuso.size
        // Marking rows and time as written lets a later call to scaricaFinora or the expiry
        // continue from here.
        b.segnaScritti()
        b.scrittoFinoUs = a

        if (segati > 0) EventLog.data(R.string.log_scatola_tagliate, b.numero, segati, 146)
        if (soloFinora) {
            EventLog.data(R.string.log_scatola_finora, b.numero, secondi(a - t0))
        } else {
            if (sessioneFinita && a < b.fineUs) EventLog.data(R.string.log_scatola_sessione_finita, b.numero, secondi(a - t0))
            // Bytes are rounded to the nearest KiB. For example, 1536 gives 2 and 511 gives 0.
            EventLog.data(R.string.log_scatola_fine, b.numero, b.righeScritte, (b.byteScritti + 512) / 1024, secondi(t0 - b.inizioUs), secondi(a - t0))
            finestre.chiuso(b)
            postino?.removeCallbacks(scadenza)
        }
    }

    private fun copia(b: ScatolaNeraRighe.Blocco) {
        val a = anelli ?: return
        b.copiaDagliAnelli(a)
    }

    private fun scriviTesta(b: ScatolaNeraRighe.Blocco) {
        val ora = SimpleDateFormat("HH:mm:ss.SSS", Locale.ITALY).format(Date(b.oraPrimoMs))
        val copertura = secondi(b.t0 - b.inizioUs)
        val strappo = secondi(b.fineUs - b.t0)
        // A channel code of 0 is reported with the network header.
        if (b.tipoPrimo == TIPO_RETE || b.canalePrimo == 0) {
            EventLog.data(R.string.log_scatola_inizio_rete, b.numero, ora, b.minutoPrimo, copertura, strappo)
        } else {
            EventLog.data(R.string.log_scatola_inizio_caduta, b.numero, EventLog.Res(b.canalePrimo), ora, b.minutoPrimo, copertura, strappo)
        }
    }

    /** Secondi interi, arrotondati verso il basso anche per valori negativi. */
    private fun secondi(us: Long): Long = Math.floorDiv(us, 1_000_000L)

    fun videoScritto(dati: ByteArray, inizioUs: Long) {
        try {
            val a = anelli ?: return
            a[ScatolaNeraRighe.VS].scrivi(inizioUs, ScatolaNeraRighe.VS_BLOCCO, dati.size, ScatolaNeraRighe.tipoNal(dati), durata(inizioUs, adesso()))
        } catch (e: Throwable) {
        }
    }
    fun videoNonScritto(dati: ByteArray, inizioUs: Long) {
        try {
            val a = anelli ?: return
            a[ScatolaNeraRighe.VS].scrivi(inizioUs, ScatolaNeraRighe.VS_FALLITO, dati.size, ScatolaNeraRighe.tipoNal(dati), durata(inizioUs, adesso()))
        } catch (e: Throwable) {
        }
    }
    fun keepalive(inizioUs: Long) {
        try {
            val a = anelli ?: return
            a[ScatolaNeraRighe.VS].scrivi(inizioUs, ScatolaNeraRighe.VS_KEEPALIVE, 0, 0, durata(inizioUs, adesso()))
        } catch (e: Throwable) {
        }
    }
    fun keepaliveNonScritto(inizioUs: Long) {
        try {
            val a = anelli ?: return
            a[ScatolaNeraRighe.VS].scrivi(inizioUs, ScatolaNeraRighe.VS_KEEPALIVE_FALLITO, 0, 0, durata(inizioUs, adesso()))
        } catch (e: Throwable) {
        }
    }

    fun comandoArrivato(json: Boolean, prefisso: Int, tipo: Int, lunghezza: Int, dati: ByteArray, quanti: Int) {
        try {
            val a = anelli ?: return
            // JSON commands carry no prefix or type, so zeros are stored.
            if (json) a[ScatolaNeraRighe.CI].scrivi(adesso(), ScatolaNeraRighe.CI_JSON, 0, 0, lunghezza, dati, 0, quanti)
            else a[ScatolaNeraRighe.CI].scrivi(adesso(), ScatolaNeraRighe.CI_BINARIO, prefisso, tipo, lunghezza, dati, 0, quanti)
        } catch (e: Throwable) {
        }
    }
    fun comandoMandato(dati: ByteArray, inizioUs: Long, riuscito: Boolean) {
        try {
            val a = anelli ?: return
            a[ScatolaNeraRighe.CO].scrivi(inizioUs, if (riuscito) ScatolaNeraRighe.CO_SCRITTO else ScatolaNeraRighe.CO_FALLITO, dati.size, 0, durata(inizioUs, adesso()), dati, 0, dati.size)
        } catch (e: Throwable) {
        }
    }

    /** Evento raro, scritto nel quarto anello. */
    fun raro(tipo: Int, a: Int = 0, b: Int = 0, c: Int = 0) {
        try {
            val anelli = anelli ?: return
            anelli[ScatolaNeraRighe.RA].scriviAdessoInsieme(OROLOGIO, tipo, a, b, c)
        } catch (e: Throwable) {
        }
    }

    /** Codice del canale per il registro: 1 video, 2 comandi, 3 battito, 0 altro. */
    fun codiceCanale(canale: Int): Int = when (canale) {
        R.string.log_tft_canale_video -> ScatolaNeraRighe.CANALE_VIDEO
        R.string.log_tft_canale_comandi -> ScatolaNeraRighe.CANALE_COMANDI
        R.string.log_tft_canale_battito -> ScatolaNeraRighe.CANALE_BATTITO
        else -> 0
    }

    /**
     * Negative spans become 0, and spans beyond Int range are capped at Int.MAX_VALUE.
     */
    private fun durata(da: Long, a: Long) = (a - da).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
}
