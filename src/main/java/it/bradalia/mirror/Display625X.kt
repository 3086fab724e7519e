package it.bradalia.mirror

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Parla con un display 625x.
 *
 * Prende l'ultima immagine del telefono, la spedisce al display e aspetta che
 * confermi. Se due immagini si accavallano si manda solo l'ultima, e l'altra si
 * butta via.
 *
 * Le cose che servono (l'indirizzo, il modo di aprire il socket, il registro)
 * arrivano da fuori.
 *
 * Non sa nulla del formato dell'immagine: manda quello che le danno.
 */
class Display625X(
    /** L'indirizzo a cui collegarsi, letto a ogni tentativo. */
    private val indirizzo: () -> String,
    /** Il modo di aprire il socket, dato dal chiamante. */
    private val apriSocket: () -> Socket,
    private val diario: Diario,
    private val tempi: Tempi = Tempi(),
    private val porta: Int = Yunmo.PORTA,
) {
    /** Mette sul registro le cose accadute, in un punto solo. */
    interface Diario {
        fun riga(cosa: Riga, vararg valori: Any?)

        /** Ogni pacchetto arrivato, uno per uno. Di base non fa niente. */
        fun arrivato(p: Yunmo.Pacchetto) {}

        /** L'orario attuale, in microsecondi. */
        fun adessoUs(): Long = System.nanoTime() / 1000

        /** Un comando messo nel socket, da quando è partito, e come è andata.
         *  Di base non fa niente. */
        fun mandato(dati: ByteArray, inizioUs: Long, riuscito: Boolean) {}

        /** Un'immagine messa nel socket, da quando è partita, e come è andata.
         *  Di base non fa niente. */
        fun immagineScritta(pacchetto: ByteArray, inizioUs: Long, riuscita: Boolean) {}
    }

    /** Le chiavi del registro. */
    enum class Riga {
        PROVO, COLLEGATO, NON_COLLEGATO,
        MISURA, MISURA_DI_RIPIEGO, MISURA_DIVERSA,
        MAPPA_CONFERMATA, MAPPA_SENZA_CONFERMA, ALTRA_CONFERMA_MAPPA,
        ALTRE_CONFERME_MAPPA_CONTATE,
        PRIMA_CONFERMA,
        FRECCE, TORNATO_IN_MAPPA,
        SCONOSCIUTO, SCONOSCIUTI_CONTATI,
        CONFERMA_FUORI_POSTO, FUORI_POSTO_CONTATE,
        SILENZIO, SCRITTURA_FERMA, CADUTO,
        FINE_NON_MANDATA, FINITO,
        /** Il riepilogo di quello che è successo dall'ultimo racconto. */
        MINUTO, MINUTO_SENZA_RITARDI,
        FINORA, FINORA_SENZA_COLLEGAMENTO,
    }

    /**
     * I tempi, in un posto solo, così si possono cambiare.
     */
    class Tempi(
        val collegamentoMs: Int = 5000,
        val confermaMappaMs: Long = 2500,
        /** Quante volte si chiede la mappa prima di andare avanti senza conferma. */
        val tentativiMappa: Int = 3,
        val misuraMs: Long = 5000,
        /** Dopo quanto si rimanda l'ultima immagine se non ne arriva una nuova. */
        val rinvioUltimaMs: Long = 1000,
        /** Quanto si aspetta una conferma prima di dare il collegamento per perso. */
        val silenzioConfermeMs: Long = 5000,
        /** Dopo quanto una scrittura ferma fa chiudere il socket. */
        val scritturaFermaMs: Long = 5000,
        val ritentativoMs: Long = 2000,
        /** Il tempo della sonda, per collegarsi e per aspettare la risposta. */
        val sondaMs: Int = 1500,
    )

    /** Chiamato quando il collegamento col display si apre o si chiude. */
    @Volatile
    var onControlloCambiato: ((collegato: Boolean) -> Unit)? = null

    /** Chiamati quando il display comincia o smette di mostrare le immagini. */
    @Volatile
    var onVideoConnected: (() -> Unit)? = null

    @Volatile
    var onVideoDisconnected: (() -> Unit)? = null

    private val inCorso = AtomicBoolean(false)
    private val ultima = AtomicReference<ByteArray?>()
    private val nuova = AtomicBoolean()

    /** Quante immagini sono state sostituite da una più nuova prima di partire. */
    private val sostituite = AtomicLong()

    /** La sessione del collegamento aperto, se c'è. */
    @Volatile
    private var sessioneAperta: Sessione? = null

    @Volatile
    private var socket: Socket? = null

    var porteOccupateDaAltraApp: Boolean = false
        private set

    /** Il filo che tiene i collegamenti. */
    @Volatile
    private var filo: Thread? = null

    /** Acceso da [stop]: si sta chiudendo. */
    @Volatile
    private var finendo = false

    private var falliti = 0

    /** Su questo si aspetta, e si sveglia chi manda le immagini. */
    private val sveglia = Object()

    /**
     * Avvia. Torna sempre `true`, anche se era già partito.
     */
    fun start(): Boolean {
        // A second start while running returns without creating another thread.
        if (!inCorso.compareAndSet(false, true)) return true
        // A thread that an earlier stop left still finishing is awaited while finendo is still
        // set, so it ends instead of going on beside the new one.
        filo?.takeIf { it !== Thread.currentThread() }?.join()
        finendo = false
        falliti = 0
        // The thread is a daemon, so it does not keep the process alive on its own.
        filo = Thread({ giraFinche() }, "kove-625x").apply { isDaemon = true }.also { it.start() }
        return true
    }

    /**
     * Ferma, aspettando il filo solo per poco.
     */
    fun stop() {
        if (!inCorso.get()) return
        finendo = true
        // Releasing the map wait lets the thread reach esci and send the end sequence within the
        // ATTESA_FINE_MS join (200 ms). That only works while the socket is still open.
        sessioneAperta?.svegliaPerLaFine()      // se aspetta la mappa, smette subito
        synchronized(sveglia) { sveglia.notifyAll() }
        // When stop runs on the connection thread itself, it skips the join, because a thread
        // cannot wait for itself to finish.
        val corrente = filo?.takeIf { it !== Thread.currentThread() }?.also {
            // Si dà al filo il tempo di mandare la fine al display.
            runCatching { it.join(ATTESA_FINE_MS) }
        }

        // Poi si chiude il socket, e si aspetta ancora un poco.
        if (!inCorso.compareAndSet(true, false)) return
        synchronized(sveglia) { sveglia.notifyAll() }
        runCatching { socket?.close() }
        corrente?.let { runCatching { it.join(ATTESA_DOPO_LA_FINE_MS) } }
    }

    /**
     * Dice qual è l'ultima immagine da mandare. Se la precedente non era ancora
     * partita, la si conta come sostituita.
     */
    fun sendVideoFrame(jpeg: ByteArray) {
        // The frame is stored before the flag is raised, so a loop that sees nuova already finds
        // this frame in ultima.
        ultima.set(jpeg)
        // getAndSet returns true when the previous frame was never taken by the sending loop, so
        // that frame is counted as replaced.
        if (nuova.getAndSet(true)) sostituite.incrementAndGet()
        synchronized(sveglia) { sveglia.notifyAll() }
    }

    /** Racconta a che punto si è. */
    fun raccontaFinora() {
        val s = sessioneAperta
        if (s == null) diario.riga(Riga.FINORA_SENZA_COLLEGAMENTO)
        else diario.riga(Riga.FINORA, *s.conti(), s.volo.inVolo(), *s.contiDalRiepilogo())
    }

    /**
     * Racconta il riepilogo della sessione aperta, se c'è.
     */
    fun raccontaMinuto() {
        sessioneAperta?.raccontaMinuto()
    }

    /** Torna solo quando [stop] lo ferma, e non importa come è caduto il display. */
    private fun giraFinche() {
        while (inCorso.get() && !finendo) {
            val esito = runCatching { unCollegamento() }
            // A failure caused by stop closing the socket is not counted or logged.
            if (!inCorso.get() || finendo) break
            esito.exceptionOrNull()?.let {
                // Only the first failure in a run of failures is logged. falliti goes back to 0 on
                // the next successful connect.
                if (++falliti == 1) diario.riga(Riga.NON_COLLEGATO, perche(it))
            }
            dormi(tempi.ritentativoMs)
        }
    }

    /** Un giro: collegarsi, lavorare finché ce la si fa, e poi chiudere. */
    private fun unCollegamento() {
        val dove = indirizzo()
        // PROVO is logged only on the first attempt after a success, so a display that stays
        // unreachable does not flood the log.
        if (falliti == 0) diario.riga(Riga.PROVO, dove)
        // The socket is published before connect so that stop can close it and cut short a connect
        // that may block for up to collegamentoMs.
        val s = apriSocket().also { socket = it }
        val provoIl = System.currentTimeMillis()
        try {
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(dove, porta), tempi.collegamentoMs)
        } catch (e: IOException) {
            runCatching { s.close() }
            socket = null
            throw e
        }

        // Se nel frattempo è stato fermato, non si comincia nemmeno.
        if (!inCorso.get() || finendo) {
            runCatching { s.close() }
            socket = null
            return
        }
        val collegatoIl = System.currentTimeMillis()
        diario.riga(Riga.COLLEGATO, dove, collegatoIl - provoIl, falliti)
        falliti = 0
        onControlloCambiato?.invoke(true)
        var sessione: Sessione? = null
        // Failures inside the session are not rethrown. They are kept in caduta and reported by
        // ferma, and giraFinche then retries after ritentativoMs without raising falliti.
        runCatching {
            // sessione is assigned before gira runs, so ferma still runs when gira throws. If the
            // Sessione constructor throws while opening the streams, sessione stays null and ferma
            // is skipped.
            val aperta = Sessione(s, collegatoIl)
            sessione = aperta
            sessioneAperta = aperta
            aperta.gira()
        }
        val chiusa = sessione
        // The socket is closed before ferma so the reader's blocked read fails at once and ferma's
        // join on it returns quickly.
        runCatching { s.close() }
        socket = null
        sessioneAperta = null
        chiusa?.ferma()
        onControlloCambiato?.invoke(false)
        // While the display shows arrows, onVideoDisconnected has already fired on entering
        // arrows, so it is not fired a second time.
        if (chiusa == null || !chiusa.haMostrato || chiusa.inFrecce) return

        onVideoDisconnected?.invoke()
    }

    /** Aspetta [ms], ma esce appena ci si ferma. */
    private fun dormi(ms: Long) {
        val fine = System.currentTimeMillis() + ms
        synchronized(sveglia) {
            // The loop absorbs spurious wakeups and notifies sent for new frames, and returns
            // early only when stopping or when ms has elapsed.
            while (inCorso.get() && !finendo) {
                val manca = fine - System.currentTimeMillis()
                if (manca <= 0) break
                sveglia.wait(manca)
            }
        }
    }

    /** Un collegamento aperto, dall'avvio alla chiusura. */
    private inner class Sessione(private val s: Socket, private val apertoIl: Long) {

        val volo = Yunmo.Volo()
        private val ritardi = Yunmo.Ritardi()
        private val ascolto = Yunmo.Ascolto()
        private val lettore = Yunmo.Lettore()

        private val uscita = s.getOutputStream()
        private val ingresso = s.getInputStream()

        /** Scatta alla prima conferma della mappa, o quando si deve smettere di aspettarla. */
        private val mappa = CountDownLatch(1)

        /** Tiene insieme la prima conferma della mappa e il suo racconto, che
         *  arrivano da due fili diversi. */
        private val avvio = Any()
        private var avvioRaccontato = false

        /** La prima conferma della mappa, in chiaro così com'è arrivata. */
        private var confermaDellAvvio: String? = null

        /** Da quando non arriva una conferma. */
        @Volatile
        private var silenzioDa = System.currentTimeMillis()

        /** Quando si è fatto l'ultimo riepilogo. */
        private var letteIl = apertoIl

        /** Da quando è ferma la scrittura in corso; 0 se non si scrive. */
        @Volatile
        private var scrivoDa = 0L

        private var lettura: Thread? = null

        /** Perché è caduta. */
        @Volatile
        private var caduta: Throwable? = null

        /** Se il display mostra le frecce. In quel periodo non gli si mandano immagini. */
        @Volatile
        var inFrecce = false

        /** Se il display ha confermato almeno un'immagine. */
        @Volatile
        var haMostrato = false

        @Volatile
        private var rimandate = 0L
        private var rimandateLette = 0L

        /** A che punto era l'ultimo riepilogo. */
        private var mandateLette = 0L
        private var confermateLette = 0L

        /** Quanti pacchetti sono arrivati senza che li si capisse. */
        @Volatile
        private var sconosciuti = 0L

        @Volatile
        private var fineMandata = false

        /** Quante conferme sono arrivate per immagini che non si aspettavano. */
        @Volatile
        private var fuoriPosto = 0L

        /** Quante altre conferme della mappa sono arrivate dopo la prima. */
        @Volatile
        private var altreMappe = 0L

        fun gira() {
            try {
                giraDentro()
            } catch (t: Throwable) {
                // The reader may already have stored the first cause, and that one is kept.
                if (caduta == null) caduta = t
                throw t
            }
        }

        private fun avanti(): Boolean = inCorso.get() && !finendo && caduta == null

        /** Esce rilanciando la caduta, o mandando la fine se si sta chiudendo. */
        private fun esci() {
            // A reader failure is rethrown so gira ends with it. When stopping, the end sequence
            // is sent while the socket is still open.
            caduta?.let { throw it }
            if (finendo) mandaLaFine()
        }

        fun svegliaPerLaFine() {
            mappa.countDown()
        }

        /**
         * Si chiede la mappa, si aspetta la misura, e poi si mandano le immagini
         * finché il collegamento regge.
         */
        private fun giraDentro() {
            sostituite.set(0L)
            // Si legge la risposta mentre si manda.
            val filoLettura = Thread({ leggi() }, "kove-625x-rx").apply { isDaemon = true }.also { it.start() }
            lettura = filoLettura
            manda(Yunmo.CHIEDI_MISURA)

            // Prima la mappa, ma senza aspettarla per sempre: alcuni display non la confermano.
            var mappeChieste = 0
            // return@repeat acts like continue, so once the latch has fired the remaining attempts
            // are skipped. With the defaults the worst case is 3 × 2500 ms = 7.5 s. The latch also
            // fires on stop or on a reader failure.
            repeat(tempi.tentativiMappa) {
                if (mappa.count <= 0 || !avanti()) return@repeat
                manda(Yunmo.CHIEDI_MAPPA)
                mappeChieste++
                mappa.await(tempi.confermaMappaMs, TimeUnit.MILLISECONDS)
            }

            if (!avanti()) return esci()
            // Setting avvioRaccontato under the lock means a confirmation arriving after this
            // point is treated as an extra one. Exactly one of MAPPA_CONFERMATA or
            // MAPPA_SENZA_CONFERMA is ever logged.
            val confermata = synchronized(avvio) {
                avvioRaccontato = true
                confermaDellAvvio
            }
            if (confermata == null) diario.riga(Riga.MAPPA_SENZA_CONFERMA, mappeChieste)
            else diario.riga(Riga.MAPPA_CONFERMATA, confermata, mappeChieste)

            // La misura non la si chiede di nuovo: si aspetta un poco che arrivi.
            if (ascolto.misura == null) {
                // The size is polled every 100 ms for up to misuraMs (5000 ms by default). If it
                // never arrives, 640×480 is logged as the fallback.
                val fine = System.currentTimeMillis() + tempi.misuraMs
                while (ascolto.misura == null && System.currentTimeMillis() < fine && avanti()) {
                    dormi(100L)
                }
                if (!avanti()) return esci()
                if (ascolto.misura == null) diario.riga(
                    Riga.MISURA_DI_RIPIEGO, Yunmo.LARGHEZZA_DI_RIPIEGO, Yunmo.ALTEZZA_DI_RIPIEGO
                )
            }
            // The silence clock restarts here so time spent in the startup steps does not count
            // toward silenzioConfermeMs.
            silenzioDa = System.currentTimeMillis()

            while (avanti()) {
                val adesso = System.currentTimeMillis()
                val fermo = adesso - silenzioDa
                // Silence counts only while frames are in flight. An idle session with nothing
                // awaiting confirmation never times out.
                if (volo.inVolo() > 0 && fermo > tempi.silenzioConfermeMs) {
                    // Senza conferme non si sa dove si è: si chiude, e si ricomincia da capo.
                    diario.riga(Riga.SILENZIO, volo.inVolo(), fermo)
                    throw IOException("nessuna conferma da $fermo ms")
                }
                // The branches are ordered on purpose. nuova is cleared only when the window has
                // room, so a fresh frame waits for room instead of being lost. The last frame is
                // resent once rinvioUltimaMs (1000 ms) has passed since the previous image went
                // out.
                val daMandare = when {
                    inFrecce -> null
                    ultima.get() == null || !volo.puoMandare() -> null
                    nuova.getAndSet(false) -> ultima.get()
                    adesso - ultimaImmagineIl >= tempi.rinvioUltimaMs -> {
                        rimandate++
                        ultima.get()
                    }
                    else -> null
                }
                if (daMandare != null) {
                    mandaImmagine(daMandare)
                    // The loop goes straight back to the checks after sending, so the next frame
                    // goes out without waiting.
                    continue
                }
                synchronized(sveglia) {
                    // Si rilegge lo stato con il lucchetto in mano, così un fotogramma
                    // arrivato nel frattempo non passa senza svegliare nessuno.
                    if (avanti() && (inFrecce || !nuova.get() || !volo.puoMandare())) {
                        // The 100 ms cap bounds how late the silence check and the resend timer
                        // can run, since neither of them sends a notify.
                        sveglia.wait(100)
                    }
                }
            }
            esci()
        }

        /** Quando è partita l'ultima immagine. */
        @Volatile
        private var ultimaImmagineIl = 0L

        private fun mandaImmagine(jpeg: ByteArray) {
            // With nothing in flight, the silence clock starts at this send, so idle time before
            // it does not count as missing confirmations.
            if (volo.inVolo() == 0L) silenzioDa = System.currentTimeMillis()
            val idx = volo.prossimo()
            // In frecce l'immagine parte, ma non la si tiene in volo.
            if (inFrecce) volo.lasciaPerdere()
            val frame = Yunmo.immagine(jpeg, idx)
            ritardi.partita(idx, System.currentTimeMillis())
            val inUs = diario.adessoUs()
            try {
                scrivi(frame)
            } catch (e: IOException) {
                diario.immagineScritta(frame, inUs, false)
                throw e
            }
            diario.immagineScritta(frame, inUs, true)
            // The resend timer starts only after a completed write, so a slow write delays the
            // next resend.
            ultimaImmagineIl = System.currentTimeMillis()
        }

        /** Manda un comando, e lo racconta al diario. */
        private fun manda(p: ByteArray) {
            val inUs = diario.adessoUs()
            try {
                scrivi(p)
            } catch (e: IOException) {
                diario.mandato(p, inUs, false)
                throw e
            }
            diario.mandato(p, inUs, true)
        }

        private fun scrivi(p: ByteArray) {
            // While scrivoDa is non-zero, the reader's watchdog may close the socket, which makes
            // this write throw.
            scrivoDa = System.currentTimeMillis()
            try {
                uscita.write(p)
                uscita.flush()
            } finally {
                scrivoDa = 0
            }
        }

        /**
         * Se una scrittura è ferma da troppo tempo, chiude il socket. Non quando si
         * sta già chiudendo.
         */
        private fun guardaLaScrittura() {
            val fermoDa = scrivoDa
            // The watchdog does not interfere during shutdown. stop closes the socket itself.
            if (fermoDa == 0L || finendo) return
            val durataFerma = System.currentTimeMillis() - fermoDa
            // The check runs on every 1000 ms read timeout, so a stalled write is cut off after
            // roughly scritturaFermaMs plus up to one second, about 5–6 s with the defaults.
            if (durataFerma <= tempi.scritturaFermaMs) return
            diario.riga(Riga.SCRITTURA_FERMA, durataFerma)
            runCatching { s.close() }
        }

        /** Manda la fine in fila e chiude l'uscita, aspettando la lettura solo per poco. */
        private fun mandaLaFine() {
            Yunmo.FINE.forEach(::manda)
            fineMandata = true
            // shutdownOutput ends only the sending side, so the display's replies can still be
            // read during the short wait.
            runCatching { s.shutdownOutput() }
            runCatching { lettura?.join(ATTESA_DOPO_LA_FINE_MS) }
        }

        /**
         * Legge finché il socket non si chiude, su un filo suo, così sente le
         * risposte mentre si sta mandando.
         */
        private fun leggi() {
            try {
                val b = ByteArray(4096)
                // The read timeout wakes the reader every second, so the write watchdog also runs
                // when the display sends nothing.
                s.soTimeout = OGNI_QUANTO_GUARDO_LA_SCRITTURA_MS
                while (inCorso.get()) {
                    val n = try {
                        ingresso.read(b)
                    } catch (e: SocketTimeoutException) {
                        guardaLaScrittura()
                        continue
                    }
                    if (n < 0) throw IOException("il display ha chiuso il collegamento")
                    lettore.aggiungi(b, n).forEach(::capito)
                }
            } catch (t: Throwable) {
                // Se si sta chiudendo, l'errore viene dalla chiusura e non è una caduta.
                if (caduta == null && !finendo) caduta = t
                // Releasing the latch and waking the sender makes the main loop notice caduta at
                // once instead of waiting out a map timeout.
                mappa.countDown()
                synchronized(sveglia) { sveglia.notifyAll() }
            }
        }

        private fun capito(p: Yunmo.Pacchetto) {
            diario.arrivato(p)
            when (val a = ascolto.capisci(p)) {
                is Yunmo.Arrivo.Misura -> {
                    diario.riga(Riga.MISURA, a.larghezza, a.altezza, p.inChiaro())
                    if (a.larghezza != Yunmo.LARGHEZZA_DI_RIPIEGO || a.altezza != Yunmo.ALTEZZA_DI_RIPIEGO) {
                        diario.riga(Riga.MISURA_DIVERSA, a.larghezza, a.altezza)
                    }
                }

                is Yunmo.Arrivo.ConfermaMappa -> {
                    confermaLaMappa(p)
                }

                is Yunmo.Arrivo.Mappa -> {
                    // Una mappa dopo le frecce vuol dire che il display è tornato in mappa.
                    val eraInFrecce = inFrecce
                    if (eraInFrecce) tornaDalleFrecce(p)
                    // A map packet that ends the arrow period is not counted or logged as an extra
                    // map confirmation.
                    confermaLaMappa(p, raccontaSeDopo = !eraInFrecce)
                }

                is Yunmo.Arrivo.Frecce -> if (!inFrecce) {
                    inFrecce = true
                    // In-flight frames are dropped so the silence check does not fire while the
                    // display ignores images.
                    volo.lasciaPerdere()
                    diario.riga(Riga.FRECCE, p.inChiaro())
                    if (haMostrato) onVideoDisconnected?.invoke()
                }

                is Yunmo.Arrivo.ConfermaImmagine -> {
                    if (!volo.conferma(a.numero)) {
                        // Up to 20 out-of-place confirmations are logged one by one. The 20th also
                        // logs that later ones are only counted.
                        fuoriPosto++
                        if (fuoriPosto <= FUORI_POSTO_NEL_REGISTRO) diario.riga(
                            Riga.CONFERMA_FUORI_POSTO, a.numero, volo.mandate() - 1L
                        )
                        if (fuoriPosto == FUORI_POSTO_NEL_REGISTRO.toLong()) {
                            diario.riga(Riga.FUORI_POSTO_CONTATE, FUORI_POSTO_NEL_REGISTRO)
                        }
                        // An unexpected confirmation does not reset the silence clock and is not
                        // timed.
                        return
                    }
                    ritardi.confermata(a.numero, System.currentTimeMillis())
                    silenzioDa = System.currentTimeMillis()
                    if (!haMostrato) {
                        haMostrato = true
                        diario.riga(
                            Riga.PRIMA_CONFERMA,
                            a.numero,
                            System.currentTimeMillis() - apertoIl,
                            p.inChiaro()
                        )
                        if (!inFrecce) onVideoConnected?.invoke()
                    }
                    // A confirmation may have freed room in the window, so the sending loop is
                    // woken.
                    synchronized(sveglia) { sveglia.notifyAll() }
                }

                is Yunmo.Arrivo.Sconosciuto -> {
                    sconosciuti++
                    if (sconosciuti <= SCONOSCIUTI_NEL_REGISTRO) diario.riga(
                        Riga.SCONOSCIUTO, p.inChiaro()
                    )
                    if (sconosciuti == SCONOSCIUTI_NEL_REGISTRO.toLong()) diario.riga(
                        Riga.SCONOSCIUTI_CONTATI, SCONOSCIUTI_NEL_REGISTRO
                    )
                }
            }
        }

        /** Un pacchetto di mappa dopo le frecce: il display è tornato in mappa. */
        private fun tornaDalleFrecce(p: Yunmo.Pacchetto) {
            inFrecce = false
            diario.riga(Riga.TORNATO_IN_MAPPA, p.inChiaro())
            // The last frame is flagged as new so it goes out right after the arrows, instead of
            // after the resend delay. Nothing is flagged if no frame exists yet.
            nuova.set(ultima.get() != null)
            if (haMostrato) onVideoConnected?.invoke()
            synchronized(sveglia) { sveglia.notifyAll() }
        }

        /**
         * La prima conferma della mappa sblocca l'avvio. Le altre si raccontano, se
         * [raccontaSeDopo], ma solo le prime dieci.
         */
        private fun confermaLaMappa(p: Yunmo.Pacchetto, raccontaSeDopo: Boolean = true) {
            val chiara = p.inChiaro()
            val aAvvio = synchronized(avvio) {
                when {
                    // Only the first confirmation that arrives before the start is reported
                    // becomes the startup one. Every later one goes to the extra-confirmation
                    // branch.
                    confermaDellAvvio == null && !avvioRaccontato -> {
                        confermaDellAvvio = chiara; true
                    }

                    else -> false
                }
            }
            if (aAvvio) {
                mappa.countDown()
                return
            }
            if (!raccontaSeDopo) return
            altreMappe++
            if (altreMappe <= ALTRE_MAPPE_NEL_REGISTRO) diario.riga(Riga.ALTRA_CONFERMA_MAPPA, chiara)
            if (altreMappe == ALTRE_MAPPE_NEL_REGISTRO.toLong()) diario.riga(
                Riga.ALTRE_CONFERME_MAPPA_CONTATE, ALTRE_MAPPE_NEL_REGISTRO
            )
        }

        fun conti() = arrayOf<Any>(
            volo.mandate(),
            volo.confermate(),
            rimandate,
            lettore.storti,
            lettore.byteScartati,
            altreMappe,
            sconosciuti,
            fuoriPosto
        )

        @Synchronized
        fun contiDalRiepilogo(): Array<Any> {
            val (quanti, ritardoMedio, ritardoMassimo) = ritardi.leggi()
            return arrayOf(
                sostituite.get(), quanti, ritardoMedio, ritardoMassimo
            )
        }

        /** Scrive il riepilogo da quello precedente, e ricomincia a contare. */
        @Synchronized
        fun raccontaMinuto() {
            val adesso = System.currentTimeMillis()
            val mandateOra = volo.mandate()
            val conf = volo.confermate()
            val rimandateOra = rimandate
            val (quanti, ritardoMedio, ritardoMassimo) = ritardi.leggiEAzzera()
            // Seconds are rounded to the nearest whole second: 59 600 ms gives 60 and 59 400 ms
            // gives 59. The other values are differences since the previous summary.
            val valori = arrayOf<Any>(
                (adesso - letteIl + 500) / 1000,
                mandateOra - mandateLette,
                conf - confermateLette,
                rimandateOra - rimandateLette,
                sostituite.getAndSet(0),
                volo.inVolo(),
            )
            mandateLette = mandateOra
            confermateLette = conf
            rimandateLette = rimandateOra
            letteIl = adesso
            if (quanti > 0L) diario.riga(Riga.MINUTO, *valori, ritardoMedio, ritardoMassimo)
            else diario.riga(Riga.MINUTO_SENZA_RITARDI, *valori)
        }

        /** Racconta quello che non è ancora finito in un riepilogo. */
        @Synchronized
        private fun raccontaIlResto() {
            // The final summary is written only when something changed since the last one.
            if (volo.mandate() > mandateLette || volo.confermate() > confermateLette || sostituite.get() > 0) {
                raccontaMinuto()
            }
        }

        /** La sessione finisce qui: si racconta come, e si aspetta la lettura. */
        fun ferma() {
            raccontaIlResto()
            val c = caduta
            when {
                // Una caduta mentre non la si stava chiudendo.
                !finendo && inCorso.get() && c != null -> diario.riga(Riga.CADUTO, perche(c), *conti())

                else -> {
                    if (!fineMandata) diario.riga(Riga.FINE_NON_MANDATA, c?.let { perche(it) } ?: "-")
                    diario.riga(Riga.FINITO, *conti())
                }
            }
            runCatching { lettura?.join(1000L) }
        }
    }

    companion object {
        /** Ogni quanto la lettura si sveglia per guardare se la scrittura è ferma. */
        const val OGNI_QUANTO_GUARDO_LA_SCRITTURA_MS = 1000

        const val ATTESA_CHIUSURA_MS = 300L

        /** Quanto si aspetta la lettura dopo aver mandato la fine, e il filo dopo la chiusura. */
        const val ATTESA_DOPO_LA_FINE_MS = 100L

        /** Quanto [stop] aspetta il filo prima di chiudere il socket. */
        const val ATTESA_FINE_MS = 200L

        /** Quanti pacchetti sconosciuti vanno nel diario per ogni sessione. */
        const val SCONOSCIUTI_NEL_REGISTRO = 30

        /** Quante conferme fuori posto vanno nel diario per ogni sessione. */
        const val FUORI_POSTO_NEL_REGISTRO = 20

        /** Quante altre conferme della mappa vanno nel diario per ogni sessione. */
        const val ALTRE_MAPPE_NEL_REGISTRO = 10

        /** Il motivo in breve: il nome dell'errore e il suo messaggio, al più 160 caratteri. */
        fun perche(e: Throwable): String = "${e::class.java.simpleName}${e.message?.let { ": $it" } ?: ""}".take(160)

        /**
         * Se il sistema ha rifiutato il collegamento (EPERM).
         */
        fun legameRifiutato(e: Throwable): Boolean = e.message?.contains("EPERM") == true

        /**
         * Si collega, chiede la misura e torna il primo pacchetto atteso, o null.
         * Se il socket non si apre, l'errore va a [rifiutata].
         */
        fun sonda(
            indirizzo: String,
            apriSocket: () -> Socket,
            tempi: Tempi = Tempi(),
            porta: Int = Yunmo.PORTA,
            rifiutata: (Throwable) -> Unit = {},
        ): Yunmo.Pacchetto? {
            // Only a failure to create the socket reaches rifiutata. Connect and read errors just
            // make the probe return null.
            val s = runCatching { apriSocket() }
                .onFailure { rifiutata(it) }
                .getOrNull() ?: return null
            return try {
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(indirizzo, porta), tempi.sondaMs)
                s.getOutputStream().run {
                    write(Yunmo.CHIEDI_MISURA); flush()
                }
                val lettore = Yunmo.Lettore()
                val b = ByteArray(1024)
                val fine = System.currentTimeMillis() + tempi.sondaMs
                var trovato: Yunmo.Pacchetto? = null
                while (true) {
                    val manca = fine - System.currentTimeMillis()
                    if (manca <= 0) break
                    // Each read gets only the time that is left, so partial reads cannot stretch
                    // the probe beyond sondaMs (1500 ms by default).
                    s.soTimeout = manca.toInt()
                    val n = try {
                        s.getInputStream().read(b)
                    } catch (ignorato: SocketTimeoutException) {
                        break
                    }
                    if (n < 0) break
                    // Il primo pacchetto con uno dei comandi attesi.
                    trovato = lettore.aggiungi(b, n).firstOrNull { p ->
                        p.cmd == 50 || p.cmd == 51 || p.cmd == 160
                    }
                    if (trovato != null) break
                }
                trovato
            } catch (ignorato: IOException) {
                null
            } finally {
                // The probe socket is closed on every path, including a successful find.
                runCatching { s.close() }
            }
        }
    }
}
