package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Niente video, niente codec. Il display virtuale dipinge sulla superficie di un
 * [ImageReader] in formato RGBA, e ogni fotogramma arrivato viene copiato in una [Bitmap]
 * e compresso a JPEG.
 *
 * Tre regole per restare leggeri:
 *  1. solo l'ultimo fotogramma ha valore: quelli che arrivano più velocemente di quanto il
 *     telefono sappia comprimere vengono scartati subito (acquireLatestImage);
 *  2. un limite di [INTERVALLO_JPEG_MS] tra una compressione e la successiva;
 *  3. mai più di una compressione in attesa: quando parte, comprime l'immagine più recente.
 *
 * Il lavoro (Image -> Bitmap -> JPEG) gira su un HandlerThread dedicato, mai sul thread
 * principale; il JPEG finale esce come ByteArray verso [onFrame].
 *
 * La qualità JPEG non è fissa: la decide [QualitaJpeg] in base al peso delle immagini.
 */
class ScreenEncoder(
    private val projection: MediaProjection,
    private val width: Int,                  // larghezza delle immagini prodotte
    private val height: Int,                 // altezza delle immagini prodotte
    private val larghezzaSchermoReale: Int,  // schermo fisico del telefono
    private val altezzaSchermoReale: Int,
    taglio: Int,                        // quanto rifilare ai bordi
    allargamento: Int,                  // quanto ingrandire l'immagine
    margine: Int = 0,
    private val onEncoderMorto: (() -> Unit)? = null, // chiamato quando la cattura viene interrotta dal telefono
    private val onFrame: (ByteArray) -> Unit,          // riceve ogni JPEG compresso
) {

    private var filoJpeg: HandlerThread? = null
    private var maniJpeg: Handler? = null
    @Volatile private var lettore: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null

    // La proiezione si è fermata mentre l'encoder partiva o era acceso.
    @Volatile private var proiezioneMorta = false

    // Righe di registro già spese per pause e riprese del display.
    private var righeDelDisplay = 0

    @Volatile private var compositore: Compositore? = null

    @Volatile private var taglioInUso = taglio
    @Volatile private var allargamentoInUso = allargamento
    @Volatile private var margineInUso = margine

    @Volatile var onZonaVisibile: ((Boolean) -> Unit)? = null

    private val callbackHandler = Handler(Looper.getMainLooper())
    private var verificaRinviata: Runnable? = null   // l'ultima misura programmata, ancora da fare

    private val projectionCallback = object : MediaProjection.Callback() {

        override fun onStop() {
            running = false
            proiezioneMorta = true
            if (chiusuraDecisaDaNoi()) {
                EventLog.data(R.string.log_enc_cattura_chiusa_da_app)
            } else {
                EventLog.warn(R.string.log_enc_telefono_interrotto)
                // Avviso e fermata su un filo a parte, fuori dal thread del callback.
                Thread({
                    avvisaEncoderMorto()
                    stop()
                }, "kove-encoder-stop").apply { isDaemon = true }.start()
            }
        }

        override fun onCapturedContentResize(width: Int, height: Int) {
            ZonaRipresa.misurata(width, height)
        }

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
            // Repeated reports of the same visibility are ignored.
            if (ZonaRipresa.visibile == isVisible) return
            // This is read before visibilita(), so the check uses the state from before this
            // change.
            val unaSolaApp = ZonaRipresa.unaSolaApp
            ZonaRipresa.visibilita(isVisible)
            if (!isVisible && !unaSolaApp) {
                EventLog.data(R.string.log_dati_condivisione_una_app, ZonaRipresa.larghezza, ZonaRipresa.altezza)
            }
            EventLog.data(if (isVisible) R.string.log_srv_zona_visibile else R.string.log_srv_zona_non_visibile)
            onZonaVisibile?.invoke(isVisible)
        }
    }

    @Volatile private var displayInPausa = false

    private val displayCallback = object : VirtualDisplay.Callback() {
        override fun onPaused() {
            if (displayInPausa()) return
            displayInPausa = true
            if (!postoPerUnaRigaDelDisplay()) return
            EventLog.warn(R.string.log_enc_display_in_pausa)
        }

        override fun onResumed() {
            if (!displayInPausa) return
            displayInPausa = false
            if (!postoPerUnaRigaDelDisplay()) return
            EventLog.info(R.string.log_enc_display_ripreso)
        }

        override fun onStopped() {
            if (chiusuraDecisaDaNoi()) return
            EventLog.warn(R.string.log_enc_display_fermato)
        }
    }

    @Volatile private var running = false
    @Volatile private var chiusuraVoluta = false
    @Volatile private var chiusuraVolutaAllaMorte: Boolean? = null

    private val compresse = AtomicLong(0)
    private val rimandateAllaFine = AtomicLong(0)

    private val byteCompressi = AtomicLong(0)
    private val microsCompressione = AtomicLong(0)

    /**
     * This field, inSospeso, the canvas and the crop bitmap are touched only on the JPEG thread,
     * so they are not volatile.
     */
    private var ultimaCompressaIl = 0L      // elapsedRealtime
    private var inSospeso = false
    private val qualita = QualitaJpeg()

    private val discese = AtomicLong(0)
    private val risalite = AtomicLong(0)

    // Contatori del minuto in corso, azzerati a ogni racconto.
    private val minutoImmagini = AtomicLong(0)
    private val minutoByte = AtomicLong(0)
    private val minutoPiuPesante = AtomicInteger(0)
    private val minutoQualitaMin = AtomicInteger(Int.MAX_VALUE)
    private val minutoQualitaMax = AtomicInteger(0)

    private var tela: Bitmap? = null
    private var ritaglio: Bitmap? = null

    @Volatile private var erroreJpeg: String? = null

    fun segnalaChiusuraVoluta() {
        chiusuraVoluta = true
    }

    // Decisa la prima volta che serve e poi fissata.
    private fun chiusuraDecisaDaNoi(): Boolean {
        // The answer is fixed at the first call. A segnalaChiusuraVoluta that comes later does not
        // change how onStop and onStopped read the same shutdown.
        chiusuraVolutaAllaMorte?.let { return it }
        return chiusuraVoluta.also { chiusuraVolutaAllaMorte = it }
    }

    /** Prenota una riga di registro per il display. Se non ce ne sono più dice di no; la prima
     * volta che finiscono scrive una riga sull'altalena del display. */
    private fun postoPerUnaRigaDelDisplay(): Boolean {
        // With MAX_RIGHE_DEL_DISPLAY at 8, calls one to eight return true. The ninth writes the
        // see-saw line once and moves the counter to 9, and every later call returns false without
        // writing.
        if (righeDelDisplay >= MAX_RIGHE_DEL_DISPLAY) {
            if (righeDelDisplay == MAX_RIGHE_DEL_DISPLAY) {
                righeDelDisplay++
                EventLog.warn(R.string.log_enc_display_altalena)
            }
            return false
        }
        righeDelDisplay++
        return true
    }

    /** Avvisa chi ci ha creati che l'encoder è morto; un suo errore viene solo registrato. */
    private fun avvisaEncoderMorto() {
        val avviso = onEncoderMorto ?: return
        runCatching { avviso() }.onFailure {
            EventLog.data(R.string.log_enc_avviso_fine_video_fallito, it.javaClass.simpleName)
        }
    }

    fun getInCorso(): Boolean = running && lettore != null

    @Synchronized
    fun start(): Boolean {
        // An encoder that is already running counts as a successful start.
        if (running) {
            EventLog.data(R.string.log_enc_avvio_gia_acceso)
            return true
        }
        // Un avvio precedente potrebbe avere lasciato il filo di compressione ancora vivo
        if (filoJpeg?.isAlive == true) {
            EventLog.warn(R.string.log_enc_precedente_non_fermato)
            return false
        }
        // running resta false finché compositore e display non ci sono tutti.
        proiezioneMorta = false
        var avviato = false
        try {
            // 1) compressione su filo dedicato
            val th = HandlerThread("kove-jpeg").apply { start() }
            filoJpeg = th
            val mani = Handler(th.looper)
            maniJpeg = mani

            // 2) lettore di immagini in RGBA: niente MediaCodec, niente H.264
            val r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            lettore = r
            r.setOnImageAvailableListener(immagineArrivata, mani)
            EventLog.data(R.string.log_enc_jpeg_pronto, width, height, QualitaJpeg.PARTENZA, 10L)

            val superficie = r.surface

            // 3) misure della zona ripresa: si ricomincia da capo
            ZonaRipresa.dimentica()
            VerificaInquadratura.dimentica()

            // The callback is registered before createVirtualDisplay. Recent Android versions
            // reject creating the display otherwise.
            projection.registerCallback(projectionCallback, callbackHandler)

            // 4) il compositore mette l'immagine del display nel riquadro calcolato
            val inquadratura = calcolaInquadratura()
            val comp = Compositore(width, height, inquadratura, superficie)
            compositore = comp
            if (!comp.avvia()) {
                EventLog.error(R.string.log_enc_immagine_non_preparata)
                return false
            }
            EventLog.data(
                R.string.log_enc_immagine_centrata,
                inquadratura.larghezzaContenuto, inquadratura.altezzaContenuto,
                width, height
            )

            val display = creaDisplayVirtuale(projection, inquadratura.larghezzaIngresso, inquadratura.altezzaIngresso, comp.superficieIngresso)
            virtualDisplay = display

            // This runs before the null check as well. A missing display is recorded as an
            // unreadable size of -1.
            verificaMisuraIniziale(display, inquadratura)

            if (display == null) {
                EventLog.error(R.string.log_enc_immagine_non_preparata)
                EventLog.warn(R.string.log_enc_chiudi_altre_app)
                return false
            }

            // La proiezione può fermarsi già durante l'avvio.
            if (proiezioneMorta) {
                EventLog.warn(R.string.log_enc_fermato_in_partenza)
                EventLog.warn(R.string.log_enc_tocca_avvia)
                return false
            }

            // running becomes true only here, so frames that arrive during startup are dropped in
            // the listener.
            running = true
            avviato = true
            EventLog.ok(R.string.log_enc_avviato)
            EventLog.info(R.string.log_enc_resta_acceso)
            return true
        } catch (e: Exception) {
            EventLog.error(R.string.log_enc_avvio_fallito)
            EventLog.data(R.string.log_enc_dettaglio_eccezione, e.javaClass.simpleName, e.message ?: "-")
            EventLog.warn(R.string.log_enc_tocca_avvia)
            return false
        } finally {
            // Ogni uscita prima dell'avvio completo rilascia quanto preparato.
            if (!avviato) {
                running = false
                rilascia()
            }
        }
    }

    /**
     * Crea il display virtuale: prima pubblico, e se viene rifiutato uno solo in specchio.
     */
    private fun creaDisplayVirtuale(
        projection: MediaProjection,
        larghezza: Int,
        altezza: Int,
        superficie: Surface,
    ): VirtualDisplay? {
        try {
            // The public flag can be refused with an exception or a null display. The fallback
            // asks only for auto-mirroring.
            projection.createVirtualDisplay(
                NOME_DISPLAY, larghezza, altezza, DENSITA_DISPLAY,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                superficie, displayCallback, callbackHandler
            )?.let {
                EventLog.data(R.string.log_enc_display_pubblico)
                return it
            }
            EventLog.warn(R.string.log_enc_display_pubblico_rifiutato, "null")
        } catch (e: RuntimeException) {
            EventLog.warn(R.string.log_enc_display_pubblico_rifiutato, e.javaClass.simpleName)
        }
        return projection.createVirtualDisplay(
            NOME_DISPLAY, larghezza, altezza, DENSITA_DISPLAY,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            superficie, displayCallback, callbackHandler
        )
    }

    @Synchronized
    fun stop() {
        // When nothing is left to release, a repeated stop() does nothing. This applies to a stop
        // started from onStop after a call already made here.
        if (!running && lettore == null && virtualDisplay == null) return
        running = false
        rilascia()
        // This triggers onStop. By then everything is released, so the stop that onStop starts
        // returns at once.
        runCatching { projection.stop() }
        raccontaImmagini()
        EventLog.info(R.string.log_enc_fermato)
    }

    /**
     * Con i JPEG non ci sono parametri di flusso da reinviare: se l'encoder è fermo lo si registra.
     */
    @Suppress("unused")
    fun reinviaParametri() {
        if (!running) {
            EventLog.data(R.string.log_enc_video_aperto_invio_fermo)
        }
    }

    private fun calcolaInquadratura(): Inquadratura =
        Inquadrature.calcola(
            width, height, larghezzaSchermoReale, altezzaSchermoReale,
            taglioInUso, allargamentoInUso, margineInUso
        )

    /**
     * Applica l'inquadratura al riquadro del compositore in corsa. Se [definitivo], la registra
     * e programma una misura dopo il cambio.
     */
    @Synchronized
    fun applicaInquadratura(taglio: Int, allargamento: Int, margine: Int, definitivo: Boolean) {
        // Values are clamped to the ranges Inquadrature receives: 0 to 20 for crop and
        // enlargement, 0 to 15 for margin.
        taglioInUso = taglio.coerceIn(0, 20)
        allargamentoInUso = allargamento.coerceIn(0, 20)
        margineInUso = margine.coerceIn(0, 15)
        // Without a compositor the values are only kept. The next start uses them through
        // calcolaInquadratura.
        val comp = compositore ?: return
        val inquadratura = calcolaInquadratura()
        // Il riquadro si cambia sempre, a ogni regolazione.
        comp.impostaRiquadro(inquadratura)
        // Registro e misura soltanto per il valore definitivo.
        if (!definitivo) return
        EventLog.data(
            R.string.log_enc_inquadratura,
            inquadratura.larghezzaContenuto, inquadratura.altezzaContenuto,
            inquadratura.larghezzaIngresso, inquadratura.altezzaIngresso,
            (inquadratura.ritaglioVerticale * 100).toInt(),
            (inquadratura.ritaglioOrizzontale * 100).toInt(),
            allargamentoInUso, 20, inquadratura.ingrandimentoPercento
        )
        misuraDopo(comp)
    }

    /**
     * Dopo [ATTESA_VERIFICA_MS] chiede al compositore una misura, se dal cambio sono arrivati
     * fotogrammi. Una nuova richiesta sostituisce quella ancora in attesa.
     */
    private fun misuraDopo(comp: Compositore) {
        // Only the latest adjustment gets a measurement. The earlier one is removed before it
        // runs.
        verificaRinviata?.let { callbackHandler.removeCallbacks(it) }
        val dopo = Runnable {
            val stampati = comp.fotogrammiDalCambio()
            VerificaInquadratura.fotogrammiDopoRegolazione = stampati
            if (stampati > 0) comp.chiediMisura() else EventLog.data(R.string.log_comp_misura_niente)
        }
        verificaRinviata = dopo
        callbackHandler.postDelayed(dopo, ATTESA_VERIFICA_MS)
    }

    fun sondaNero(motivo: Int, davanti: Boolean, sempre: Boolean) {
        compositore?.chiediSonda(motivo, davanti, sempre)
    }

    fun stannoGuardando(si: Boolean) {
        compositore?.stannoGuardando(si)
    }

    /** Fotogrammi saltati dal compositore; `null` se il compositore non c'è. */
    fun fotogrammiSaltati(): Long? = compositore?.saltati()

    fun displayInPausa(): Boolean = displayInPausa

    /** Fotogrammi arrivati al compositore; `null` se il compositore non c'è. */
    fun fotogrammiArrivati(): Long? = compositore?.arrivati()

    /**
     * Legge la misura reale del display virtuale e la confronta con quella chiesta.
     */
    private fun verificaMisuraIniziale(display: VirtualDisplay?, inq: Inquadratura) {
        val misuraReale = runCatching {
            val display = display?.display
            val modo = display?.mode
            // The physical size from the mode is used first, then getRealSize. If both are zero or
            // fail, the result is null.
            if (modo != null && modo.physicalWidth > 0 && modo.physicalHeight > 0) {
                modo.physicalWidth to modo.physicalHeight
            } else {
                val p = android.graphics.Point()
                @Suppress("DEPRECATION")
                display?.getRealSize(p)
                if (p.x > 0 && p.y > 0) p.x to p.y else null
            }
        }.getOrNull()

        VerificaInquadratura.misura = VerificaInquadratura.Misura(
            inq.larghezzaIngresso,
            inq.altezzaIngresso,
            misuraReale?.first ?: -1,
            misuraReale?.second ?: -1,
        )
        if (misuraReale == null) {
            EventLog.data(R.string.log_enc_misura_non_leggibile)
        } else {
            EventLog.data(
                R.string.log_enc_misura_reale,
                inq.larghezzaIngresso, inq.altezzaIngresso, misuraReale.first, misuraReale.second
            )
        }
    }

    /**
     * Racconta le immagini compresse e i passi della qualità; `finora` sceglie le righe di
     * registro per una sessione ancora in corso.
     */
    internal fun raccontaImmagini(finora: Boolean = false) {
        val n = compresse.get()
        if (n == 0L && erroreJpeg == null) return // nessuna immagine e nessun errore: niente da dire
        // Integer averages: for example, 50 images and 1,536,000 bytes give 30 KB.
        val kbMedi = if (n > 0) byteCompressi.get() / n / 1024 else 0L
        val msMedi = if (n > 0) microsCompressione.get() / n / 1000 else 0L
        EventLog.data(
            if (finora) R.string.log_enc_immagini_finora else R.string.log_enc_immagini,
            n, rimandateAllaFine.get(), kbMedi, msMedi, erroreJpeg ?: "-"
        )
        if (n > 0) {
            EventLog.data(
                if (finora) R.string.log_enc_qualita_finora else R.string.log_enc_qualita_sessione,
                QualitaJpeg.PARTENZA, qualitaPiuBassa, discese.get(), risalite.get(), MAX_RIGHE_QUALITA
            )
        }
    }

    /**
     * Racconta il minuto appena passato e ne azzera i contatori.
     */
    internal fun raccontaMinuto() {
        // Each counter is read and reset in one step. The minimum goes back to Int.MAX_VALUE so
        // the first image of the next minute sets it.
        val n = minutoImmagini.getAndSet(0)
        val byte = minutoByte.getAndSet(0)
        val piuPesante = minutoPiuPesante.getAndSet(0)
        val qMin = minutoQualitaMin.getAndSet(Int.MAX_VALUE)
        val qMax = minutoQualitaMax.getAndSet(0)
        if (n == 0L) return // un minuto senza immagini non si racconta
        EventLog.data(
            R.string.log_enc_minuto_immagini,
            n,
            String.format(Locale.US, "%.1f", byte.toDouble() / n / 1000.0),
            String.format(Locale.US, "%.1f", piuPesante / 1000.0),
            qMin, qMax
        )
    }

    private fun copiaNellaTela(im: Image) {
        val plano = im.planes[0]
        // La riga del buffer può essere più larga dell'immagine: la tela prende la larghezza della riga.
        val larghezzaRiga = plano.rowStride / plano.pixelStride
        var t = tela
        // The canvas is rebuilt only when the row width or the height changes, so ordinary frames
        // reuse one bitmap. copyPixelsFromBuffer needs the bitmap to match the buffer. For
        // example, a rowStride of 2944 bytes with a pixelStride of 4 gives a canvas 736 pixels
        // wide, even when width is 720.
        if (t == null || t.width != larghezzaRiga || t.height != height) {
            t = Bitmap.createBitmap(larghezzaRiga, height, Bitmap.Config.ARGB_8888)
            tela = t
        }
        // The buffer is rewound so the copy always starts from the first pixel, whatever position
        // it was left at.
        plano.buffer.rewind()
        t.copyPixelsFromBuffer(plano.buffer)
    }

    private fun comprimiAdesso() {
        var t = tela ?: return
        // The pending flag and the posted runnable are cleared first, so a compression done here
        // is not followed by a second one for the same frame.
        inSospeso = false
        maniJpeg?.removeCallbacks(comprimiInSospeso)
        val inizio = android.os.SystemClock.elapsedRealtimeNanos()
        // Se la tela è più larga dell'immagine si ritaglia, senza scalare.
        if (t.width != width) {
            var taglia = ritaglio
            if (taglia == null) {
                taglia = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                ritaglio = taglia
            }
            android.graphics.Canvas(taglia).drawBitmap(
                t,
                android.graphics.Rect(0, 0, width, height),
                android.graphics.Rect(0, 0, width, height),
                null
            )
            t = taglia
        }
        // The same output buffer is reused for every image. reset() empties it without freeing its
        // 64 KB.
        uscitaJpeg.reset()
        // Si comprime alla qualità del momento.
        val qualitaUsata = qualita.qualita
        if (!t.compress(Bitmap.CompressFormat.JPEG, qualitaUsata, uscitaJpeg)) {
            // A failed compression records only the first error and leaves ultimaCompressaIl
            // unchanged, so the next frame tries again right away.
            if (erroreJpeg == null) erroreJpeg = "compress() ha restituito false"
            return
        }
        val jpeg = uscitaJpeg.toByteArray()
        ultimaCompressaIl = android.os.SystemClock.elapsedRealtime()
        compresse.incrementAndGet()
        byteCompressi.addAndGet(jpeg.size.toLong())
        microsCompressione.addAndGet((android.os.SystemClock.elapsedRealtimeNanos() - inizio) / 1000)
        contaNelMinuto(jpeg.size, qualitaUsata)
        qualita.dopo(jpeg.size, ultimaCompressaIl)?.let { scriviPassoDellaQualita(it) }
        // An error from onFrame is swallowed so it cannot stop the JPEG thread.
        runCatching { onFrame(jpeg) }
    }

    private val uscitaJpeg = java.io.ByteArrayOutputStream(64 * 1024)
    /**
     * It starts from the same PARTENZA that is logged as the starting quality.
     */
    @Volatile private var qualitaPiuBassa = QualitaJpeg.PARTENZA

    private fun contaNelMinuto(byte: Int, qualitaUsata: Int) {
        minutoImmagini.incrementAndGet()
        minutoByte.addAndGet(byte.toLong())
        minutoPiuPesante.accumulateAndGet(byte) { a, b -> maxOf(a, b) }
        minutoQualitaMin.accumulateAndGet(qualitaUsata) { a, b -> minOf(a, b) }
        minutoQualitaMax.accumulateAndGet(qualitaUsata) { a, b -> maxOf(a, b) }
    }

    private fun scriviPassoDellaQualita(c: QualitaJpeg.Cambio) {
        if (c.scende) discese.incrementAndGet() else risalite.incrementAndGet()
        if (c.qualita < qualitaPiuBassa) qualitaPiuBassa = c.qualita
        // Oltre MAX_RIGHE_QUALITA passi si contano soltanto, senza scriverli.
        if (discese.get() + risalite.get() > MAX_RIGHE_QUALITA) return
        val dimensione = String.format(Locale.US, "%.1f", c.byte / 1000.0)
        if (c.scende) {
            EventLog.data(R.string.log_enc_qualita_scende, c.qualita, dimensione, 34)
        } else {
            EventLog.data(R.string.log_enc_qualita_risale, c.qualita, 10L, 28, dimensione)
        }
    }

    private val immagineArrivata = ImageReader.OnImageAvailableListener { reader ->
        val esito = runCatching { reader.acquireLatestImage() }
        // Only the first error is kept, cut to 120 characters.
        esito.exceptionOrNull()?.let { if (erroreJpeg == null) erroreJpeg = "${it.javaClass.simpleName} ${it.message ?: "-"}".take(120) }
        val im = esito.getOrNull() ?: return@OnImageAvailableListener

        try {
            // This check is inside the try, so the image is closed even when it is dropped.
            if (!running) return@OnImageAvailableListener
            // Si copia subito: il lettore tiene al massimo due immagini.
            copiaNellaTela(im)
        } catch (e: Exception) {
            if (erroreJpeg == null) erroreJpeg = "${e.javaClass.simpleName} ${e.message ?: "-"}".take(120)
            return@OnImageAvailableListener
        } finally {
            // The image must always be closed. With maxImages at 2, unclosed images stop new
            // frames from arriving.
            im.close()
        }

        // Al più una compressione ogni INTERVALLO_JPEG_MS; prima di allora se ne tiene una sola in sospeso.
        val attesa = ultimaCompressaIl + INTERVALLO_JPEG_MS - android.os.SystemClock.elapsedRealtime()
        if (attesa <= 0) {
            comprimiAdesso()
        } else if (!inSospeso) {
            inSospeso = true
            maniJpeg?.postDelayed(comprimiInSospeso, attesa)
        }
    }

    private val comprimiInSospeso = Runnable {
        // inSospeso is checked again because a direct comprimiAdesso may already have served this
        // wait. running is checked because the encoder may have stopped in the meantime.
        if (inSospeso && running) {
            rimandateAllaFine.incrementAndGet()
            comprimiAdesso()
        }
    }

    private fun rilascia() {
        runCatching { virtualDisplay?.release() }
        virtualDisplay = null
        // A pending measurement would otherwise run on a compositor that has already stopped.
        verificaRinviata?.let { runCatching { callbackHandler.removeCallbacks(it) } }
        verificaRinviata = null
        runCatching { compositore?.ferma() }
        compositore = null
        lettore?.let {
            runCatching { it.setOnImageAvailableListener(null, null) }
            runCatching { it.close() }
        }
        lettore = null
        // This drops any pending compression before the thread is closed.
        maniJpeg?.removeCallbacksAndMessages(null)
        maniJpeg = null
        filoJpeg?.let {
            runCatching { it.quitSafely() }
            // Mai aspettare se stessi.
            if (it != Thread.currentThread()) runCatching { it.join(ATTESA_CHIUSURA_MS) }
        }
        filoJpeg = null
        // The callback is unregistered last, so an onStop that arrives during release is still
        // seen.
        runCatching { projection.unregisterCallback(projectionCallback) }
    }

    private companion object {
        private const val MAX_RIGHE_QUALITA = 40

        private const val NOME_DISPLAY = "BradaLiaMirror"
        private const val DENSITA_DISPLAY = 320
        private const val MAX_RIGHE_DEL_DISPLAY = 8

        private const val INTERVALLO_JPEG_MS = 100L // al più ~10 immagini al secondo
        private const val ATTESA_CHIUSURA_MS = 2000L // attesa massima per la fine del filo JPEG
        private const val ATTESA_VERIFICA_MS = 500L // ritardo della misura dopo un cambio di inquadratura
    }
}
