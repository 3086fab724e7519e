package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Gli apparecchi Bluetooth collegati al telefono (cuffie, interfono), letti dai profili audio
 * per la diagnosi e per le cadute del collegamento.
 */
object ApparecchiBluetooth {

    private val PROFILI = intArrayOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)

    /** I profili che Android ci ha passato, per numero di profilo. */
    private val profili = ConcurrentHashMap<Int, BluetoothProfile>()

    @Volatile private var inAscolto = false
    @Volatile private var senzaPermesso = false

    /**
     * Comincia l'ascolto dei profili, una volta per processo. Ogni chiamata rilegge il permesso
     * BLUETOOTH_CONNECT, senza il quale da Android 12 gli apparecchi non si leggono.
     */
    fun avvia(context: Context) {
        val app = context.applicationContext
        senzaPermesso = Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(
            app, Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED
        if (inAscolto) return
        val adattatore = runCatching {
            (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        }.getOrNull() ?: return
        val ascolto = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profilo: Int, proxy: BluetoothProfile) { profili[profilo] = proxy }
            override fun onServiceDisconnected(profilo: Int) { profili.remove(profilo) }
        }
        // Ogni profilo si chiede da sé: basta che uno risponda.
        inAscolto = PROFILI.map { runCatching { adattatore.getProfileProxy(app, ascolto, it) }.getOrDefault(false) }.any { it }
    }

    fun inAscolto(): Boolean = inAscolto

    fun partitoSenzaPermesso(): Boolean = senzaPermesso

    /** Gli apparecchi collegati adesso, una volta sola anche se usano due profili. */
    private fun collegati(): List<BluetoothDevice> =
        profili.values.flatMap { runCatching { it.connectedDevices }.getOrDefault(emptyList()) }
            .distinctBy { it.address }

    /** I nomi degli apparecchi collegati, separati da virgole; vuoto se nessuno. */
    fun elenco(): String =
        collegati().joinToString(", ") { runCatching { it.name }.getOrNull() ?: it.address }

    fun quanti(): Int = collegati().size
}
