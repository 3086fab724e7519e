package it.bradalia.mirror

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Controllo di tutto ciò che serve perché Kove Mirror funzioni: permessi, avvisi,
 * schermo, app sempre attiva.
 */
object Requisiti {
    // I canali delle notifiche del servizio.
    const val CANALE_MIRRORING = "mirroring"
    const val CANALE_AVVISI = "avvisi"

    /** Il pacchetto di Google Maps. */
    const val PACCHETTO_MAPS = "com.google.android.apps.maps"

    /**
     * I permessi Bluetooth per il collegamento alla moto. Li controlliamo in
     * blocco: il requisito è a posto solo se sono concessi tutti.
     */
    val PERMESSI_BLUETOOTH =
        arrayOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
        )

    /**
     * Registra, per ogni permesso, che l'utente lo ha negato: conta solo quando
     * Android dice che ha senso riproporre la richiesta
     * (shouldShowRequestPermissionRationale è vero dopo un rifiuto).
     */
    fun ricordaIRifiuti(a: Activity, quali: Array<String>) {
        // Only permissions Android would still prompt for are recorded. After a final "don't ask
        // again" denial this call returns false, so that refusal is not marked.
        for (permesso in quali) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(a, permesso)) {
                ricordaIlRifiuto(a, permesso)
            }
        }
    }

    /** Segna che, adesso, questo permesso risulta negato. */
    fun ricordaIlRifiuto(c: Context, permesso: String) {
        // apply() writes in the background. A read straight after still sees the new value through
        // the same preferences.
        Preferenze.di(c).edit()
            .putBoolean(Preferenze.permessoRifiutato(permesso), true)
            .apply()
    }

    /** Cancella il ricordo del rifiuto di questo permesso, se c'era. */
    fun dimenticaIlRifiuto(c: Context, permesso: String) {
        val p = Preferenze.di(c)
        // Writes only when the flag is set, so a permission that was never refused causes no disk
        // write.
        if (p.getBoolean(Preferenze.permessoRifiutato(permesso), false))
            p.edit().putBoolean(Preferenze.permessoRifiutato(permesso), false).apply()
    }

    /** True se l'utente, su questo permesso, ha già detto di no almeno una volta. */
    fun rifiutatoPrima(c: Context, permesso: String): Boolean =
        Preferenze.di(c).getBoolean(Preferenze.permessoRifiutato(permesso), false)

    /** Tutti i requisiti con il loro stato attuale (true = a posto). */
    fun elenco(context: Context): List<StatoRequisito> {
        val lista = mutableListOf<StatoRequisito>()

        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31. Below that, the requirement
        // is left out of the list entirely.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            val tuttiOk = PERMESSI_BLUETOOTH.all { concesso(context, it) }
            lista += StatoRequisito(Requisito.COLLEGAMENTO_MOTO, tuttiOk)
        }

        // Permesso di mostrarsi sopra le altre app.
        val sopra = try { Settings.canDrawOverlays(context) } catch (_: Throwable) { false }
        // The overlay permission is what this requirement stands for. Any failure to read it
        // counts as not granted.
        lista += StatoRequisito(Requisito.SCHERMO_SEMPRE_ACCESO, sopra)

        lista += StatoRequisito(Requisito.AVVISI, avvisiAttivi(context))

        lista += StatoRequisito(Requisito.APP_SEMPRE_ATTIVA, fuoriDalRisparmio(context))

        // Se non si sa se l'attività in background è limitata, il requisito non compare.
        Diagnosi.fondoLimitato(context)?.let { limitato ->
            lista += StatoRequisito(Requisito.MIRRORING_CON_ALTRE_APP, !limitato)
        }

        // Solo quando lo stato delle notifiche di Google Maps si può leggere.
        notificheMapsAccese(context)?.let { accese ->
            lista += StatoRequisito(Requisito.NOTIFICHE_MAPS_SPENTE, !accese)
        }

        // Requirements whose state cannot be read are absent rather than false. That way they
        // never make qualcosaDaSistemare return true.
        return lista
    }

    /** Android sotto il 10 è troppo vecchio per il mirroring. */
    fun androidTroppoVecchio(): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q

    /**
     * Le notifiche di Google Maps sono accese?
     *
     * null sotto Android 15, se Google Maps è disattivata o se non si riesce
     * a saperlo (per esempio perché non è installata).
     */
    fun notificheMapsAccese(context: Context): Boolean? {
        // API 35 is Android 15. Older versions always give null.
        if (android.os.Build.VERSION.SDK_INT < 35) return null
        return try {
            val pm = context.packageManager
            // An app that is not installed throws here, and the catch turns that into null.
            val maps = pm.getApplicationInfo(PACCHETTO_MAPS, 0).enabled
            if (!maps) return null
            // POST_NOTIFICATIONS di Google Maps, non nostro.
            pm.checkPermission(
                android.Manifest.permission.POST_NOTIFICATIONS, PACCHETTO_MAPS
            ) == PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) { null }
    }

    /**
     * C'è qualcosa da sistemare? Sì se Android è troppo vecchio, se la rete è
     * tolta, o se almeno un requisito di [elenco] non è a posto.
     */
    fun qualcosaDaSistemare(context: Context): Boolean {
        // These two checks come before elenco, so they are reported even when every listed
        // requirement is fine.
        if (androidTroppoVecchio() || Server.reteTolta(context)) return true
        return elenco(context).any { !it.aPosto }
    }

    // ── Permessi ──────────────────────────────────────────────────────────────

    private fun concesso(context: Context, permesso: String): Boolean =
        ContextCompat.checkSelfPermission(context, permesso) == PackageManager.PERMISSION_GRANTED

    /**
     * Avvisi attivi: notifiche dell'app concesse e nessuno dei due canali
     * con importanza NONE. Un canale non ancora creato conta come attivo.
     */
    fun avvisiAttivi(context: Context): Boolean = try {
        val mgr = NotificationManagerCompat.from(context)
        // With the app's notifications off, the channels are not looked at.
        if (!mgr.areNotificationsEnabled()) false
        else listOf(CANALE_MIRRORING, CANALE_AVVISI).all { id ->
            val canale = mgr.getNotificationChannel(id)
            // A channel that does not exist yet still counts, so this is true before the service
            // first creates it.
            canale == null ||
                canale.importance != NotificationManager.IMPORTANCE_NONE
        }
    } catch (_: Throwable) { false }

    /** Come [avvisiAttivi], ma solo per il canale `mirroring`. */
    fun avvisiDelMirroringAttivi(context: Context): Boolean = try {
        val mgr = NotificationManagerCompat.from(context)
        // A missing channel gives null, and null differs from IMPORTANCE_NONE, so it counts as
        // active.
        if (!mgr.areNotificationsEnabled()) false
        else mgr.getNotificationChannel(CANALE_MIRRORING)
            ?.importance != NotificationManager.IMPORTANCE_NONE
    } catch (_: Throwable) { false }

    /**
     * A missing PowerManager or any exception counts as not exempt.
     */
    private fun fuoriDalRisparmio(context: Context): Boolean = try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm != null && pm.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Throwable) { false }

    /** True se la rotazione automatica dello schermo è attiva. */
    internal fun rotazioneAutomatica(context: Context): Boolean = try {
        // The setting is 1 when on. A missing value defaults to 0, which means off.
        Settings.System.getInt(context.contentResolver, "accelerometer_rotation", 0) == 1
    } catch (_: Throwable) { false }
}
