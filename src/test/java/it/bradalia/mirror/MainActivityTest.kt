/*
 * Drives MainActivity under Robolectric for three behaviours. The first is the paired-device
 * spinner, where only a display is saved. The second is the long press on the version that opens
 * the test-address box. The third is the explanation of a bike network without Internet, shown
 * only once. Setup marks the permissions page and the news as already shown, so neither dialog
 * gets in the way. Time moves only when aspetta advances the main looper, so dialogs, long-press
 * timers and periodic checks run only at those points.
 */
package it.bradalia.mirror

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** La schermata principale: la scelta della moto, la casella nascosta, la rete della moto senza Internet. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun prepara() {
        // Né la pagina dei permessi né le novità si aprono da sé.
        Preferenze.di(app).edit().putBoolean(Preferenze.PERMESSI_PRESENTATI, true)
            .putInt("novita_mostrate", Contributo.versioneInstallata(app)).commit()
    }

    /**
     * Advances the main looper clock by ms, running every task due in that span.
     */
    private fun aspetta(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun dallElencoSiSalvaIlDisplayENonUnAltroApparecchio() {
        val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
        val cassa = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66")
        shadowOf(cassa).setName("Cassa")
        shadowOf(bluetooth).setEnabled(true)
        // A paired speaker named Cassa is the only bonded device, so it must be listed but
        // refused.
        shadowOf(bluetooth).setBondedDevices(setOf(cassa))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val schermata = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // La ricerca vede il display, che non è abbinato.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"))
            .putExtra(BluetoothDevice.EXTRA_NAME, "KY_ADV_DDCCBBAA"))
        aspetta(100)
        val tendina = schermata.findViewById<Spinner>(R.id.spinnerMoto)
        fun scegli(nome: String) {
            // first throws if no row contains the name, which fails the test.
            val riga = (0 until tendina.count).first { nome in tendina.getItemAtPosition(it).toString() }
            // The touch comes before setSelection, so the selection follows a touch on the
            // spinner, as a user's choice would.
            tendina.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            tendina.setSelection(riga)
            aspetta(100)
        }

        scegli("Cassa")
        // Choosing a non-display shows the wrong-choice dialog and stores no code.
        assertTrue(mostra(R.string.scelta_sbagliata_titolo))
        assertFalse(CodiceMoto.esiste(app))
        scegli("KY_ADV_DDCCBBAA")
        // The bike code is built from the address without colons, lowercased and reversed byte by
        // byte: AA:BB:CC:DD:EE:FF becomes ffeeddccbbaa.
        assertEquals(app.getString(R.string.menu_codice_moto, SerialeMoto.codice("ffeeddccbbaa")),
            schermata.findViewById<TextView>(R.id.txtCodiceMoto).text.toString())
        assertEquals(View.VISIBLE, schermata.findViewById<View>(R.id.gruppoCodiceMoto).visibility)
    }

    @Test
    fun ilDitoFermoSullaVersioneApreLaCasellaDellIndirizzoDiProva() {
        val schermata = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val versione = schermata.findViewById<View>(R.id.txtVersione)
        val riga = schermata.findViewById<TextView>(R.id.txtIndirizzoProva)
        // Holds for ms, releases, then idles six seconds so any dialog or timer settles.
        fun premi(ms: Long) {
            versione.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            aspetta(ms)
            versione.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 1f, 1f, 0))
            aspetta(6_000)
        }
        fun salva(indirizzo: String) {
            // A 5.5 s hold opens the box, while the 300 ms press at the start opens nothing.
            premi(5_500)
            val casella = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            (trova(casella.window!!.decorView) { it is EditText } as EditText).setText(indirizzo)
            casella.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            aspetta(100)
        }

        premi(300)
        assertNull(ShadowDialog.getLatestDialog())
        salva("10.0.0.7")
        assertEquals("10.0.0.7", Preferenze.indirizzoDiProva(app))
        assertEquals(View.VISIBLE, riga.visibility)
        assertEquals(app.getString(R.string.avviso_indirizzo_prova, "10.0.0.7"), riga.text.toString())
        // An empty address clears the setting and hides the row.
        salva("")
        assertNull(Preferenze.indirizzoDiProva(app))
        assertEquals(View.GONE, riga.visibility)
    }

    @Test
    fun laReteDellaMotoSenzaInternetSiSpiegaUnaVolta() {
        // The maker is set to samsung, which selects the samsung-specific text checked below.
        ShadowBuild.setManufacturer("samsung")
        // Sul Wi-Fi della moto: gateway 192.168.4.1, telefono 192.168.4.2.
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0204A8C0; gateway = 0x0104A8C0 })
        val reti = app.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        shadowOf(reti).setActiveNetworkInfo(reti.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
        val wifi = reti.activeNetwork!!
        val senzaInternet = ShadowNetworkCapabilities.newInstance()
        // Only the Wi-Fi transport is set, with no INTERNET capability.
        shadowOf(senzaInternet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(reti).setNetworkCapabilities(wifi, senzaInternet)
        // Accanto, i dati mobili che dichiarano Internet.
        val dati = ShadowNetworkCapabilities.newInstance()
        shadowOf(dati).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(dati).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // A second network, cellular with INTERNET, is present alongside the Wi-Fi.
        shadowOf(reti).setNetworkCapabilities(reti.allNetworks.first { it != wifi }, dati)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The explanation appears already at setup.
        assertTrue(mostra(R.string.rete_bucata_testo_fermo_samsung))
        val finestra = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button dismisses the dialog.
        finestra.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Al controllo successivo la rete è ancora senza Internet, ma la finestra non torna.
        aspetta(MainActivity.RITMO_CONTROLLO_MS * 2)
        assertFalse(finestra.isShowing)
        // The latest dialog is still the same one, so no new dialog was created.
        assertEquals(finestra, ShadowDialog.getLatestDialog())
    }
}
