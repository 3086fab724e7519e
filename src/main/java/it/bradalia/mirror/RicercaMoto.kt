package it.bradalia.mirror

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock

import androidx.core.content.ContextCompat

import java.util.HashSet
import java.util.LinkedHashMap

/**
 * La ricerca Bluetooth dei display: giri di ricerca ripetuti finché non la si ferma, con l'elenco
 * dei dispositivi visti e l'esito complessivo.
 */
class RicercaMoto(private val context: Context) {

    /** Un dispositivo visto durante la ricerca. */
    data class Trovato(val nome: String, val mac: String)

    /** Perché la ricerca non è disponibile. */
    enum class Ostacolo {
        NESSUNO,
        /** Android precedente all'API 31. */
        ANDROID_VECCHIO,
        PERMESSO_NEGATO,
        BLUETOOTH_SPENTO,
    }

    /** Che cosa ha prodotto la ricerca finora. */
    enum class Esito { NON_CERCATO, NESSUN_DISPLAY, DISPLAY_VISTO }

    var onCambiato: (() -> Unit)? = null

    private val orologio = Handler(Looper.getMainLooper())
    private var inCorso = false
    private var giroPartitoIl = 0L
    // MAC -> nome dei dispositivi visti
    private val visti = LinkedHashMap<String, String>()
    // MAC dei display già scritti nel log: ognuno si scrive una volta sola
    private val scritti = HashSet<String>()

    fun disponibile(): Boolean = perche() == Ostacolo.NESSUNO

    /**
     * Kept in order of first sighting. A renamed MAC keeps its place.
     */
    fun trovati(): List<Trovato> = visti.map { Trovato(it.value, it.key) }

    fun perche(): Ostacolo {
        if (Build.VERSION.SDK_INT < 31) return Ostacolo.ANDROID_VECCHIO
        if (!permessoRicerca()) return Ostacolo.PERMESSO_NEGATO
        val acceso = try {
            adattatore()?.isEnabled == true
        } catch (e: Throwable) {
            false
        }
        return if (acceso) Ostacolo.NESSUNO else Ostacolo.BLUETOOTH_SPENTO
    }

    fun avvia() {
        // Calling it again while a search is running does nothing.
        if (inCorso || !disponibile()) return
        val filtro = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_NAME_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(context, ricevitore, filtro, ContextCompat.RECEIVER_EXPORTED)
        inCorso = true
        // The receiver is registered and inCorso set first, so that ferma() can undo both if the
        // first round fails to start.
        if (cerca()) EventLog.info(R.string.log_ricerca_avviata) else ferma()
    }

    fun ferma() {
        // Removed before the inCorso check, so a pending restart is cancelled in every case.
        orologio.removeCallbacks(ripartenza)
        if (!inCorso) return
        inCorso = false
        try {
            context.unregisterReceiver(ricevitore)
        } catch (e: Throwable) {
            // ricevitore già tolto
        }
        try {
            adattatore()?.cancelDiscovery()
        } catch (e: Throwable) {
            // la ricerca non si può annullare: si va avanti
        }
        EventLog.info(R.string.log_ricerca_finita, visti.size)
    }

    /** Svuota l'elenco dei dispositivi visti. */
    fun dimentica() {
        // No callback when there is nothing to clear.
        if (visti.isEmpty()) return
        visti.clear()
        onCambiato?.invoke()
    }

    private fun cerca(): Boolean {
        val partita = try {
            adattatore()?.startDiscovery() == true
        } catch (e: Throwable) {
            // di solito il permesso BLUETOOTH_SCAN non c'è più
            EventLog.error(R.string.log_ricerca_permesso)
            return false
        }
        // giroPartitoIl is only updated when a round really starts.
        if (partita) giroPartitoIl = SystemClock.elapsedRealtime()
        else EventLog.warn(R.string.log_ricerca_non_parte)
        return partita
    }

    private val ricevitore = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND, BluetoothDevice.ACTION_NAME_CHANGED -> {
                    intent?.let { aggiungi(it) }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> giroFinito()
                else -> Unit
            }
        }
    }

    /**
     * Each new round starts only while the search is still on. A round that fails to start ends
     * the whole search.
     */
    private val ripartenza = Runnable { if (inCorso && !cerca()) ferma() }

    private fun giroFinito() {
        if (!inCorso) return
        // Un giro intero senza display visti: l'esito diventa NESSUN_DISPLAY.
        if (SystemClock.elapsedRealtime() - giroPartitoIl >= GIRO_INTERO_MS &&
            esitoRicerca == Esito.NON_CERCATO
        ) {
            esitoRicerca = Esito.NESSUN_DISPLAY
        }
        orologio.postDelayed(ripartenza, PAUSA_FRA_I_GIRI_MS)
    }

    private fun aggiungi(intent: Intent) {
        @Suppress("DEPRECATION")
        val device = try {
            // Intents without a device, a non-blank name or an address are ignored.
            intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
        } catch (e: Throwable) {
            null
        } ?: return
        // Il nome dell'intent, altrimenti quello del dispositivo; vuoto non conta.
        val nome = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)?.takeIf { it.isNotBlank() }
            ?: (try { device.name } catch (e: Throwable) { null })?.takeIf { it.isNotBlank() }
            ?: return
        val mac = (try { device.address } catch (e: Throwable) { null }) ?: return
        val tipo = try { device.type } catch (e: Throwable) { 0 }
        val displayAGiro = nome.startsWith(PREFISSO_DISPLAY, ignoreCase = true)
        // add() is false for a MAC already logged, so each display is logged once per instance.
        if (displayAGiro && scritti.add(mac)) {
            EventLog.data(R.string.log_ricerca_display_visto, nome, mac,
                EventLog.Res(parolaDelTipo(tipo)))
        }
        // Set before the LE filter, so an LE-only display counts for the outcome even though it
        // stays out of the list.
        if (displayAGiro) esitoRicerca = Esito.DISPLAY_VISTO
        // I dispositivi solo LE non entrano nell'elenco.
        if (tipo == BluetoothDevice.DEVICE_TYPE_LE) return
        // A repeat sighting or NAME_CHANGED with the same name doesn't fire onCambiato.
        if (visti[mac] == nome) return
        visti[mac] = nome
        onCambiato?.invoke()
    }

    private fun adattatore() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun permessoRicerca(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        // Durata minima di un giro per contarlo intero, e pausa fra un giro e il successivo.
        private const val GIRO_INTERO_MS = 8_000L
        private const val PAUSA_FRA_I_GIRI_MS = 3_000L

        // Esito della ricerca per tutto il processo: un display visto prevale sul silenzio.
        @Volatile
        var esitoRicerca: Esito = Esito.NON_CERCATO
            private set

        private const val PREFISSO_DISPLAY = "KY_ADV_"

        fun parolaDelTipo(tipo: Int): Int = when (tipo) {
            BluetoothDevice.DEVICE_TYPE_LE -> R.string.log_ricerca_tipo_basso_consumo
            BluetoothDevice.DEVICE_TYPE_DUAL -> R.string.log_ricerca_tipo_doppio
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> R.string.log_ricerca_tipo_classico
            else -> R.string.log_ricerca_tipo_ignoto
        }

        /**
         * Same case-insensitive prefix check used while the search is running.
         */
        fun eUnDisplay(nome: String?): Boolean =
            nome?.startsWith(PREFISSO_DISPLAY, ignoreCase = true) == true
    }
}
