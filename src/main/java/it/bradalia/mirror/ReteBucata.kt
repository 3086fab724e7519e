package it.bradalia.mirror

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * La rete predefinita ha ancora Internet, ed è colpa della moto se non ce l'ha?
 */
object ReteBucata {

    /**
     * Esito della diagnosi: se la rete è bucata, se è colpa della moto, quale
     * testo descrive la rete e se la predefinita è quella della moto.
     */
    class Esito(val bucata: Boolean, val colpaDellaMoto: Boolean, val quale: Int, val principaleEMoto: Boolean = false)

    /**
     * Used whenever the state cannot be read. It reports bucata false, so a failed check never
     * flags the network.
     */
    private val NIENTE = Esito(false, false, R.string.log_srv_diario_rete_boh)

    /** Nessuna rete predefinita. */
    private val SENZA_RETE = Esito(false, false, R.string.log_srv_diario_rete_nessuna)

    /**
     * Passing no moto network means colpaDellaMoto is always false here.
     */
    fun cSiE(context: Context): Boolean =
        esamina(context, null).bucata

    /** Lo stesso, dentro una sessione. */
    fun cSiE(context: Context, reteDaRiprendere: Network?): Boolean =
        esaminaDuranteSessione(context, reteDaRiprendere).bucata

    fun esamina(context: Context, reteMoto: Network?): Esito = try {
        // This return leaves the whole function, not just the try block.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return NIENTE
        val predefinita = cm.activeNetwork ?: return SENZA_RETE
        val caps = cm.getNetworkCapabilities(predefinita) ?: return NIENTE
        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val convalidata = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Wi-Fi predefinito senza Internet convalidato.
        val bucata = wifi && !convalidata
        val principaleEMoto = reteMoto != null && predefinita == reteMoto
        // È colpa della moto solo se c'è pure un'altra rete con Internet.
        val colpaDellaMoto = bucata &&
            principaleEMoto &&
            cePureUnAltraRete(cm, predefinita)

        val quale = when {
            principaleEMoto -> R.string.log_srv_diario_rete_moto
            // Without a known moto network, an unvalidated or validated Wi-Fi might still be the
            // moto's.
            wifi && reteMoto == null -> R.string.log_srv_diario_rete_forse_moto
            wifi -> R.string.log_srv_diario_rete_altro_wifi
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> R.string.log_srv_diario_rete_dati
            else -> R.string.log_srv_diario_rete_altra
        }

        Esito(bucata, colpaDellaMoto, quale, principaleEMoto)
    } catch (_: Throwable) { NIENTE }

    /**
     * Come [esamina], ma durante una sessione in cui il processo è legato alla
     * rete della moto.
     */
    fun esaminaDuranteSessione(context: Context, reteMoto: Network?): Esito {
        // With no session network there is no binding to lift, so esamina runs directly.
        if (reteMoto == null) return esamina(context, null)

        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return NIENTE

        // Togliamo il vincolo, prendiamo la vera predefinita, e ripristiniamo
        // quello della sessione anche se l'indagine dovesse fallire.
        try { cm.bindProcessToNetwork(null) } catch (_: Throwable) {}
        // The finally re-binds even when esamina returns early.
        return try {
            esamina(context, reteMoto)
        } finally {
            try { cm.bindProcessToNetwork(reteMoto) } catch (_: Throwable) {}
        }
    }

    /** True se adesso la rete predefinita è bucata per colpa della moto. */
    fun colpaDellaMotoAdesso(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val predefinita = cm.activeNetwork ?: return false
        // The current default is passed as the moto network, so principaleEMoto is always true.
        // The result reduces to: the default is Wi-Fi, it is unvalidated, and another Wi-Fi or
        // mobile network declares Internet.
        esamina(context, predefinita).colpaDellaMoto
    } catch (_: Throwable) { false }

    /** C'è una rete di dati mobili, non VPN, con Internet vero? */
    fun datiMobiliConInternet(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm != null && cm.allNetworks.any { net ->
            val caps = cm.getNetworkCapabilities(net)
            // A VPN running over mobile data also has the cellular transport, so it is excluded
            // explicitly.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                internetVero(caps)
        }
    } catch (t: Throwable) { false }

    /** Internet dichiarato e convalidato dal sistema. */
    fun internetVero(caps: NetworkCapabilities?): Boolean =
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /** C'è da qualche parte un Wi-Fi con Internet vero? */
    fun altroWifiConInternet(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm != null && cm.allNetworks.any { net ->
            val caps = cm.getNetworkCapabilities(net)
            // This includes the default network itself, unlike cePureUnAltraRete.
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true && internetVero(caps)
        }
    } catch (t: Throwable) { false }

    private fun cePureUnAltraRete(cm: ConnectivityManager, predefinita: Network?): Boolean =
        try {
            cm.allNetworks.any { net ->
                val caps = cm.getNetworkCapabilities(net)
                // The other network only needs to declare INTERNET, not be VALIDATED, which is
                // looser than internetVero.
                net != predefinita &&
                    caps?.run {
                        (hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                         hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) &&
                        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    } == true
            }
        } catch (_: Throwable) { false }
}
