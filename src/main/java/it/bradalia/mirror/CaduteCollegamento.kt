package it.bradalia.mirror

import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registra le cadute dei canali durante un mirroring, insieme all'ambiente del telefono in quel
 * momento, e ne scrive il riepilogo sul registro.
 *
 * Registrare una caduta è solo una scrittura in memoria; il riepilogo si scrive con [riepiloga]
 * o [riepilogaSenzaChiudere].
 */
object CaduteCollegamento {

    /**
     * L'ambiente letto al momento di una caduta: rete della moto, segnale, calore, batteria,
     * app in primo piano, schermo, WiFi, cassetto di standby e apparecchi Bluetooth.
     */
    private class Ambiente(
        val reteMoto: Boolean,
        val segnale: Int,
        val calore: Int,
        val batteriaDecimi: Int,
        val inCarica: Int,
        val appDavanti: Boolean,
        val schermo: Int,
        val frequenzaMhz: Int = Int.MIN_VALUE,
        val linkMbps: Int = Int.MIN_VALUE,
        val cassetto: Int = -1,
        val apparecchiBt: String = "",
        val btMisurato: Boolean = false,
    )

    /** Le cadute elencate una per una nel riepilogo; oltre si contano soltanto. */
    private const val MASSIMO_ELENCATE = 20

    /**
     * Una caduta: quando, il canale, da quant'era aperto il canale e, quando il video torna,
     * quanto ci ha messo.
     */
    private class Caduta(
        /** Il numero d'ordine nella corsa, dalla prima. */
        val numero: Int,
        /** Da quanto era partita la corsa, quando è successa. */
        val quandoMs: Long,
        /** Lo stesso istante in tempo di sistema: serve a misurare la ripresa. */
        val istante: Long,
        val canale: Int,
        val motivo: Any,
        /** Da quant'era aperto il canale. -1 se non risultava aperto. */
        val apertoDaMs: Long,

        val reteMoto: Boolean,
        val velocita: Int,
        val segnale: Int,
        val calore: Int,
        val batteriaDecimi: Int,
        val inCarica: Int,

        val appDavanti: Boolean,
        val schermo: Int,
        /** I kbit dell'ultimo tratto dello stream, da [ContatoreVideo]. */
        val kbitPrima: Double,
        /** Da quant'era arrivata l'ultima velocità dalla moto; -1 se non ne era arrivata nessuna. */
        val etaVelocitaMs: Long,
        /** I dati arrivati dalla moto fino a questa caduta. */
        val datiFinQui: Int,
        val bluetoothSu: Boolean,
        val codiceBluetooth: Int,
        /** Da quant'era arrivato l'ultimo dato dalla moto; -1 se non ne era arrivato nessuno. */
        val etaDatoMs: Long = -1L,
        /** Frequenza e velocità del WiFi della rete della moto. */
        val frequenzaMhz: Int = Int.MIN_VALUE,
        val linkMbps: Int = Int.MIN_VALUE,
        /** Il cassetto di standby di Android in cui stava l'app, vedi [leggiCassetto]. */
        val cassetto: Int = -1,
        val apparecchiBt: String = "",
        val btMisurato: Boolean = false,
        /** I pacchetti di comando partiti fino a questa caduta. */
        val frameComandiFinQui: Int = 0,
    ) {
        /** Quanto ci ha messo il video a tornare; -1 finché non torna. */
        var ripresaMs: Long = -1L
    }

    // Il contesto e le fonti passate da prepara, e l'ultima velocità arrivata dalla moto.
    @Volatile private var app: Context? = null
    @Volatile private var suRete: () -> Boolean = { false }
    @Volatile private var reteDellaMoto: () -> Network? = { null }
    @Volatile private var davanti: () -> Boolean = { true }
    /**
     * Int.MIN_VALUE means no speed has arrived yet.
     */
    @Volatile private var velocitaKmh: Int = Int.MIN_VALUE
    @Volatile private var velocitaIstante: Long = 0

    /** I dati arrivati dalla moto da quando è partita la corsa. */
    private val datiDallaMoto = AtomicInteger(0)

    /** I pacchetti di comando partiti dall'app da quando è partita la corsa. */
    private val frameDaiComandi = AtomicInteger(0)

    /** Quando è arrivato l'ultimo dato dalla moto; 0 se non ne è arrivato nessuno. */
    @Volatile private var ultimoDatoIstante: Long = 0

    /** Se il Bluetooth è collegato. */
    @Volatile private var filoBluetooth: Boolean = false

    /** Il codice dell'ultimo scollegamento Bluetooth. */
    @Volatile private var codiceBluetooth: Int = Int.MIN_VALUE

    /**
     * Di ogni canale, quante volte è stato aperto e quando l'ultima volta; e per i canali aperti
     * adesso, da quando.
     */
    private val volteAperto: HashMap<Int, Int> = HashMap(4)
    /**
     * ultimaApertura survives the close. apertureCanale holds only the channels that are open now.
     */
    private val ultimaApertura: HashMap<Int, Long> = HashMap(4)
    private val apertureCanale: HashMap<Int, Long> = HashMap(4)
    private var qualcosaSiEAperto = false

    private val lucchetto = Any()
    private var inizioMirroring = 0L
    private var quante = 0

    /** Le prime [MASSIMO_ELENCATE] cadute; i loro tempi li tiene tutti [tempi]. */
    private val cadute: ArrayList<Caduta> = ArrayList(16)
    private val tempi: ArrayList<Long> = ArrayList(64)
    /**
     * This is the last drop still waiting for the video, and it is null once the video has
     * returned.
     */
    private var videoSenzaRitorno: Caduta? = null

    /**
     * Intervals longer than these values count as slow or very slow.
     */
    private const val BATTITO_LENTO_MS = 400L
    private const val BATTITO_LENTISSIMO_MS = 1000L
    private var ultimoBattito = 0L
    private var battiti = 0
    private var sommaIntervalli = 0L
    private var intervalloMax = 0L
    private var battitiLenti = 0
    private var battitiLentissimi = 0
    private val lucchettoBattito = Any()

    /** Valore non noto. */
    private const val IGNOTO = Int.MIN_VALUE

    private var battitiComandi = 0
    private var battitiComandiFalliti = 0

    /** Parte con un mirroring: azzera tutti i conti e tiene le fonti da cui leggere l'ambiente. */
    fun prepara(
        contesto: Context,
        sullaReteDellaMoto: () -> Boolean,
        reteMoto: () -> Network?,
        appDavanti: () -> Boolean,
    ) {
        // The application context is kept, not the caller's, so a passed-in Activity is not held
        // after it ends.
        app = contesto.applicationContext
        suRete = sullaReteDellaMoto
        reteDellaMoto = reteMoto
        davanti = appDavanti
        velocitaKmh = Int.MIN_VALUE
        velocitaIstante = 0L
        datiDallaMoto.set(0)
        ultimoDatoIstante = 0L
        frameDaiComandi.set(0)
        filoBluetooth = false
        codiceBluetooth = Int.MIN_VALUE

        // Drops and heartbeats have separate locks, so a beat never waits on a drop being
        // registered.
        synchronized(lucchetto) {
            inizioMirroring = SystemClock.elapsedRealtime()
            qualcosaSiEAperto = false
            quante = 0
            cadute.clear()
            tempi.clear()
            videoSenzaRitorno = null
            apertureCanale.clear()
            volteAperto.clear()
            ultimaApertura.clear()
        }
        synchronized(lucchettoBattito) {
            ultimoBattito = 0L
            battiti = 0
            sommaIntervalli = 0L
            intervalloMax = 0L
            battitiLenti = 0
            battitiLentissimi = 0
            battitiComandi = 0
            battitiComandiFalliti = 0
        }
    }

    /** Conta un battito dei comandi, riuscito o fallito. */
    fun battitoComandi(riuscito: Boolean) {
        synchronized(lucchettoBattito) {
            if (riuscito) battitiComandi++ else battitiComandiFalliti++
        }
    }

    /** Un battito: misura l'intervallo dal precedente e conta quelli lenti e lentissimi. */
    fun battito() {
        val adesso = SystemClock.elapsedRealtime()
        synchronized(lucchettoBattito) {
            val prima = ultimoBattito
            ultimoBattito = adesso
            // After a reset the first beat only sets the reference point and is not counted.
            if (prima == 0L) return // il primo dà solo l'ora di partenza: non c'è ancora un intervallo
            val intervallo = adesso - prima
            battiti++
            sommaIntervalli += intervallo
            if (intervallo > intervalloMax) intervalloMax = intervallo
            // The thresholds are not exclusive. A 1200 ms interval counts as both slow and very
            // slow, while a 600 ms interval counts only as slow.
            if (intervallo > BATTITO_LENTO_MS) battitiLenti++
            if (intervallo > BATTITO_LENTISSIMO_MS) battitiLentissimi++
        }
    }

    /** L'ultima velocità dalla moto; negativa vuol dire non nota. */
    fun velocita(kmh: Int) {
        // A negative speed clears both the value and its timestamp, so the age becomes -1.
        if (kmh < 0) {
            velocitaKmh = Int.MIN_VALUE
            velocitaIstante = 0L
            return
        }
        velocitaKmh = kmh
        velocitaIstante = SystemClock.elapsedRealtime()
    }

    /** L'ultima velocità e quand'è arrivata. null = dalla moto non ne è arrivata una. */
    fun ultimaVelocita(): Pair<Int?, Long> {
        val kmh = velocitaKmh
        val istante = velocitaIstante
        return (if (kmh == Int.MIN_VALUE) null else kmh) to istante
    }

    /** Un dato è arrivato dalla moto. */
    fun datoDallaMoto() {
        datiDallaMoto.incrementAndGet()
        ultimoDatoIstante = SystemClock.elapsedRealtime()
    }

    /** Un pacchetto di comando è partito dall'app verso la moto. */
    fun pacchettoDaiComandi() {
        frameDaiComandi.incrementAndGet()
    }

    fun bluetoothCollegato() {
        filoBluetooth = true
    }

    /** Il Bluetooth s'è scollegato, col suo codice. */
    fun bluetoothScollegato(codice: Int) {
        filoBluetooth = false
        codiceBluetooth = codice
    }

    /**
     * Un canale si è aperto: da qui in poi, se cade, si sa da quant'è che era su. Quando si apre
     * il canale del battito, la misura degli intervalli riparte.
     */
    fun canaleAperto(canale: Int) {
        // Any failure while recording stays here and never reaches the caller.
        runCatching {
            val adesso = SystemClock.elapsedRealtime()
            synchronized(lucchetto) {
                qualcosaSiEAperto = true
                apertureCanale[canale] = adesso
                volteAperto[canale] = (volteAperto[canale] ?: 0) + 1
                ultimaApertura[canale] = adesso
            }
            ScatolaNera.raro(ScatolaNeraRighe.RA_CANALE_APERTO, ScatolaNera.codiceCanale(canale))
            // Il primo battito del canale nuovo non va misurato dall'ultimo del canale chiuso.
            if (canale == R.string.log_tft_canale_battito) synchronized(lucchettoBattito) { ultimoBattito = 0L }
        }
    }

    fun canaleChiuso(canale: Int) {
        runCatching {
            synchronized(lucchetto) { apertureCanale.remove(canale) }
            ScatolaNera.raro(ScatolaNeraRighe.RA_CANALE_CHIUSO, ScatolaNera.codiceCanale(canale))
        }
    }

    /** Registra la caduta di un canale, con l'ambiente di quel momento. */
    fun caduta(canale: Int, motivo: Any) {
        runCatching {
            val canaleCaduto = ScatolaNera.canaleCaduto(canale, motivo)
            // The environment is read outside the lock, so the system calls do not hold it. The
            // trigger fires only if the drop was registered.
            if (registra(canale, motivo, SystemClock.elapsedRealtime(), leggiAmbiente())) {
                ScatolaNera.innescoCaduta(canale, canaleCaduto)
            }
        }
    }

    /** Solo memoria. false se non c'è un mirroring in corso. */
    private fun registra(canale: Int, motivo: Any, adesso: Long, ambiente: Ambiente): Boolean {
        synchronized(lucchetto) {
            // After riepiloga, drops are ignored until the next prepara sets a new start.
            if (inizioMirroring == 0L) return false
            // Removing the opening here means a second drop on the same channel without a reopen
            // reports -1.
            val apertoDaMs = apertureCanale.remove(canale)?.let { adesso - it } ?: -1L
            val c = Caduta(
                numero = ++quante,
                quandoMs = adesso - inizioMirroring,
                istante = adesso,
                canale = canale,
                motivo = motivo,
                apertoDaMs = apertoDaMs,
                reteMoto = ambiente.reteMoto,
                velocita = velocitaKmh,
                segnale = ambiente.segnale,
                calore = ambiente.calore,
                batteriaDecimi = ambiente.batteriaDecimi,
                inCarica = ambiente.inCarica,
                appDavanti = ambiente.appDavanti,
                schermo = ambiente.schermo,
                kbitPrima = ContatoreVideo.kbitUltimoTratto(),
                etaVelocitaMs = if (velocitaIstante == 0L) -1L else adesso - velocitaIstante,
                datiFinQui = datiDallaMoto.get(),
                bluetoothSu = filoBluetooth,
                codiceBluetooth = codiceBluetooth,
                // L'età al momento della caduta, non quella al momento del riepilogo.
                etaDatoMs = if (ultimoDatoIstante == 0L) -1L else (adesso - ultimoDatoIstante).coerceAtLeast(0L),
                frequenzaMhz = ambiente.frequenzaMhz,
                linkMbps = ambiente.linkMbps,
                cassetto = ambiente.cassetto,
                apparecchiBt = ambiente.apparecchiBt,
                btMisurato = ambiente.btMisurato,
                frameComandiFinQui = frameDaiComandi.get(),
            )
            videoSenzaRitorno = c
            tempi.add(c.quandoMs)
            // Only the first MASSIMO_ELENCATE drops are kept in full. tempi keeps the time of
            // every drop, so the header and the rhythm line cover all of them.
            if (cadute.size < MASSIMO_ELENCATE) cadute.add(c)
            return true
        }
        return false
    }

    /** Il video è tornato: per l'ultima caduta si fissa quanto è durata l'assenza. */
    fun videoTornato() {
        runCatching {
            ScatolaNera.raro(ScatolaNeraRighe.RA_VIDEO_TORNATO)
            val adesso = SystemClock.elapsedRealtime()
            synchronized(lucchetto) {
                qualcosaSiEAperto = true
                // Only the most recent drop waits for the video. If a second drop arrives before
                // the video returns, it replaces the first, and the first keeps -1. The check
                // keeps the first recovery time if the same drop is seen again.
                videoSenzaRitorno?.let { if (it.ripresaMs < 0) it.ripresaMs = adesso - it.istante }
                videoSenzaRitorno = null
            }
        }
    }

    /** Scrive il riepilogo senza azzerare i conti: le cadute non tornate risultano "finora". */
    fun riepilogaSenzaChiudere() = scrivi(adesso = true)

    /** Scrive il riepilogo e azzera i conti, così la corsa dopo non si porta dietro questa. */
    fun riepiloga() {
        // The summary is written before the reset, so it covers this run.
        scrivi(adesso = false)
        synchronized(lucchetto) {
            inizioMirroring = 0L
            qualcosaSiEAperto = false
            quante = 0
            cadute.clear()
            tempi.clear()
            videoSenzaRitorno = null
            apertureCanale.clear()
            volteAperto.clear()
            ultimaApertura.clear()
        }
        // From here on, leggiAmbiente, fotoBatteria and fotoAlimentazione return unknown values
        // until the next prepara.
        app = null
        suRete = { false }
        reteDellaMoto = { null }
        davanti = { true }
    }

    /** I canali, nell'ordine in cui si scrivono. */
    private val ORDINE_CANALI = intArrayOf(
        R.string.log_tft_canale_video,
    )

    /** Le parole per gli stati termici di [PowerManager]. */
    private val PAROLA_CALORE = intArrayOf(
        R.string.log_cadute_calore_0,
        R.string.log_cadute_calore_1,
        R.string.log_cadute_calore_2,
        R.string.log_cadute_calore_3,
        R.string.log_cadute_calore_4,
        R.string.log_cadute_calore_5,
        R.string.log_cadute_calore_6,
    )

    /** Quante volte ogni canale è stato aperto e da quanto l'ultima apertura — sempre, anche se mai aperto. */
    private fun scriviCanali(adesso: Long, volte: Map<Int, Int>, ultime: Map<Int, Long>) {
        // Only channels in ORDINE_CANALI are written, even if others are opened.
        for (canale in ORDINE_CANALI) {
            val n = volte[canale] ?: 0
            val ultima = ultime[canale]
            // A channel that was never opened still gets its line.
            if (n == 0 || ultima == null) {
                EventLog.data(R.string.log_cadute_canale_mai, EventLog.Res(canale))
            } else {
                EventLog.data(R.string.log_cadute_canale_aperto, EventLog.Res(canale), n, TocchiScuri.tempo(adesso - ultima))
            }
        }
    }

    private fun scrivi(adesso: Boolean) {
        // A single instant is used for the duration and for the age of the last opening, so the
        // two values agree.
        val ora = SystemClock.elapsedRealtime()
        // The counts are copied under the lock and written out after it is released, so
        // registering a drop never waits on the log. A zero start means there is no run, either
        // because prepara never ran or because riepiloga has already reset it, and then nothing is
        // written. The duration is at least 1 ms.
        val (aperto, durataMs, totale, elencate, tempi, volte, ultime) = synchronized(lucchetto) {
            val inizio = inizioMirroring
            if (inizio == 0L) return
            Snapshot(qualcosaSiEAperto, (ora - inizio).coerceAtLeast(1L), quante, ArrayList(cadute), ArrayList(tempi), HashMap(volteAperto), HashMap(ultimaApertura))
        }
        // Se nessun canale s'è mai aperto non c'è nulla da riepilogare.
        if (!aperto) return
        scriviCanali(ora, volte, ultime)
        // With no drops, only the duration and the heartbeat line are written.
        if (totale == 0) {
            EventLog.data(R.string.log_cadute_nessuna, TocchiScuri.tempo(durataMs))
            scriviBattito()
            return
        }
        // Splits the drops between the first and second half of the run. With a 600000 ms run the
        // midpoint is 300000. Drops at 100000, 250000 and 400000 give 2 and 1.
        val meta = durataMs / 2
        val primaMeta = tempi.count { it < meta }
        EventLog.data(R.string.log_cadute_intestazione, totale, TocchiScuri.tempo(durataMs), primaMeta, tempi.size - primaMeta)

        // I dati e i pacchetti di comando arrivati tra una caduta e la successiva; per l'ultima,
        // fino ad ora, ma solo se è davvero l'ultima della corsa.
        val dopo: HashMap<Int, Pair<Int, Int>> = HashMap(elencate.size)
        // Each listed drop gets the data and command packets counted up to the next listed drop.
        // For example, datiFinQui values of 10 and 25 give the first drop 15. The last listed drop
        // is counted up to now only when no unlisted drops follow it. Otherwise it gets no line.
        for ((i, c) in elencate.withIndex()) {
            val prossima = elencate.getOrNull(i + 1)
            if (prossima != null) dopo[c.numero] = (prossima.datiFinQui - c.datiFinQui) to
                    (prossima.frameComandiFinQui - c.frameComandiFinQui)
            else if (totale <= elencate.size) dopo[c.numero] = (datiDallaMoto.get() - c.datiFinQui) to
                    (frameDaiComandi.get() - c.frameComandiFinQui)
        }
        // L'ultima caduta elencata, se è anche l'ultima della corsa.
        val ultimaRegistrata = if (totale <= elencate.size) elencate.lastOrNull()?.numero else null
        for (c in elencate) {
            val poi = c.ripresaMs.takeIf { it >= 0 }
                ?.let { TocchiScuri.tempo(it) }
                ?: EventLog.Res(if (adesso) R.string.log_cadute_finora_non_tornato else R.string.log_cadute_mai_tornato)
            // A drop on a channel that was not open has -1 and is written as unknown.
            EventLog.data(R.string.log_cadute_riga, c.numero, TocchiScuri.tempo(c.quandoMs), EventLog.Res(c.canale), c.motivo, if (c.apertoDaMs < 0) EventLog.Res(R.string.log_cadute_ignoto) else TocchiScuri.tempo(c.apertoDaMs), poi)
            // L'ambiente del telefono, tutto insieme.
            EventLog.data(
                R.string.log_cadute_riga_telefono, c.numero,
                siNo(c.reteMoto),
                misura(c.segnale, " dBm"),
                if (c.calore != Int.MIN_VALUE && c.calore in PAROLA_CALORE.indices) EventLog.Res(PAROLA_CALORE[c.calore]) else EventLog.Res(R.string.log_cadute_ignoto),
                if (c.batteriaDecimi == Int.MIN_VALUE) EventLog.Res(R.string.log_cadute_ignoto)
                else String.format(Locale.US, "%.1f °C", c.batteriaDecimi / 10.0),
                when (c.inCarica) { 1 -> EventLog.Res(R.string.log_dati_si); 0 -> EventLog.Res(R.string.log_dati_no); else -> EventLog.Res(R.string.log_cadute_ignoto) },
                EventLog.Res(if (c.appDavanti) R.string.log_app_davanti else R.string.log_app_dietro),
                EventLog.Res(
                    when (c.schermo) {
                        2 -> R.string.log_cadute_schermo_bloccato
                        1 -> R.string.log_cadute_schermo_acceso
                        else -> R.string.log_cadute_schermo_spento
                    },
                ),
            )
            // Valori fuori dalle parole note si scrivono a parte, col numero grezzo.
            if (c.calore != Int.MIN_VALUE && c.calore !in PAROLA_CALORE.indices) EventLog.data(R.string.log_cadute_calore_strano, c.numero, c.calore)
            // -1 means it was not read, so only values that were read but are not recognised are
            // written raw.
            if (c.cassetto != -1 && parolaCassetto(c.cassetto) == R.string.log_cadute_ignoto)
                EventLog.data(R.string.log_cadute_cassetto_strano, c.numero, c.cassetto)
            // A negative kbit count is not written.
            if (c.kbitPrima >= 0) EventLog.data(R.string.log_cadute_video_prima, c.numero, String.format(Locale.US, "%.1f", c.kbitPrima))
            EventLog.data(
                R.string.log_cadute_riga_intorno, c.numero,
                bandaWifi(c.frequenzaMhz),
                misura(c.linkMbps, " Mbit/s"),
                EventLog.Res(parolaCassetto(c.cassetto)),
                if (c.apparecchiBt.isNotBlank()) c.apparecchiBt else if (c.btMisurato) EventLog.Res(R.string.log_cadute_bt_nessuno) else EventLog.Res(R.string.log_cadute_ignoto),
            )
            dopo[c.numero]?.let { (moto, comandi) -> EventLog.data(if (ultimaRegistrata != null && c.numero == ultimaRegistrata) R.string.log_cadute_moto_fino_a_ora else R.string.log_cadute_moto_dopo, c.numero, moto, comandi) }
        }
        // The unlisted drops are counted only here.
        if (totale > elencate.size) EventLog.data(R.string.log_cadute_troppe, totale - elencate.size)

        // Gli intervalli tra una caduta e l'altra, e il tempo passato dall'ultima.
        if (tempi.size >= 2) {
            val intervalli = buildString {
                for (i in 1 until tempi.size) { if (i > 1) append(", "); append(TocchiScuri.tempo(tempi[i] - tempi[i - 1])) }
            }
            EventLog.data(R.string.log_cadute_ritmo, intervalli, TocchiScuri.tempo(durataMs - tempi.last()))
        }
        scriviBattito()
    }

    /** La riga del battito: si scrive solo con almeno due intervalli misurati. */
    private fun scriviBattito() {
        val tot: Int
        val mediaMs: Long
        val maxMs: Long
        val nLenti: Int
        val nLentissimi: Int
        synchronized(lucchettoBattito) {
            tot = battiti
            // This is an integer mean. Intervals of 300, 300 and 401 ms give 333.
            mediaMs = if (battiti > 0) sommaIntervalli / battiti else 0L
            maxMs = intervalloMax
            nLenti = battitiLenti
            nLentissimi = battitiLentissimi
        }
        // With fewer than two measured intervals no heartbeat line is written, even if heartbeats
        // arrived.
        if (tot < 2) return
        EventLog.data(R.string.log_cadute_battito, tot, mediaMs, maxMs, nLenti, nLentissimi)
    }

    /** I conti copiati sotto il lucchetto, per scriverli fuori. */
    private data class Snapshot(val aperto: Boolean, val durataMs: Long, val totale: Int, val elencate: ArrayList<Caduta>, val tempi: ArrayList<Long>, val volte: HashMap<Int, Int>, val ultime: HashMap<Int, Long>)

    private fun leggiAmbiente(): Ambiente {
        val reteMoto = runCatching { suRete() }.getOrDefault(false)
        val davanti = runCatching { davanti() }.getOrDefault(true)
        /**
         * Without a context, before prepara or after riepiloga, only the two callbacks are read.
         * Everything else is unknown, and the screen reads as 0, the off word.
         */
        val contesto = app ?: return Ambiente(reteMoto, Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE, -1, davanti, 0)
        val filoWifi = leggiFiloWifi(contesto)
        val batteria = runCatching {
            // With a null receiver this only returns the last sticky battery broadcast and
            // registers nothing.
            contesto.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val batteriaDecimi = batteria?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        /**
         * Readings of -1000 tenths or less are treated as undeclared, the same as a missing value.
         */
        val batteriaTemperatura = if (temperaturaDichiarata(batteriaDecimi)) batteriaDecimi else Int.MIN_VALUE
        val alimentazione = batteria?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        /**
         * EXTRA_PLUGGED is 0 on battery and positive for any power source. -1 means the broadcast
         * or the extra was missing.
         */
        val inCarica = if (alimentazione < 0) -1 else if (alimentazione != 0) 1 else 0
        val potere = runCatching { contesto.getSystemService(Context.POWER_SERVICE) as? PowerManager }.getOrNull()
        val tastiera = runCatching { contesto.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager }.getOrNull()
        val acceso = runCatching {
            when {
                // The lock check comes first, so a screen that is on but locked reads as 2, not 1.
                tastiera?.isKeyguardLocked == true -> 2
                potere?.isInteractive == true -> 1
                else -> 0
            }
        }.getOrDefault(0)
        val segnale = leggiSegnale(contesto)
        val calore = leggiCalore(potere)
        val cassetto = leggiCassetto(contesto)
        val altriBt = leggiApparecchiBt()
        // Gli apparecchi contano come misurati solo se l'ascolto è partito col permesso.
        val btMisurato = runCatching { ApparecchiBluetooth.inAscolto() && !ApparecchiBluetooth.partitoSenzaPermesso() }.getOrDefault(false)
        return Ambiente(reteMoto, segnale, calore, batteriaTemperatura, inCarica, davanti, acceso, filoWifi.first, filoWifi.second, cassetto, altriBt, btMisurato)
    }

    /** Il cassetto di standby in cui Android tiene l'app adesso; -1 se non si sa. */
    private fun leggiCassetto(c: Context): Int {
        // appStandbyBucket exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) return -1
        return runCatching {
            (c.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)?.appStandbyBucket ?: -1
        }.getOrDefault(-1)
    }

    /** Gli apparecchi Bluetooth visti intorno. */
    private fun leggiApparecchiBt(): String = ApparecchiBluetooth.elenco()

    /** La banda WiFi dalla frequenza, con i MHz. */
    private fun bandaWifi(mhz: Int): Any {
        if (mhz == Int.MIN_VALUE) return EventLog.Res(R.string.log_cadute_ignoto)
        // From 5925 MHz the band is 6 GHz, and from 4900 MHz it is 5 GHz. For example, 5180 gives
        // "5 GHz (5180 MHz)" and 2437 gives "2,4 GHz (2437 MHz)".
        val banda = when {
            mhz >= 5925 -> "6 GHz"
            mhz >= 4900 -> "5 GHz"
            else -> "2,4 GHz"
        }
        return "$banda ($mhz MHz)"
    }

    /** La parola per il cassetto di standby di Android. */
    private fun parolaCassetto(valore: Int): Int = when (valore) {
        // These are the UsageStatsManager standby bucket values. Any other value gets the unknown
        // word, and scrivi then adds a line with the raw number.
        5 -> R.string.log_cadute_cassetto_esente
        10 -> R.string.log_cadute_cassetto_attivo
        20 -> R.string.log_cadute_cassetto_in_uso
        30 -> R.string.log_cadute_cassetto_saltuario
        40 -> R.string.log_cadute_cassetto_raro
        45 -> R.string.log_cadute_cassetto_limitato
        50 -> R.string.log_cadute_cassetto_inutilizzato
        else -> R.string.log_cadute_ignoto
    }

    private fun leggiCalore(potere: PowerManager?): Int {
        // currentThermalStatus exists only from API 29.
        if (Build.VERSION.SDK_INT < 29) return Int.MIN_VALUE
        return runCatching { potere?.currentThermalStatus ?: Int.MIN_VALUE }.getOrDefault(Int.MIN_VALUE)
    }

    private fun siNo(valore: Boolean): EventLog.Res = EventLog.Res(if (valore) R.string.log_dati_si else R.string.log_dati_no)

    /**
     * Int.MIN_VALUE becomes the unknown word. Any other value is written with its unit, for
     * example "72 Mbit/s".
     */
    private fun misura(valore: Int, unita: String): Any =
        if (valore == Int.MIN_VALUE) EventLog.Res(R.string.log_cadute_ignoto) else "$valore$unita"

    /** Livello in percento, temperatura in decimi di grado e in carica (1/0); Int.MIN_VALUE dove non si sa. */
    fun fotoBatteria(): Triple<Int, Int, Int> {
        val contesto = app ?: return Triple(Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE)
        val batteria = runCatching {
            contesto.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull() ?: return Triple(Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE)
        val livello = batteria.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val totale = batteria.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // The temperature is returned as read, including undeclared values. gradiScritti or
        // temperaturaDichiarata decide whether it can be shown.
        val temperatura = batteria.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        val alimentazione = batteria.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return Triple(
            if (livello < 0 || totale <= 0) Int.MIN_VALUE else livello * 100 / totale,
            temperatura,
            if (alimentazione < 0) Int.MIN_VALUE else if (alimentazione > 0) 1 else 0,
        )
    }

    /** La temperatura in gradi, se il telefono la dichiara; null altrimenti. */
    fun gradiScritti(decimi: Int): String? =
        if (temperaturaDichiarata(decimi)) String.format(Locale.US, "%.1f °C", decimi / 10.0) else null

    /** I valori grezzi di presa, stato e tensione della batteria, con lo stato termico. */
    fun fotoAlimentazione(): Alimentazione {
        val contesto = app ?: return Alimentazione(Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE)
        val batteria = runCatching {
            contesto.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val presa = batteria?.getIntExtra(BatteryManager.EXTRA_PLUGGED, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val stato = batteria?.getIntExtra(BatteryManager.EXTRA_STATUS, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val voltaggio = batteria?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val potere = contesto.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return Alimentazione(presa, stato, voltaggio, leggiCalore(potere))
    }

    /**
     * Each field is Int.MIN_VALUE when it is not known.
     */
    class Alimentazione(val presa: Int, val stato: Int, val millivolt: Int, val calore: Int)

    /** Vera se la temperatura è dichiarata e sopra i -100 °C. */
    fun temperaturaDichiarata(decimi: Int): Boolean = decimi != Int.MIN_VALUE && decimi > -1000

    /** La forza del segnale della rete della moto. */
    private fun leggiSegnale(c: Context): Int {
        // signalStrength and transportInfo in NetworkCapabilities exist only from API 29. Below
        // that the value is unknown.
        if (Build.VERSION.SDK_INT < 29) return Int.MIN_VALUE
        return runCatching {
            (c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.getNetworkCapabilities(reteDellaMoto())
                ?.signalStrength ?: Int.MIN_VALUE
        }.getOrDefault(Int.MIN_VALUE)
    }

    /** Frequenza e velocità del WiFi della rete della moto, non dell'ultima associazione del telefono. */
    private fun leggiFiloWifi(c: Context): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT < 29) return Int.MIN_VALUE to Int.MIN_VALUE
        return runCatching {
            val caps = (c.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.getNetworkCapabilities(reteDellaMoto())
            // The values are read from the motorbike's network, so a different WiFi the phone is
            // on does not get mixed in. Anything that is not WifiInfo, including a null network,
            // gives unknown for both.
            val filo = caps?.transportInfo as? WifiInfo ?: return Int.MIN_VALUE to Int.MIN_VALUE
            // Zero or negative values from WifiInfo are treated as unknown.
            val mhz = filo.frequency.takeIf { it > 0 } ?: Int.MIN_VALUE
            val mbit = filo.linkSpeed.takeIf { it > 0 } ?: Int.MIN_VALUE
            mhz to mbit
        }.getOrDefault(Int.MIN_VALUE to Int.MIN_VALUE)
    }

    /** Il WiFi della rete della moto adesso, pronto per il registro. */
    fun filoAdesso(c: Context): Pair<Any, Any> {
        val (mhz, mbit) = leggiFiloWifi(c)
        return bandaWifi(mhz) to misura(mbit, " Mbit/s")
    }
}
