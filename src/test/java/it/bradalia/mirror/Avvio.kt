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
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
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
            repeat(25) {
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

    /** Fa girare il tempo del telefono, lasciando lavorare i fili dell'app. */
    private fun aspetta(ms: Long) {
        val fine = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun scriviEFotografa(schermata: Activity) {
        val radice = schermata.window.decorView
        scriviTesti(radice)
        radice.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY))
        radice.layout(0, 0, 1080, 2340)
        val immagine = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)
        radice.draw(Canvas(immagine))
        File("target/avvio.png").outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Immagine della schermata: target/avvio.png")
    }

    private fun scriviTesti(vista: View) {
        if (vista.visibility != View.VISIBLE) return
        if (vista is TextView && vista.text.isNotBlank()) println(vista.text)
        if (vista is ViewGroup) for (i in 0 until vista.childCount) scriviTesti(vista.getChildAt(i))
    }

    private fun trova(vista: View, giusta: (View) -> Boolean): View? = if (giusta(vista)) vista
        else (vista as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { trova(g.getChildAt(it), giusta) } }
}
