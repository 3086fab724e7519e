package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Schermo verticale 1080x2400 in un'immagine 640x480; il display virtuale lo disegna il test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LettoreSenzaCoda::class])
class CatturaTest {

    private val jpeg = LinkedBlockingQueue<ByteArray>()

    // Robolectric has no projection shadow: the hidden constructor with a do-nothing token.
    private val encoder = ScreenEncoder(
        MediaProjection(RuntimeEnvironment.getApplication(), IMediaProjection.Default()),
        640, 480, 1080, 2400, 20, 0, onFrame = { jpeg.add(it) })

    @After
    fun ferma() = encoder.stop()

    /** The compositor is private to the encoder: its input surface is what the virtual display gets. */
    private fun display(colore: Int, fasciaRossa: Boolean = false) {
        val comp = ScreenEncoder::class.java.getDeclaredField("compositore")
            .apply { isAccessible = true }.get(encoder) as Compositore
        val tela = comp.superficieIngresso.lockHardwareCanvas()
        tela.drawColor(colore)
        if (fasciaRossa) tela.drawRect(0f, 0f, tela.width.toFloat(), tela.height * 0.1f, Paint().apply { color = Color.RED })
        comp.superficieIngresso.unlockCanvasAndPost(tela)
    }

    private fun immagine(): Bitmap {
        val dati = jpeg.poll(10, TimeUnit.SECONDS)!!
        return BitmapFactory.decodeByteArray(dati, 0, dati.size)
    }

    private fun Bitmap.verde(x: Int, y: Int) = getPixel(x, y).let { Color.green(it) > 200 && Color.red(it) < 60 }
    private fun Bitmap.nero(x: Int, y: Int) = getPixel(x, y).let { Color.green(it) < 40 && Color.red(it) < 40 }

    private fun aspetta(fatto: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        while (!fatto() && System.currentTimeMillis() < fine) Thread.sleep(20)
        assertTrue(fatto())
    }

    @Test
    fun ilFotogrammaDelDisplayEsceComeJpegNelSuoRiquadro() {
        assertTrue(encoder.start())
        // A red band on the top 10%: the 20% crop removes it. The content is 360x480, x 140 to 500.
        display(Color.GREEN, fasciaRossa = true)
        val b = immagine()
        assertEquals(640 to 480, b.width to b.height)
        assertTrue(b.verde(320, 240) && b.verde(150, 2) && b.verde(490, 477))
        assertTrue(b.nero(130, 240) && b.nero(510, 240))
    }

    @Test
    fun unaRegolazioneRidisegnaSiMisuraELaSondaVedeIlNero() {
        assertTrue(encoder.start())
        display(Color.GREEN)
        immagine()
        assertFalse(FotogrammaVivo.nonMostraPiuLoSchermo())
        // Without the crop the still screen comes again at 216x480, x 212 to 428.
        encoder.applicaInquadratura(0, 0, 0, definitivo = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val b = immagine()
        assertTrue(b.nero(200, 240) && b.verde(224, 240))
        // Half a second after the change the drawing is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        aspetta { VerificaInquadratura.misura?.chiestaLarghezza == 216 }
        assertTrue(VerificaInquadratura.misura!!.combacia)

        display(Color.BLACK)
        encoder.sondaNero(R.string.log_srv_zona_non_visibile, davanti = false, sempre = false)
        aspetta { FotogrammaVivo.nonMostraPiuLoSchermo() }
    }
}
