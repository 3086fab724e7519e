/*
 * Robolectric tests of the mirroring service and its display link. A start carrying a projection
 * token makes the service connect to a loopback server on Yunmo.PORTA, which stands in for the
 * display. The test then plays the display's side of the envelope protocol: it answers the size
 * request, confirms the map, receives a JPEG frame, acknowledges it, and checks that stopping ends
 * with the closing pair. Other tests cover a start without consent, the overlay window with its
 * dark veil, and a Display625X restart while an old connect is still blocked. `avvioConConsenso`
 * and `ferma` build the start and stop intents that every service test shares.
 */
package it.bradalia.mirror

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.DataInputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.atomic.AtomicBoolean

/** Il consenso alla cattura come lo dà Android: un token di proiezione nell'Intent, dato al servizio. */
internal fun avvioConConsenso(): Intent {
    // The address is saved before the Intent is built, so the service already reads the loopback
    // address when it starts.
    val app = RuntimeEnvironment.getApplication()
    // The display of every run is the test address, never the bike's.
    Preferenze.di(app).edit().putString(Preferenze.INDIRIZZO_DISPLAY_PROVA, "127.0.0.1").apply()
    // The Binder answers for the IMediaProjection descriptor with a local default implementation.
    // Unwrapping it as a media projection then yields an object without a system service behind
    // it.
    val token = Binder().apply { attachInterface(IMediaProjection.Default(), "android.media.projection.IMediaProjection") }
    // The token goes under the extra key that the platform's projection result data uses.
    val dati = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    // The `senzaConsenso...` test shows that a start without `codice_esito` and `dati_esito`
    // fails.
    return Intent(app, MirrorService::class.java).setAction(MirrorService.AVVIA)
        .putExtra("codice_esito", Activity.RESULT_OK).putExtra("dati_esito", dati)
}

/** Ferma il servizio come MainActivity. */
internal fun ServiceController<MirrorService>.ferma() {
    // Flags are 0 and startId is 2, which differs from the startId 1 the tests use for the start.
    withIntent(Intent(RuntimeEnvironment.getApplication(), MirrorService::class.java).setAction(MirrorService.FERMA)).startCommand(0, 2)
}

/**
 * NATIVE graphics mode lets the test lock and post a real hardware canvas on the compositor's
 * surface. The shadows list swaps in LettoreSenzaCoda for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LettoreSenzaCoda::class])
class MirrorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null in tests that build their own controller. Set where the service should be stopped after
     * the test.
     */
    private var servizio: ServiceController<MirrorService>? = null

    @After
    fun chiudi() {
        // `inEsecuzione` is read from the companion, so a service left running would carry its
        // state into the next test.
        if (MirrorService.inEsecuzione) servizio?.ferma()
    }

    /** Una busta del display: il comando e il contenuto (per le immagini, i blocchi da 32 byte). */
    private fun DataInputStream.busta(): Pair<Int, ByteArray> {
        // Sync waits for four consecutive 0xFE bytes, and any other byte resets the count. Bytes
        // before an envelope are therefore skipped.
        var fe = 0
        while (fe < 4) fe = if (readUnsignedByte() == 0xFE) fe + 1 else 0
        val cmd = readUnsignedByte()
        // The length is big-endian. The byte after it (the sum of the two length halves) is read
        // and not checked.
        val lunghezza = readUnsignedShort()
        readUnsignedByte()
        // For images the length counts 32-byte blocks: a length of 40 means 1280 bytes to read.
        val contenuto = ByteArray(if (cmd == 0x1D) lunghezza * 32 else lunghezza)
        readFully(contenuto)
        // Only non-image envelopes carry a trailing sum byte, which is discarded unverified.
        if (cmd != 0x1D) readUnsignedByte()
        return cmd to contenuto
    }

    @Test
    fun loSchermoVaAlDisplayInJpegEAllaFineArrivaLaSequenzaDiChiusura() {
        // Backlog 1 on loopback only. The 10 s timeout makes accept fail instead of hanging if the
        // service never connects.
        ServerSocket(Yunmo.PORTA, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 10_000
            servizio = Robolectric.buildService(MirrorService::class.java, avvioConConsenso()).create().startCommand(0, 1)
            assertTrue(MirrorService.inEsecuzione)
            val s = server.accept().apply { soTimeout = 10_000 }
            val dentro = DataInputStream(s.getInputStream())
            val fuori = s.getOutputStream()
            // The display answers the size request and confirms the map.
            assertEquals(0xB0, dentro.busta().first)
            fuori.write(Yunmo.busta(0x32, byteArrayOf(0, 0, 0, 0, 2, 128.toByte(), 1, 224.toByte())))
            // The service's next envelope must be an A0 whose first content byte is 6, answered by
            // a 0x33 carrying the same 6.
            assertEquals(0xA0 to 6, dentro.busta().let { it.first to it.second[0].toInt() })
            fuori.write(Yunmo.busta(0x33, byteArrayOf(6)))

            // What the virtual display would paint: a green screen.
            val comp = ScreenEncoder::class.java.getDeclaredField("compositore")
                .apply { isAccessible = true }.get(servizio!!.get().codifica) as Compositore
            // The compositor is read by reflection from the encoder's private field. Painting its
            // input surface green stands in for what the projection would draw.
            val tela = comp.superficieIngresso.lockHardwareCanvas()
            tela.drawColor(Color.GREEN)
            comp.superficieIngresso.unlockCanvasAndPost(tela)

            val (cmd, immagine) = dentro.busta()
            assertEquals(0x1D, cmd)
            // Header: the jpeg's length, then the jpeg itself from byte 32.
            val lungo = (0..3).sumOf { (immagine[it].toInt() and 0xFF) shl (8 * it) }
            assertTrue(lungo > 100)
            // FF D8 is the JPEG start-of-image marker, expected right after the 32-byte header.
            assertEquals(0xFF to 0xD8, (immagine[32].toInt() and 0xFF) to (immagine[33].toInt() and 0xFF))
            // The acknowledgement echoes header bytes 8..11 (the frame number) after a leading 0.
            fuori.write(Yunmo.busta(0xA0, byteArrayOf(0, immagine[8], immagine[9], immagine[10], immagine[11])))
            fuori.flush()

            servizio!!.ferma()
            assertFalse(MirrorService.inEsecuzione)
            // Whatever was still in flight, the last two envelopes are the end sequence.
            val arrivate = mutableListOf<ByteArray>()
            // Envelopes are read until the stream ends or times out; runCatching turns that
            // failure into the end of the loop. Each entry is the command byte followed by the
            // content.
            runCatching { while (true) arrivate += dentro.busta().let { byteArrayOf(it.first.toByte()) + it.second } }
            // Frames may still arrive after the stop, so only the last two envelopes are checked:
            // A0 2, then A0 5.
            assertArrayEquals(byteArrayOf(0xA0.toByte(), 2), arrivate[arrivate.size - 2])
            assertArrayEquals(byteArrayOf(0xA0.toByte(), 5), arrivate.last())
        }
    }

    @Test
    fun senzaConsensoNonParteEConta() {
        val senza = Intent(app, MirrorService::class.java).setAction(MirrorService.AVVIA)
        // The Intent has the start action but no result code or data.
        val controller = Robolectric.buildService(MirrorService::class.java, senza).create().startCommand(0, 1)
        assertFalse(MirrorService.inEsecuzione)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Robolectric gives each test fresh preferences, so one failed start leaves exactly 1.
        assertEquals(1, Preferenze.di(app).getInt("trg_avvii_falliti", 0))
    }

    @Test
    fun ilRiquadroVerdeCompareScurisceEASessioneFinitaSparisce() {
        // Overlay permission is granted first; `finestraSchermoRiuscita` must then report success.
        ShadowSettings.setCanDrawOverlays(true)
        servizio = Robolectric.buildService(MirrorService::class.java, avvioConConsenso()).create().startCommand(0, 1)
        assertEquals(true, MirrorService.finestraSchermoRiuscita)
        // A lambda so each call re-reads the window manager's current view list.
        val finestre = { Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views }
        val riquadro = finestre().single()
        assertTrue((riquadro.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // The dark-screen button adds a window over everything; its first touch takes it away.
        riquadro.findViewById<TextView>(R.id.btnScuroWidget).performClick()
        // The veil is the last window added, above the frame.
        val velo = finestre().last()
        assertTrue(Preferenze.di(app).getBoolean(Preferenze.BUIO_IN_CORSO, false))
        // A single ACTION_DOWN is enough to remove the veil and clear the BUIO_IN_CORSO mark.
        velo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(listOf(riquadro), finestre())
        assertFalse(Preferenze.di(app).contains(Preferenze.BUIO_IN_CORSO))

        // Left dark at the end of the session: the window and the mark go.
        riquadro.findViewById<TextView>(R.id.btnScuroWidget).performClick()
        // The veil is on again here, so the stop alone must remove both windows and the mark.
        servizio!!.ferma()
        assertTrue(finestre().isEmpty())
        assertFalse(Preferenze.di(app).contains(Preferenze.BUIO_IN_CORSO))
    }

    @Test
    fun startDopoStopConIlFiloVecchioAncoraNelCollegarsiTieneUnFiloSolo() {
        // Each connect records its calling thread. Only the first sleeps 800 ms, and every connect
        // fails, so the retry loop keeps calling every 50 ms.
        val fili = mutableListOf<Thread>()
        val primo = AtomicBoolean(true)
        val socket = {
            object : Socket() {
                override fun connect(endpoint: SocketAddress?, timeout: Int) {
                    synchronized(fili) { fili += Thread.currentThread() }
                    // The first connect outlasts stop's waits, as one blocked on a slow network.
                    if (primo.getAndSet(false)) Thread.sleep(800)
                    throw ConnectException()
                }
            }
        }
        val diario = object : Display625X.Diario { override fun riga(cosa: Display625X.Riga, vararg valori: Any?) {} }
        // Fixed address, the failing socket factory, a diary that drops every line, and a 50 ms
        // retry interval.
        val display = Display625X({ "127.0.0.1" }, socket, diario, Display625X.Tempi(ritentativoMs = 50))
        display.start()
        // Stop and restart only once the first thread is inside its slow connect.
        while (synchronized(fili) { fili.isEmpty() }) Thread.sleep(10)
        display.stop()
        display.start()
        // 1200 ms outlasts the first thread's 800 ms sleep and leaves the new thread time for
        // several retries.
        Thread.sleep(1200)
        display.stop()
        // After the restart only one thread tries to connect.
        assertEquals(1, synchronized(fili) { fili.drop(1).toSet().size })
    }
}
