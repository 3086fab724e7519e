package it.bradalia.mirror

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * L'avvio dell'app, con Robolectric a fare da telefono (non è una prova: `mvn test -Dtest=Avvio`).
 * Fa solo la parte del telefono: una rete con Internet verificato, poi apre MirrorApp e
 * MainActivity, scrive i testi della schermata principale e ne salva l'immagine in target/avvio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Avvio {

    @Test
    fun avvia() {
        val app = RuntimeEnvironment.getApplication()
        val reti = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(reti).setNetworkCapabilities(reti.activeNetwork, internet)

        val schermata = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Il tempo di rispondere al server del forum (stato, prova, aggiornamenti).
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(100) }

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
}
