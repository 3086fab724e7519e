package it.bradalia.mirror

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import java.util.Locale

/**
 * Quel che dipende dalla marca del telefono: i testi sulla rete, i limiti alle app in
 * background, e le chiusure del mirroring decise dal sistema.
 */
object Produttori {

    /** Quale gruppo di testi sulla rete vale per questo telefono. */
    enum class TestiRete { SAMSUNG, XIAOMI, COLOROS, ALTRI }

    /** La scheda di una marca che chiude le app in background: titolo con [nome], testo e passi. */
    class Consiglio(val titolo: Int, val nome: String, val testo: CharSequence, val passi: Int)

    /** Una chiusura del mirroring decisa dal sistema: quando, perché, e quando si era lasciata l'app. */
    class Uccisione(val quando: Long, val motivo: Int, val lasciataIl: Long)

    // Chiavi nelle preferenze.
    private const val UCCISIONE_VISTA = "uccisione_vista_fino_a"
    private const val CRASH_NOSTRO = "crash_nostro"
    private const val SCHERMATA_LASCIATA = "schermata_lasciata"

    /** Le righe del verbale: le ultime chiusure del processo. */
    private const val RIGHE_DEL_VERBALE = 5

    /** I motivi di uscita che vengono dal sistema, non dall'utente né da un nostro errore. */
    private val MOTIVI_DEL_SISTEMA = setOf(
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_OTHER,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_FREEZER,
    )

    fun testiDellaRete(): TestiRete = when (Build.MANUFACTURER.lowercase(Locale.ROOT)) {
        "samsung" -> TestiRete.SAMSUNG
        "xiaomi", "redmi", "poco" -> TestiRete.XIAOMI
        // Oppo, Realme e OnePlus usano ColorOS (o una sua copia).
        "oppo", "realme", "oneplus" -> TestiRete.COLOROS
        else -> TestiRete.ALTRI
    }

    fun coloros(): Boolean = testiDellaRete() == TestiRete.COLOROS

    /** La scheda dell'app nelle impostazioni di Android. */
    fun apriSchedaApp(activity: Activity) {
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
            )
        }.onFailure { EventLog.warn(R.string.log_ui_schermata_non_apribile) }
    }

    /** La scheda per le marche che chiudono le app in background; null per le altre. */
    fun consiglio(activity: Activity): Consiglio? {
        val (testo, passi) = when (testiDellaRete()) {
            TestiRete.SAMSUNG -> R.string.produttore_testo_samsung to R.string.produttore_passi_samsung
            TestiRete.XIAOMI -> R.string.produttore_testo_xiaomi to R.string.produttore_passi_xiaomi
            TestiRete.COLOROS -> R.string.produttore_testo_coloros to R.string.produttore_passi_coloros
            TestiRete.ALTRI -> return null
        }
        val nome = Build.MANUFACTURER.replaceFirstChar { it.titlecase(Locale.ROOT) }
        return Consiglio(R.string.produttore_titolo, nome, activity.getText(testo), passi)
    }

    /** I passi della scheda, con il pulsante che apre la scheda dell'app. */
    fun mostraPassi(activity: Activity, scheda: Consiglio) {
        val builder = AlertDialog.Builder(activity)
        val tetto = ScrollViewConTetto.conTesto(builder.context, activity.getText(scheda.passi))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(activity.getString(scheda.titolo, scheda.nome))
                .setView(tetto)
                .setPositiveButton(R.string.btn_apri_scheda_app) { _, _ -> apriSchedaApp(activity) }
                .setNegativeButton(R.string.permessi_non_ora, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
        )
    }

    /** Chiamata dal gestore dei crash: la prossima chiusura è nostra, non del sistema. */
    fun segnaCrashNostro(context: Context) {
        // commit, not apply: the process is about to die.
        runCatching { Preferenze.di(context).edit().putBoolean(CRASH_NOSTRO, true).commit() }
    }

    /** Quando l'utente ha lasciato la schermata principale, per il registro di una chiusura. */
    fun segnaSchermataLasciata(activity: Activity) {
        Preferenze.di(activity).edit().putLong(SCHERMATA_LASCIATA, System.currentTimeMillis()).apply()
    }

    /**
     * L'ultima chiusura del processo, se non è ancora stata guardata e se il sistema ha chiuso il
     * mirroring (il servizio in primo piano) con l'app in background. Ogni chiusura si guarda una
     * volta sola, e quella da segnalare si conta fra le uccisioni.
     */
    fun uccisioneDaSegnalare(activity: Activity): Uccisione? {
        val p = Preferenze.di(activity)
        val crash = p.getBoolean(CRASH_NOSTRO, false)
        if (crash) p.edit().remove(CRASH_NOSTRO).apply()
        // Le chiusure passate si leggono da Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val ultima = ultimeChiusure(activity, 1).firstOrNull() ?: return null
        if (ultima.timestamp <= p.getLong(UCCISIONE_VISTA, 0L)) return null
        p.edit().putLong(UCCISIONE_VISTA, ultima.timestamp).apply()
        if (crash || ultima.reason !in MOTIVI_DEL_SISTEMA ||
            ultima.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        ) return null
        Traguardi.uccisione(activity)
        return Uccisione(ultima.timestamp, ultima.reason, p.getLong(SCHERMATA_LASCIATA, 0L))
    }

    /** Lo annota e lo dice all'utente, proponendo la pagina dei permessi. */
    fun mostraUccisione(activity: Activity, uccisione: Uccisione) {
        val quando = data(activity, uccisione.quando)
        val lasciata = uccisione.lasciataIl
        EventLog.warn(
            R.string.log_morte_uccisione, quando, nomeMotivo(uccisione.motivo),
            if (lasciata in 1..uccisione.quando) TocchiScuri.tempo(uccisione.quando - lasciata) else "?"
        )
        val builder = AlertDialog.Builder(activity)
        val tetto = ScrollViewConTetto.conTesto(builder.context, activity.getString(R.string.uccisione_testo, quando))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.uccisione_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.uccisione_vai_permessi) { _, _ ->
                    activity.startActivity(Intent(activity, PermessiActivity::class.java))
                }
                .setNegativeButton(R.string.permessi_non_ora, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
        )
    }

    /** Nel registro: le ultime chiusure del processo, con motivo e importanza. */
    fun scriviIlVerbaleDellaMorte(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            EventLog.data(R.string.log_morte_verbale_vecchio)
            return
        }
        val chiusure = ultimeChiusure(context, RIGHE_DEL_VERBALE)
        EventLog.data(R.string.log_morte_verbale, chiusure.size)
        for (c in chiusure) {
            EventLog.data(
                R.string.log_morte_riga, data(context, c.timestamp), nomeMotivo(c.reason),
                c.importance, c.description ?: "-"
            )
        }
    }

    /** Le ultime chiusure del processo, dalla più recente; vuoto se non si leggono. */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun ultimeChiusure(context: Context, quante: Int): List<ApplicationExitInfo> = runCatching {
        context.getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessExitReasons(context.packageName, 0, quante)
    }.getOrNull() ?: emptyList()

    private fun data(context: Context, ms: Long): String =
        DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

    private fun nomeMotivo(motivo: Int): String = when (motivo) {
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_OTHER -> "OTHER"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        else -> "$motivo"
    }
}
