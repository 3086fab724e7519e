package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/**
 * Mette l'immagine del display virtuale nel riquadro dell'[Inquadratura].
 *
 * Il display virtuale dipinge su [superficieIngresso], la superficie di un [ImageReader] in RGBA.
 * Ogni fotogramma arrivato si copia in una [Bitmap] e si disegna con il [Canvas] hardware della
 * superficie [uscita] (quella del lettore dell'encoder): ritagliato, scalato nel riquadro al
 * centro dell'immagine [larghezza] x [altezza], nero attorno. Niente GL da scrivere: basta il Canvas.
 *
 * Tutto il lavoro gira su un HandlerThread suo; l'ultimo fotogramma resta, così una regolazione
 * o un nuovo spettatore ricevono subito un'immagine anche a schermo fermo.
 */
class Compositore(
    private val larghezza: Int,
    private val altezza: Int,
    inquadratura: Inquadratura,
    private val uscita: Surface,
) {

    lateinit var superficieIngresso: Surface
        private set

    private val dimensioneIngresso = inquadratura
    private var filo: HandlerThread? = null
    @Volatile private var mani: Handler? = null
    private var lettore: ImageReader? = null

    private val arrivati = AtomicLong(0)
    private val saltati = AtomicLong(0)
    private val dalCambio = AtomicLong(0)
    @Volatile private var guardando = true

    /**
     * These fields are touched only on the compositor thread: the frame in use, the last frame
     * (as wide as the buffer's row) and its real part without the row padding.
     */
    private var riquadro = inquadratura
    private var fotogramma: Bitmap? = null
    private val parteVera = Rect()
    private val pennello = Paint(Paint.FILTER_BITMAP_FLAG)

    /** Prepara il filo e il lettore d'ingresso; `false` se qualcosa non va. */
    fun avvia(): Boolean = try {
        val th = HandlerThread("kove-compositore").apply { start() }
        filo = th
        val m = Handler(th.looper)
        mani = m
        val r = ImageReader.newInstance(
            dimensioneIngresso.larghezzaIngresso, dimensioneIngresso.altezzaIngresso, PixelFormat.RGBA_8888, 2
        )
        lettore = r
        r.setOnImageAvailableListener(fotogrammaArrivato, m)
        superficieIngresso = r.surface
        true
    } catch (e: Exception) {
        EventLog.data(R.string.log_comp_avvio_fallito, e.javaClass.simpleName, e.message ?: "-")
        false
    }

    fun ferma() {
        lettore?.let { runCatching { it.setOnImageAvailableListener(null, null) } }
        mani = null
        filo?.let {
            runCatching { it.quitSafely() }
            // Mai aspettare se stessi.
            if (it != Thread.currentThread()) runCatching { it.join(ATTESA_CHIUSURA_MS) }
        }
        filo = null
        lettore?.let { runCatching { it.close() } }
        lettore = null
        StatoGrafico.riepiloga()
        FotogrammaVivo.riepiloga(SystemClock.elapsedRealtime())
    }

    /** Cambia il riquadro in corsa e ridisegna l'ultimo fotogramma con il riquadro nuovo. */
    fun impostaRiquadro(inquadratura: Inquadratura) {
        mani?.post {
            riquadro = inquadratura
            dalCambio.set(0)
            ridisegna()
        }
    }

    fun arrivati(): Long = arrivati.get()

    /** Fotogrammi arrivati e non disegnati: nessuno guardava, o il disegno è fallito. */
    fun saltati(): Long = saltati.get()

    /** Fotogrammi disegnati dall'ultimo [impostaRiquadro]. */
    fun fotogrammiDalCambio(): Long = dalCambio.get()

    /** Quando nessuno guarda i fotogrammi si contano e non si disegnano; al ritorno si ridisegna l'ultimo. */
    fun stannoGuardando(si: Boolean) {
        if (guardando == si) return
        guardando = si
        if (si) mani?.post { ridisegna() }
    }

    /**
     * Misura il contenuto come lo disegna adesso il riquadro: lo si ridisegna su una bitmap e si
     * cerca il rettangolo che non è nero. Il risultato va in [VerificaInquadratura.misura].
     * Un bordo nero nello schermo del telefono lo fa sembrare più piccolo.
     */
    fun chiediMisura() {
        mani?.post {
            if (fotogramma == null) return@post
            val inq = riquadro
            val prova = Bitmap.createBitmap(larghezza, altezza, Bitmap.Config.ARGB_8888)
            dipingi(Canvas(prova))
            val (l, a) = misuraNonNero(prova)
            prova.recycle()
            VerificaInquadratura.misura = VerificaInquadratura.Misura(inq.larghezzaContenuto, inq.altezzaContenuto, l, a)
            EventLog.data(R.string.log_comp_misura, inq.larghezzaContenuto, inq.altezzaContenuto, l, a, dalCambio.get())
        }
    }

    /**
     * Guarda se l'ultimo fotogramma arrivato è tutto nero e lo dice a [FotogrammaVivo]. Scrive nel
     * registro quando il verdetto cambia, o sempre se [sempre]. [motivo] è la stringa del perché,
     * [davanti] se l'app è in primo piano.
     */
    fun chiediSonda(motivo: Int, davanti: Boolean, sempre: Boolean) {
        mani?.post {
            val app = EventLog.Res(if (davanti) R.string.log_app_davanti else R.string.log_app_dietro)
            val f = fotogramma
            if (f == null) {
                EventLog.data(R.string.log_comp_sonda_vuota, EventLog.Res(motivo), app)
                return@post
            }
            val nero = tuttoNero(f)
            val cambiato = FotogrammaVivo.sonda(nero, SystemClock.elapsedRealtime())
            if (cambiato || sempre) {
                EventLog.data(
                    if (nero) R.string.log_comp_sonda_nera else R.string.log_comp_sonda_viva,
                    EventLog.Res(motivo), app, arrivati.get()
                )
            }
        }
    }

    private val fotogrammaArrivato = ImageReader.OnImageAvailableListener { r ->
        val im = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@OnImageAvailableListener
        arrivati.incrementAndGet()
        val copiato = try {
            copia(im)
            true
        } catch (e: Exception) {
            StatoGrafico.errore(e)
            false
        } finally {
            // Con due immagini al più, una non chiusa ferma gli arrivi.
            im.close()
        }
        if (!copiato) {
            salta()
            return@OnImageAvailableListener
        }
        FotogrammaVivo.arrivato(SystemClock.elapsedRealtime())
        if (guardando) disegna() else salta()
    }

    private fun copia(im: Image) {
        val piano = im.planes[0]
        // La riga del buffer può essere più larga dell'immagine: la bitmap prende la larghezza della riga.
        val larghe = piano.rowStride / piano.pixelStride
        var f = fotogramma
        if (f == null || f.width != larghe || f.height != im.height) {
            f = Bitmap.createBitmap(larghe, im.height, Bitmap.Config.ARGB_8888)
            fotogramma = f
        }
        piano.buffer.rewind()
        f.copyPixelsFromBuffer(piano.buffer)
        parteVera.set(0, 0, im.width, im.height)
    }

    private fun salta() {
        saltati.incrementAndGet()
        StatoGrafico.saltato()
    }

    private fun ridisegna() {
        if (fotogramma != null && guardando) disegna()
    }

    private fun disegna() {
        val inizio = SystemClock.elapsedRealtimeNanos()
        try {
            val tela = uscita.lockHardwareCanvas()
            try {
                dipingi(tela)
            } finally {
                uscita.unlockCanvasAndPost(tela)
            }
        } catch (e: Exception) {
            StatoGrafico.errore(e)
            salta()
            return
        }
        dalCambio.incrementAndGet()
        StatoGrafico.disegnato((SystemClock.elapsedRealtimeNanos() - inizio) / 1000)
    }

    /** Nero dappertutto, e l'ultimo fotogramma ritagliato e scalato nel riquadro al centro. */
    private fun dipingi(tela: Canvas) {
        tela.drawColor(Color.BLACK)
        val f = fotogramma ?: return
        val inq = riquadro
        val l = parteVera.width()
        val a = parteVera.height()
        val sorgente = Rect(
            (l * inq.ritaglioOrizzontale).roundToInt(),
            (a * inq.ritaglioVerticale).roundToInt(),
            (l * (1 - inq.ritaglioOrizzontale)).roundToInt(),
            (a * (1 - inq.ritaglioVerticale)).roundToInt(),
        )
        val x = (larghezza - inq.larghezzaContenuto) / 2
        val y = (altezza - inq.altezzaContenuto) / 2
        tela.drawBitmap(f, sorgente, Rect(x, y, x + inq.larghezzaContenuto, y + inq.altezzaContenuto), pennello)
    }

    /** Un punto è nero se nessuno dei tre colori supera [SOGLIA_NERO]. */
    private fun nero(colore: Int): Boolean =
        Color.red(colore) <= SOGLIA_NERO && Color.green(colore) <= SOGLIA_NERO && Color.blue(colore) <= SOGLIA_NERO

    /** Larghezza e altezza del rettangolo che contiene tutti i punti non neri; 0 x 0 se è tutto nero. */
    private fun misuraNonNero(b: Bitmap): Pair<Int, Int> {
        val l = b.width
        val a = b.height
        val punti = IntArray(l * a)
        b.getPixels(punti, 0, l, 0, 0, l, a)
        var x0 = l
        var y0 = a
        var x1 = -1
        var y1 = -1
        for (y in 0 until a) for (x in 0 until l) {
            if (nero(punti[y * l + x])) continue
            if (x < x0) x0 = x
            if (x > x1) x1 = x
            if (y < y0) y0 = y
            if (y > y1) y1 = y
        }
        return if (x1 < 0) 0 to 0 else (x1 - x0 + 1) to (y1 - y0 + 1)
    }

    /** Guarda [PUNTI_SONDA] x [PUNTI_SONDA] punti sparsi sulla parte vera del fotogramma. */
    private fun tuttoNero(f: Bitmap): Boolean {
        for (i in 0 until PUNTI_SONDA) for (j in 0 until PUNTI_SONDA) {
            val x = parteVera.width() * (2 * i + 1) / (2 * PUNTI_SONDA)
            val y = parteVera.height() * (2 * j + 1) / (2 * PUNTI_SONDA)
            if (!nero(f.getPixel(x, y))) return false
        }
        return true
    }

    private companion object {
        private const val ATTESA_CHIUSURA_MS = 2000L // attesa massima per la fine del filo
        private const val SOGLIA_NERO = 16
        private const val PUNTI_SONDA = 16
    }
}
