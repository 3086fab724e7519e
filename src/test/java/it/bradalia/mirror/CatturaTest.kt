package it.bradalia.mirror

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CatturaTest {

    @Test
    fun dbg() {
        val th = android.os.HandlerThread("x").apply { start() }
        val r = android.media.ImageReader.newInstance(360, 800, android.graphics.PixelFormat.RGBA_8888, 2)
        val q = LinkedBlockingQueue<String>()
        r.setOnImageAvailableListener({ rr -> q.add(runCatching { rr.acquireLatestImage()?.let { "img ${it.width}x${it.height} ${it.planes[0].rowStride}" } ?: "null" }.getOrElse { "ex $it" }) }, android.os.Handler(th.looper))
        val t = r.surface.lockCanvas(null)
        t.drawColor(Color.GREEN)
        r.surface.unlockCanvasAndPost(t)
        println("DBG1 " + q.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun ilFotogrammaDelDisplayEsceComeJpegNelSuoRiquadro() {
        // Robolectric has no projection shadow: the hidden constructor with a do-nothing token.
        val proiezione = MediaProjection(RuntimeEnvironment.getApplication(), IMediaProjection.Default())
        val jpeg = LinkedBlockingQueue<ByteArray>()
        // Schermo verticale 1080x2400 con taglio 20: contenuto 360x480, da x = 140 a 500.
        val encoder = ScreenEncoder(proiezione, 640, 480, 1080, 2400, 20, 0, onFrame = { jpeg.add(it) })
        EventLog.init(RuntimeEnvironment.getApplication())
        assertTrue(encoder.start())
        // The compositor is private to the encoder: its input surface is what the virtual display gets.
        val comp = ScreenEncoder::class.java.getDeclaredField("compositore")
            .apply { isAccessible = true }.get(encoder) as Compositore
        val tela = comp.superficieIngresso.lockCanvas(null)
        tela.drawColor(Color.GREEN)
        // A red band on the top 10%: the 20% crop removes it.
        tela.drawRect(0f, 0f, tela.width.toFloat(), tela.height * 0.1f, Paint().apply { color = Color.RED })
        comp.superficieIngresso.unlockCanvasAndPost(tela)

        val dati = jpeg.poll(10, TimeUnit.SECONDS)
        println("DBG arrivati=${comp.arrivati()} saltati=${comp.saltati()} enc=${encoder.fotogrammiArrivati()} dalCambio=${comp.fotogrammiDalCambio()}")
        StatoGrafico.riepilogaSenzaChiudere()
        println(EventLog.logFile()!!.readText())
        encoder.segnalaChiusuraVoluta()
        encoder.stop()
        assertNotNull(dati)
        val b = BitmapFactory.decodeByteArray(dati, 0, dati.size)
        assertEquals(640 to 480, b.width to b.height)
        fun verde(x: Int, y: Int) = b.getPixel(x, y).let { Color.green(it) > 200 && Color.red(it) < 60 }
        fun nero(x: Int, y: Int) = b.getPixel(x, y).let { Color.green(it) < 40 && Color.red(it) < 40 }
        assertTrue(verde(320, 240) && verde(150, 2) && verde(490, 477))
        assertTrue(nero(130, 240) && nero(510, 240))
    }
}
