/*
 * Tests of the app's dialogue with the forum server, run against an HttpServer on a free loopback
 * port that the `kfmirror.server` property points to. Each test maps request paths to canned
 * answers and records every request as path, query and body. Replies come back on other threads,
 * so `aspetta` pumps the main looper until the expected screen or dialog appears. `mostra` checks
 * that the latest showing dialog contains a given string anywhere in its view tree.
 */
package it.bradalia.mirror

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** L'ultima finestra aperta mostra il testo [id]? */
internal fun mostra(id: Int): Boolean {
    // The recursion checks each TextView's text and descends into every ViewGroup. It returns
    // false when there is no dialog or it is not showing.
    val testo = RuntimeEnvironment.getApplication().getString(id)
    fun cerca(v: View): Boolean = (v as? TextView)?.text?.toString() == testo ||
        (v is ViewGroup && (0 until v.childCount).any { cerca(v.getChildAt(it)) })
    return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { cerca(it.window!!.decorView) } == true
}

/** Il dialogo col server del forum, contro un server HTTP locale aperto nel test. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /** Percorso → (codice, corpo) da rispondere. */
    private val risposte = ConcurrentHashMap<String, Pair<Int, String>>()
    /** Le domande arrivate: percorso, query e corpo. */
    private val arrivate = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    private lateinit var moto: String

    @Before
    fun prepara() {
        // Port 0 lets the system choose a free port, read back when setting the property.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A missing query is recorded as "null". A path with no canned answer gets 404 with "{}".
        server.createContext("/") { s ->
            arrivate += "${s.requestURI.path} ${s.requestURI.query} " + s.requestBody.readBytes().toString(Charsets.UTF_8)
            val (codice, corpo) = risposte[s.requestURI.path] ?: (404 to "{}")
            val b = corpo.toByteArray()
            // The declared length equals the body length, so the response has a fixed size.
            s.sendResponseHeaders(codice, b.size.toLong())
            s.responseBody.use { it.write(b) }
        }
        server.start()
        System.setProperty("kfmirror.server", "http://127.0.0.1:${server.address.port}")
        // The default network is validated but lacks INTERNET, which the diagnosis test relies on.
        rete(conInternet = false)
        // With the network id set, `CodiceMoto.di` returns a code, which the `!!` requires. The
        // permissions page and news are marked as already shown for the installed version.
        Preferenze.di(app).edit().putString("id_rete_moto", "aabbccddeeff")
            .putBoolean("permessi_presentati", true)
            .putInt("novita_mostrate", Contributo.versioneInstallata(app)).commit()
        moto = CodiceMoto.di(app)!!
    }

    @After
    fun chiudi() {
        // runCatching covers teardown after a test that already stopped the server.
        runCatching { server.stop(0) }
        System.clearProperty("kfmirror.server")
    }

    /**
     * Server.cSiArriva vuole una rete convalidata; per Server.siPuoMandare c'è internet solo se
     * dichiara anche INTERNET.
     */
    private fun rete(conInternet: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (conInternet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the current active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Fa girare il looper finché i fili delle richieste non hanno portato [fatto]. */
    private fun aspetta(fatto: () -> Boolean) {
        // An 8 s deadline, polled every 20 ms. On timeout the message shows the latest toast and
        // the requests that arrived.
        val fine = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle()
            if (fatto()) return
            Thread.sleep(20)
        }
        assertTrue("non arrivato: ${ShadowToast.getTextOfLatestToast()} $arrivate", fatto())
    }

    /**
     * URL-safe and unwrapped, the form the licence strings below use.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

    @Test
    fun rigaDellaProvaEUnaLicenzaSenzaChiave() {
        // Anche con una licenza per questa moto, senza la chiave del produttore resta la prova.
        risposte["/api/stato.php"] = 200 to
            """{"ok":true,"stato":"prova","giorni_rimasti":5,"licenza":"${b64(moto)}.${b64("firma")}"}"""
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val riga = attivita.findViewById<TextView>(R.id.txtProva)
        aspetta { riga.text == app.getString(R.string.prova_giorni, 5) }
        assertEquals(View.VISIBLE, riga.visibility)
        // The status request must carry this vehicle's code in a `moto` field.
        assertTrue(arrivate.any { it.startsWith("/api/stato.php") && "\"moto\":\"$moto\"" in it })
        // A string without the expected shape gives FORMATO. A well-formed licence for another
        // code gives MOTO.
        assertEquals(Licenza.Esito.FORMATO, Licenza.verifica(app, "niente", moto))
        assertEquals(Licenza.Esito.MOTO, Licenza.verifica(app, "${b64("KX-0000-0000")}.${b64("f")}", moto))
    }

    @Test
    fun provaFinitaApreIlPagamentoSenzaPagare() {
        risposte["/api/stato.php"] = 200 to """{"ok":true,"stato":"scaduta","giorni_rimasti":0}"""
        // Port 1 on loopback, so the payment link is only opened as an Intent, never fetched.
        risposte["/api/contributo.php"] = 200 to """{"ok":true,"url":"http://127.0.0.1:1/paga"}"""
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        aspetta { attivita.findViewById<TextView>(R.id.txtProva).text == app.getString(R.string.prova_finita) }
        attivita.findViewById<View>(R.id.btnStartStop).performClick()
        assertTrue(mostra(R.string.contributo_titolo_scaduta))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnPaga).performClick()
        aspetta { shadowOf(attivita).peekNextStartedActivity()?.dataString == "http://127.0.0.1:1/paga" }
        // The payment request asks for 2000 cents.
        assertTrue(arrivate.any { it.startsWith("/api/contributo.php") && "\"centesimi\":2000" in it })
        assertEquals(Contributo.Stato.SCADUTA, Contributo.stato(app))
    }

    @Test
    fun aggiornamentoBannerEBlocco() {
        // Version 99.0.0 exceeds the installed one, so the first check shows the update dialog.
        val offerta = """"aggiornamento":{"versione":"99.0.0","novita":"Di tutto","url":"http://127.0.0.1:1/apk"}"""
        risposte["/api/stato.php"] = 200 to """{"ok":true,$offerta}"""
        val controllo = Robolectric.buildActivity(MainActivity::class.java).setup()
        val attivita = controllo.get()
        aspetta { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.aggTitolo) != null }
        // Sotto la versione minima l'app si blocca. The answer changes before the resume: a resume
        // that comes while a check is still in flight gets that check's answer.
        risposte["/api/stato.php"] = 200 to """{"ok":true,"minima":990000,$offerta}"""
        // Pause then resume starts a new check that reads the raised minimum of 990000.
        controllo.pause().resume()
        // Checked before any looper pumping, so the block is already visible right after the
        // resume.
        assertEquals(View.VISIBLE, attivita.findViewById<View>(R.id.bloccoAggiornamento).visibility)
        aspetta { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.txtObbligo) != null }
        // The compulsory-update dialog cannot be dismissed.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
    }

    @Test
    fun diagnosiMandataEFallita() {
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sets the diagnosis reply code, taps share and waits for the dialog with the given title.
        fun manda(codice: Int, titolo: Int) {
            risposte["/api/diagnosi.php"] = codice to "ok"
            attivita.findViewById<View>(R.id.btnShareLog).performClick()
            aspetta { mostra(titolo) }
        }
        manda(200, R.string.diag_inviata_titolo)
        // The query carries moto and v, and the length over 200 shows the upload had content.
        assertTrue(arrivate.any { it.startsWith("/api/diagnosi.php moto=$moto&v=") && it.length > 200 })
        manda(403, R.string.diag_da_attivare_titolo)
        // Server irraggiungibile: la finestra dipende da se c'è internet.
        server.stop(0)
        manda(500, R.string.diag_senza_internet_titolo)
        rete(conInternet = true)
        manda(500, R.string.diag_fallita_titolo)
    }

    @Test
    fun firmaDiUnAltro() {
        val pm = app.packageManager
        val info = pm.getPackageInfo(app.packageName, 0)
        // A signing certificate different from the app's own, installed over the package info.
        info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("30820102")))
        }
        shadowOf(pm).installPackage(info)
        // Diagnosis signing reports false, and `controlla` opens the other-signature dialog.
        assertEquals(false, Firma.firmaPerLaDiagnosi(app))
        Firma.controlla(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(mostra(R.string.firma_altra_titolo))
    }
}
