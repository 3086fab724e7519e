package it.bradalia.mirror

import android.Manifest
import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.projection.IMediaProjection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/**
 * L'avvio dell'app, con Robolectric a fare da telefono (non è una prova: `mvn test -Dtest=Avvio`).
 * Il telefono dà una rete con Internet verificato, la moto abbinata, i permessi, il consenso alla
 * cattura e il disegno dello schermo; il resto lo fa l'app: MirrorApp, MainActivity, il servizio.
 * Si mette l'indirizzo di prova 127.0.0.1 nella casella nascosta, si preme Avvia, si scrivono i
 * testi della schermata e se ne salva l'immagine in target/avvio.png, poi si preme Ferma e Invia diagnosi.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LettoreSenzaCoda::class])
class Avvio {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun avvia() {
        val reti = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(reti).setNetworkCapabilities(reti.activeNetwork, internet)
        val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
        val moto = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")
        shadowOf(moto).setName("KY_ADV_DDCCBBAA")
        shadowOf(bluetooth).setEnabled(true)
        shadowOf(bluetooth).setBondedDevices(setOf(moto))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)

        val schermata = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        aspetta(3000)

        // L'indirizzo di prova: il dito fermo sulla versione apre la casella.
        val versione = schermata.findViewById<View>(R.id.txtVersione)
        versione.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        aspetta(5500)
        val casella = ShadowDialog.getLatestDialog() as AlertDialog
        (trova(casella.window!!.decorView) { it is EditText } as EditText).setText("127.0.0.1")
        casella.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        schermata.findViewById<View>(R.id.btnStartStop).performClick()
        aspetta(3000)
        // La richiesta di consenso, fra le schermate aperte (la pagina dei permessi si apre al primo avvio).
        val richiesta = generateSequence { shadowOf(schermata).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 }
        if (richiesta == null) println("Nessuna richiesta di consenso alla cattura")
        else {
            val token = Binder().apply { attachInterface(IMediaProjection.Default(), "android.media.projection.IMediaProjection") }
            val consenso = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
            shadowOf(schermata).receiveResult(richiesta.intent, Activity.RESULT_OK, consenso)
            val servizio = Robolectric.buildService(MirrorService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            // Il telefono disegna lo schermo nel display virtuale, come farebbe Android.
            val compositore = ScreenEncoder::class.java.getDeclaredField("compositore").apply { isAccessible = true }
            repeat(25) { giro ->
                if (giro == 10) regolaNelRiquadro()
                val superficie = (compositore.get(servizio.get().codifica) as? Compositore)?.superficieIngresso
                superficie?.lockHardwareCanvas()?.let { tela ->
                    schermata.window.decorView.draw(tela)
                    superficie.unlockCanvasAndPost(tela)
                }
                aspetta(200)
            }
            scriviEFotografa(schermata)
            schermata.findViewById<View>(R.id.btnStartStop).performClick()
            servizio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            aspetta(1500)
            println("Dopo Ferma: " + schermata.findViewById<TextView>(R.id.txtStatus).text)
            // Invia diagnosi: il registro va al server del forum.
            schermata.findViewById<View>(R.id.btnShareLog).performClick()
            aspetta(3000)
            ShadowDialog.getLatestDialog()?.let { scriviTesti(it.window!!.decorView) }
            return
        }
        scriviEFotografa(schermata)
    }

    /**
     * Il riquadro verde sopra le altre app: si apre, si toccano «Regola l'immagine» e la barra
     * dell'altezza come col dito, e se ne salva l'immagine in target/riquadro.png.
     */
    private fun regolaNelRiquadro() {
        val finestre = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        val riquadro = finestre.firstOrNull { it.findViewById<View>(R.id.cerchioChiuso) != null }
            ?: return println("Nessun riquadro verde")
        riquadro.findViewById<View>(R.id.cerchioChiuso).performClick()
        riquadro.findViewById<View>(R.id.btnRegolaWidget).performClick()
        fotografa(riquadro, 0, 0, "target/riquadro.png")
        val barra = riquadro.findViewById<SeekBar>(R.id.seekAltezza)
        val y = barra.height / 2f
        for ((azione, x) in listOf(MotionEvent.ACTION_DOWN to barra.width * 0.43f,
                MotionEvent.ACTION_MOVE to barra.width * 0.7f, MotionEvent.ACTION_UP to barra.width * 0.7f))
            barra.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), azione, x, y, 0))
        println("Riquadro verde aperto, barra a " + barra.progress + ": taglio " + Preferenze.taglio(app) +
            ", allargamento " + Preferenze.allargamento(app) + ", margine " + Preferenze.margine(app))
    }

    /** Fa girare il tempo del telefono, lasciando lavorare i fili dell'app. */
    private fun aspetta(ms: Long) {
        val fine = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun scriviEFotografa(schermata: Activity) {
        scriviTesti(schermata.window.decorView)
        val esatta = { lato: Int -> View.MeasureSpec.makeMeasureSpec(lato, View.MeasureSpec.EXACTLY) }
        fotografa(schermata.window.decorView, esatta(1080), esatta(2340), "target/avvio.png")
    }

    /** Disegna [vista] misurata con [larghezza] e [altezza] (MeasureSpec; 0: quanto le serve). */
    private fun fotografa(vista: View, larghezza: Int, altezza: Int, dove: String) {
        vista.measure(larghezza, altezza)
        vista.layout(0, 0, vista.measuredWidth, vista.measuredHeight)
        val immagine = Bitmap.createBitmap(vista.measuredWidth, vista.measuredHeight, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(immagine))
        File(dove).outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Immagine: $dove")
    }

    private fun scriviTesti(vista: View) {
        if (vista.visibility != View.VISIBLE) return
        if (vista is TextView && vista.text.isNotBlank()) println(vista.text)
        if (vista is ViewGroup) for (i in 0 until vista.childCount) scriviTesti(vista.getChildAt(i))
    }
}

/** La prima vista dentro [vista] (lei compresa) che è [giusta]. */
internal fun trova(vista: View, giusta: (View) -> Boolean): View? = if (giusta(vista)) vista
    else (vista as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { trova(g.getChildAt(it), giusta) } }
