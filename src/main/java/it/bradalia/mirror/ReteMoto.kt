package it.bradalia.mirror

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Lo stato della rete Wi-Fi del telefono: indirizzo, gateway e se la rete sembra quella della moto.
 */
object ReteMoto {

    data class Stato(
        val ipTelefono: String,
        /** Il telefono ha un indirizzo IP diverso da zero. */
        val collegato: Boolean,
        /** Collegato, e il gateway manca, è 192.168.4.1 oppure l'IP coincide con [displayRispondeDa]. */
        val eLaMoto: Boolean,
        /** Il Wi-Fi del telefono è acceso. */
        val wifiAcceso: Boolean,
        /** Il gateway in forma testuale. */
        val gateway: String = "0.0.0.0",
    )

    /** L'indirizzo da cui ha risposto il display, se noto. */
    @Volatile var displayRispondeDa: String? = null

    /**
     * Never throws: any failure while reading the Wi-Fi state ends in the fallback below.
     */
    fun leggi(context: Context): Stato {
        return try {
            val wifi = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcp = wifi.dhcpInfo
            // No DhcpInfo gives IP 0, so the phone counts as not connected.
            val ip = dhcp?.ipAddress ?: 0
            val gw = dhcp?.gateway ?: 0
            val ipTesto = testo(ip)
            val collegato = ip != 0
            // A missing gateway (0) also counts as the bike. Example: gateway 0x0104A8C0 reads as
            // 192.168.4.1.
            val eLaMoto = collegato &&
                (gw == 0 || testo(gw) == Yunmo.INDIRIZZO_DISPLAY || // la rete della moto
                    ipTesto == displayRispondeDa) // o l'indirizzo da cui ha risposto il display
            val wifiAcceso = try {
                wifi.isWifiEnabled
            } catch (e: Throwable) {
                // If the flag can't be read, Wi-Fi is taken as on.
                true
            }
            Stato(
                ipTelefono = ipTesto,
                collegato = collegato,
                eLaMoto = eLaMoto,
                wifiAcceso = wifiAcceso,
                gateway = testo(gw),
            )
        } catch (e: Throwable) {
            // Fallback: not connected, not the bike, Wi-Fi assumed on, gateway left at its
            // default.
            Stato("0.0.0.0", false, false, true)
        }
    }

    // L'intero del DhcpInfo è in ordine little-endian: il primo ottetto sta nel byte basso.
    private fun testo(n: Int): String =
        if (n == 0) "0.0.0.0"
        else "${n and 0xff}.${(n shr 8) and 0xff}.${(n shr 16) and 0xff}.${(n shr 24) and 0xff}"
}
