/*
 * Writes a diagnostic card to the event log: a fixed sequence of lines about the app, the phone,
 * screen and framing settings, permissions, power saving, other installed apps, accessibility,
 * memory, developer switches, Bluetooth and networks. scrivi walks these sections in order between
 * a start marker and an end marker. It hands each reading to a private helper that turns a system
 * query into a plain value or into a resource id wrapped in EventLog.Res. Most helpers wrap their
 * system calls in runCatching and fall back to "?", false or an "unknown" resource, so a failing
 * query leaves a placeholder instead of ending the card. The only value written back is the
 * last-seen time of each permission, kept in Preferenze by permessoPerso. scriviRetiAdesso is
 * public and fondoLimitato and nomeTrasporto are internal, so code outside the card can reach
 * them.
 */
package it.bradalia.mirror

import android.Manifest
import android.app.ActivityManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Scrive nel registro la scheda con i dati dell'app e del telefono che servono a capire un guasto.
 */
object Diagnosi {

    /**
     * Package names looked up on the device. altraAppProiezione reports whether each one is
     * installed and enabled, and APP_DELLA_MOTO pairs all of them except this first one with the
     * name shown for enabled accessibility services.
     */
    private const val PACCHETTO_ANDROID_AUTO = "com.google.android.projection.gearhead"
    private const val PACCHETTO_KOVESCREEN = "com.tiglathsoft.kovescreen"
    private const val PACCHETTO_KOVE_625X = "com.eryanet.gkove"
    private const val PACCHETTO_KOVE_MIRROR = "com.kove.mirror"
    private const val PACCHETTO_MOTOHUB = "io.motohub.android"
    private const val PACCHETTO_THINKERRIDE = "oversea.whbluestar.thinkerride"

    /**
     * Builds the whole card in one pass. Each line depends only on the current system state and on
     * stored preferences, so calling it again writes a fresh, complete card. The sections wrapped
     * in runCatching here drop any exception, so a failure inside one of them skips only that
     * section's lines and the rest of the card is still written.
     */
    fun scrivi(context: Context) {
        // Every helper receives the application context, which is the one the Preferenze lookups
        // and the system services are read from.
        val appContext = context.applicationContext

        EventLog.data(R.string.log_dati_scheda_inizio)
        val prefs = Preferenze.di(appContext)
        // The number of log sessions stored under this key. It reads as 0 when the key has never
        // been written.
        val sessioni = prefs.getInt("sessioni_del_registro", 0)
        val statoMirroring = if (MirrorService.inEsecuzione) R.string.log_dati_mirroring_acceso
            else R.string.log_dati_mirroring_spento
        // Arguments are passed either as plain values or as resource ids wrapped in EventLog.Res.
        // The mirroring state is chosen here as one of two resources, depending on
        // MirrorService.inEsecuzione at this moment.
        EventLog.data(R.string.log_dati_quante_sessioni, sessioni, EventLog.Res(statoMirroring))

        // L'app: versione, data di compilazione, installazione e ultimo aggiornamento.
        val pacchetto = runCatching {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        }.getOrNull()
        val versione = pacchetto?.versionName ?: "?"
        // versionCode is the older integer field, and the deprecation warning is suppressed at the
        // getPackageInfo call above.
        val codice = pacchetto?.versionCode ?: 0
        EventLog.data(R.string.log_dati_app, versione, codice, appContext.packageName)
        EventLog.data(R.string.log_dati_compilata, "11/11/2026 22:08")

        // quandoData receives null when the package info is missing and a timestamp otherwise.
        // Each of the two dates is formatted on its own.
        EventLog.data(R.string.log_dati_installata, quandoData(pacchetto?.firstInstallTime), quandoData(pacchetto?.lastUpdateTime))

        EventLog.data(R.string.log_dati_fuso, EventLog.nomeFuso(), EventLog.scartoDaUtc())
        EventLog.data(
            R.string.log_dati_orologio,
            EventLog.Res(automatica(appContext, Settings.Global.AUTO_TIME)),
            EventLog.Res(automatica(appContext, Settings.Global.AUTO_TIME_ZONE)),
        )

        // Il telefono e la versione di Android.
        EventLog.data(R.string.log_dati_telefono, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.BRAND)
        EventLog.data(R.string.log_dati_sistema, Build.DISPLAY)
        EventLog.data(R.string.log_dati_android, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)
        // edizioneRidotta falls back to false on failure, so "no" here can also mean the low-RAM
        // flag could not be read.
        EventLog.data(
            R.string.log_dati_edizione,
            vero(edizioneRidotta(appContext)),
            provenienza(appContext),
        )

        // Lo schermo come lo vede l'app e come è davvero.
        val metrics = appContext.resources.displayMetrics
        val config = appContext.resources.configuration
        EventLog.data(
            R.string.log_dati_schermo,
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            config.fontScale,
        )
        // The real long and short sides come from Schermo and can differ from the displayMetrics
        // size just above. The same measures feed taglioMax in the framing line below.
        val misure = Schermo.misure(appContext)
        EventLog.data(R.string.log_dati_schermo_vero, misure.latoLungo, misure.latoCorto)

        // comandiInFondo maps the navigation_mode setting to three known modes, or to "unknown"
        // for any other value or a missing setting.
        EventLog.data(R.string.log_dati_comandi, EventLog.Res(comandiInFondo(appContext)))

        // Le regolazioni dell'inquadratura, ciascuna col suo massimo.
        EventLog.data(
            R.string.log_dati_regolazioni,
            Preferenze.taglio(appContext),
            Inquadrature.taglioMax(latoLungo = misure.latoLungo, latoCorto = misure.latoCorto),
            Preferenze.allargamento(appContext),
            20,
            Preferenze.margine(appContext),
            15,
        )

        val verifica = VerificaInquadratura.misura
        // Three outcomes. A null measure means no frame was ever checked. A negative real width
        // means sizes were requested but the real ones were not read. Otherwise the requested and
        // real sizes are written together with whether they match.
        when {
            verifica == null -> EventLog.data(R.string.log_dati_disegno_mai)
            verifica.veraLarghezza < 0 -> EventLog.data(
                R.string.log_dati_disegno_non_letto,
                verifica.chiestaLarghezza,
                verifica.chiestaAltezza,
            )
            else -> EventLog.data(
                R.string.log_dati_disegno,
                verifica.chiestaLarghezza,
                verifica.chiestaAltezza,
                verifica.veraLarghezza,
                verifica.veraAltezza,
                EventLog.Res(if (verifica.combacia) R.string.log_dati_misure_uguali else R.string.log_dati_misure_diverse),
            )
        }
        // I fotogrammi contati dopo l'ultima regolazione; negativo vuol dire mai regolato.
        val fotogrammi = VerificaInquadratura.fotogrammiDopoRegolazione
        if (fotogrammi < 0) {
            EventLog.data(R.string.log_dati_mai_regolato)
        } else {
            EventLog.data(R.string.log_dati_regolazione_fotogrammi, fotogrammi)
        }

        // A capture limited to one app reports the capture zone's size. For a whole-screen
        // capture, the message depends on whether Android is older than 14 (API 34).
        if (ZonaRipresa.unaSolaApp) {
            EventLog.data(
                R.string.log_dati_condivisione_una_app,
                ZonaRipresa.larghezza,
                ZonaRipresa.altezza,
            )
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            EventLog.data(R.string.log_dati_condivisione_intero_sicuro)
        } else {
            EventLog.data(R.string.log_dati_condivisione_intero)
        }

        Traguardi.scrivi(appContext)

        // I permessi concessi oggi e, per quelli mancanti, quando erano stati visti l'ultima volta.
        EventLog.data(
            R.string.log_dati_permessi,
            vero(Settings.canDrawOverlays(appContext)),
            vero(notificheAttive(appContext)),
            vero(bluetoothConcesso(appContext)),
        )
        // Each permission is read a second time here. permessoPerso records the current time when
        // the permission is granted and writes a line only when it is missing, so granted
        // permissions add no extra lines.
        permessoPerso(appContext, "permesso_overlay_visto", Settings.canDrawOverlays(appContext),
            R.string.log_dati_perso_overlay_visto, R.string.log_dati_perso_overlay_mai)
        permessoPerso(appContext, "permesso_notifiche_visto", notificheAttive(appContext),
            R.string.log_dati_perso_notifiche_visto, R.string.log_dati_perso_notifiche_mai)
        permessoPerso(appContext, "permesso_bluetooth_visto", bluetoothConcesso(appContext),
            R.string.log_dati_perso_bluetooth_visto, R.string.log_dati_perso_bluetooth_mai)

        // Risparmio energia, spegnimento dello schermo e finestra che lo tiene acceso.
        EventLog.data(R.string.log_dati_risparmio, vero(fuoriDalRisparmio(appContext)))
        EventLog.data(
            R.string.log_dati_schermo_energia,
            vero(risparmioAcceso(appContext)),
            spegnimentoSchermo(appContext),
            EventLog.Res(when (MirrorService.finestraSchermoRiuscita) {
                true -> R.string.log_dati_si
                false -> R.string.log_dati_no
                null -> R.string.log_dati_mai_avviato
            }),
        )
        // lavoroInSecondoPiano returns a complete message resource, written without arguments.
        EventLog.data(lavoroInSecondoPiano(appContext))
        // Le altre app di proiezione per la moto installate sul telefono.
        EventLog.data(
            R.string.log_dati_altre_proiezioni,
            EventLog.Res(altraAppProiezione(appContext, PACCHETTO_KOVE_MIRROR)),
            EventLog.Res(altraAppProiezione(appContext, PACCHETTO_THINKERRIDE)),
            EventLog.Res(altraAppProiezione(appContext, PACCHETTO_KOVESCREEN)),
            EventLog.Res(altraAppProiezione(appContext, PACCHETTO_MOTOHUB)),
            EventLog.Res(altraAppProiezione(appContext, PACCHETTO_KOVE_625X)),
        )
        // Guarded so that an unexpected exception from the accessibility section only removes its
        // line. scriviAccessibilita already logs its own failure to read the setting.
        runCatching { scriviAccessibilita(appContext) }
        EventLog.data(
            R.string.log_dati_android_auto,
            EventLog.Res(altraAppProiezione(appContext, PACCHETTO_ANDROID_AUTO)),
        )
        scriviMemoria(appContext)

        val rotazione = Requisiti.rotazioneAutomatica(appContext)
        // The rotation setting picks between two messages with no arguments.
        EventLog.data(if (rotazione) R.string.log_dati_rotazione_accesa else R.string.log_dati_rotazione)

        // scalaAnimazioni returns the float as text. A stored 0 becomes "0.0" and selects the
        // "animations off" message. "?" or any other value selects the generic message with the
        // value shown.
        val scala = scalaAnimazioni(appContext)
        EventLog.data(
            if (scala == "0.0") R.string.log_dati_scala_animazioni_spente else R.string.log_dati_scala_animazioni,
            scala
        )
        // Gli interruttori delle opzioni sviluppatore.
        EventLog.data(
            R.string.log_dati_sviluppatore,
            interruttoreGlobale(appContext, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0),
            interruttoreGlobale(appContext, Settings.Global.ADB_ENABLED),
            // L'abbinamento wireless esiste solo da Android 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) interruttoreGlobale(appContext, "adb_wifi_enabled")
            else EventLog.Res(R.string.log_dati_debug_wireless_assente),
        )

        // Both radio flags fall back to false, so "no" also covers a missing adapter or a failed
        // read.
        EventLog.data(
            R.string.log_dati_radio,
            vero(bluetoothAcceso(appContext)),
            vero(wifiAcceso(appContext)),
        )
        // These run in this order: search and Bluetooth devices, default network, internet per
        // transport, every network's capabilities, then the vendor Wi-Fi switches. The last of
        // these writes nothing on phones that have none of its keys.
        dispositiviBluetooth(appContext)
        retePredefinita(appContext)
        // Lo stato di internet sui dati mobili e sul Wi-Fi.
        EventLog.data(
            R.string.log_dati_reti_internet,
            statoRete(appContext, NetworkCapabilities.TRANSPORT_CELLULAR),
            statoRete(appContext, NetworkCapabilities.TRANSPORT_WIFI),
        )
        scriviCapacitaDelleReti(appContext)
        scriviAssistenteWifiColorOs(appContext)

        // La rete attuale e com'è andata finora la rete della moto.
        val rete = ReteMoto.leggi(appContext)
        // When the phone is not connected, a "not connected" resource replaces the phone's IP
        // address.
        EventLog.data(
            if (rete.eLaMoto) R.string.log_dati_rete_attuale_moto else R.string.log_dati_rete_attuale,
            if (rete.collegato) rete.ipTelefono else EventLog.Res(R.string.log_dati_rete_non_collegato),
        )
        runCatching {
            val prefs = Preferenze.di(appContext)
            // -1 is the fallback for a key that was never written. It gets its own "so far" line
            // without a date. The known states are 0, 1 and 2, and any other stored value is
            // reported as unknown.
            val stato = prefs.getInt("rete_bucata", -1)
            val raccontato = EventLog.Res(when (stato) {
                0 -> R.string.log_dati_rete_moto_a_posto
                1 -> R.string.log_dati_rete_moto_bucata
                2 -> R.string.log_dati_rete_moto_senza_dati
                else -> R.string.log_dati_rete_moto_boh
            })
            // A missing or zero timestamp selects the message without a date. For example, stato 1
            // with quando 0 writes the "broken" state with no time.
            val quando = prefs.getLong("rete_bucata_quando", 0L)
            when {
                stato == -1 -> EventLog.data(R.string.log_dati_rete_moto_finora, raccontato)
                quando <= 0L -> EventLog.data(R.string.log_dati_rete_moto_finora_senza_data, raccontato)
                else -> EventLog.data(R.string.log_dati_rete_moto_finora_quando, raccontato, quandoData(quando))
            }
        }
        // L'indirizzo del display: quello di prova, se impostato, altrimenti quello predefinito.
        runCatching {
            // A test address, when one is stored, replaces the default display address. Both use
            // the same port.
            val prova = Preferenze.indirizzoDiProva(appContext)
            if (prova != null) {
                EventLog.data(R.string.log_dati_indirizzo_prova, prova, Yunmo.PORTA)
            } else {
                EventLog.data(
                    R.string.log_dati_indirizzo_display,
                    Yunmo.INDIRIZZO_DISPLAY, Yunmo.PORTA,
                )
            }
        }

        Contributo.riepilogo(appContext)
        runCatching {
            EventLog.data(
                R.string.log_dati_prima_sessione_da_segnalare,
                vero(Contributo.primaSessioneDaSegnalare(appContext)),
            )
        }
        runCatching {
            // firma is a nullable Boolean with three outcomes: null means the signature could not
            // be read, true is the author's signature, and false is any other signature.
            val firma = Firma.firmaPerLaDiagnosi(appContext)
            EventLog.data(
                R.string.log_dati_firma,
                EventLog.Res(when (firma) {
                    null -> R.string.log_dati_firma_non_letta
                    true -> R.string.log_dati_firma_autore
                    false -> R.string.log_dati_firma_altra
                }),
            )
        }

        EventLog.data(R.string.log_dati_scheda_fine)
    }

    /**
     * Turns a Boolean into the shared yes or no resource used across the card.
     */
    private fun vero(valore: Boolean): EventLog.Res =
        EventLog.Res(if (valore) R.string.log_dati_si else R.string.log_dati_no)

    /** Se il telefono è un'edizione a poca memoria (isLowRamDevice). */
    private fun edizioneRidotta(c: Context): Boolean = runCatching {
        // The safe call turns a missing ActivityManager into false, and so does any exception.
        c.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true
    }.getOrDefault(false)

    /** Il pacchetto che ha installato l'app, o «?» se non si sa. */
    private fun provenienza(c: Context): String = runCatching {
        // Android 11 (API 30) and later read the installer from InstallSourceInfo, and older
        // versions use the deprecated call. A null installer name or a failure both become "?".
        val pacchetto = c.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pacchetto.getInstallSourceInfo(c.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pacchetto.getInstallerPackageName(c.packageName)
        }
    }.getOrNull() ?: "?"

    /**
     * Any exception from the notification check counts as disabled.
     */
    private fun notificheAttive(c: Context): Boolean =
        runCatching { NotificationManagerCompat.from(c).areNotificationsEnabled() }.getOrDefault(false)

    /** Dalla 12 in su il collegamento Bluetooth chiede un permesso; prima è sempre concesso. */
    private fun bluetoothConcesso(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun fuoriDalRisparmio(c: Context): Boolean =
        runCatching { (c.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(c.packageName) }
            .getOrDefault(false)

    /** Il fattore delle animazioni; «0.0» vuol dire animazioni spente. */
    private fun scalaAnimazioni(c: Context): String = runCatching {
        // The fallback 1f applies when the key is absent, so only an exception produces "?".
        Settings.Global
            .getFloat(c.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
            .toString()
    }.getOrDefault("?")

    /**
     * Uno degli interruttori «Global»: acceso, spento, o non leggibile.
     * Senza [seManca] un interruttore assente risulta non leggibile.
     */
    private fun interruttoreGlobale(c: Context, chiave: String, seManca: Int? = null): EventLog.Res =
        runCatching {
            // Without seManca, Settings.Global.getInt throws SettingNotFoundException for a
            // missing key. getOrElse turns that exception into the "unreadable" resource. With
            // seManca, a missing key reads as that value instead. Only a stored 1 counts as on.
            vero(
                if (seManca == null) Settings.Global.getInt(c.contentResolver, chiave) == 1
                else Settings.Global.getInt(c.contentResolver, chiave, seManca) == 1,
            )
        }
            .getOrElse { EventLog.Res(R.string.log_dati_non_leggibile) }

    /** Se data o fuso orario sono automatici, a mano o non leggibili. */
    private fun automatica(c: Context, campo: String): Int = runCatching {
        // Without a fallback, a missing setting throws and maps to the "unknown" resource. Any
        // value other than 1 counts as manual.
        if (Settings.Global.getInt(c.contentResolver, campo) == 1) {
            R.string.log_dati_orologio_auto
        } else {
            R.string.log_dati_orologio_mano
        }
    }.getOrDefault(R.string.log_dati_orologio_boh)

    private fun bluetoothAcceso(c: Context): Boolean = runCatching {
        val adattatore = (c.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A phone without an adapter reports off, the same as an adapter that is disabled.
        adattatore != null && adattatore.isEnabled
    }.getOrDefault(false)

    /**
     * La ricerca del display: se cerca, cosa ha trovato, i display abbinati e
     * gli apparecchi Bluetooth collegati.
     */
    private fun dispositiviBluetooth(c: Context) {
        // Two lines come before the paired devices: why the search can or cannot run, and what the
        // last search found.
        EventLog.data(R.string.log_dati_ricerca, statoRicerca(c))
        EventLog.data(
            R.string.log_dati_ricerca_esito,
            EventLog.Res(when (RicercaMoto.esitoRicerca) {
                RicercaMoto.Esito.DISPLAY_VISTO -> R.string.log_dati_si
                RicercaMoto.Esito.NESSUN_DISPLAY -> R.string.log_dati_ricerca_nessuno
                RicercaMoto.Esito.NON_CERCATO -> R.string.log_dati_ricerca_mai
            }),
        )

        // I dispositivi già abbinati, leggibili solo con Bluetooth acceso e permesso concesso.
        val adattatore = runCatching { (c.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter }.getOrNull()
        // Bonded devices are read only when the adapter exists, is enabled and the connect
        // permission is granted. Otherwise abbinati stays null.
        val abbinati = if (adattatore != null && adattatore.isEnabled && bluetoothConcesso(c)) {
            runCatching { adattatore.bondedDevices }.getOrNull()
        } else {
            null
        }
        if (abbinati == null) {
            EventLog.data(R.string.log_dati_bt_illeggibili)
            // The early return also skips the connected-devices part below. With Bluetooth off,
            // the card shows only the "unreadable" line after the search lines.
            return
        }
        EventLog.data(R.string.log_dati_bt_elenco, abbinati.size)
        scriviDisplayAbbinati(c, abbinati)

        // Three cases for connected devices. The listener is not running, it started without
        // permission, or it is running and provides a list. An empty or blank list is written as
        // "none".
        if (!ApparecchiBluetooth.inAscolto()) {
            EventLog.data(R.string.log_dati_bt_collegati_non_misurato)
        } else if (ApparecchiBluetooth.partitoSenzaPermesso()) {
            EventLog.data(R.string.log_dati_bt_collegati_senza_permesso)
        } else {
            val collegati = ApparecchiBluetooth.elenco()
            if (collegati.isBlank()) {
                EventLog.data(R.string.log_dati_bt_collegati_nessuno)
            } else {
                EventLog.data(R.string.log_dati_bt_collegati, ApparecchiBluetooth.quanti(), collegati)
            }
        }
    }

    /** Ogni display abbinato, con nome, indirizzo, tipo e se è quello scelto nell'app. */
    private fun scriviDisplayAbbinati(c: Context, abbinati: Set<BluetoothDevice>) {
        // The address stored as the chosen display. It is compared as a string with each paired
        // device's address.
        val registrato = CodiceMoto.indirizzo(c)
        // A device whose name throws is filtered with a null name, and RicercaMoto.eUnDisplay
        // decides what null means.
        val displayAbbinati = abbinati.filter { RicercaMoto.eUnDisplay(runCatching { it.name }.getOrNull()) }
        if (displayAbbinati.isEmpty()) {
            EventLog.data(R.string.log_dati_display_nessuno)
            return
        }
        for (d in displayAbbinati) {
            // Each getter is read inside runCatching, so one failing property shows "?" and the
            // other fields are still written. A type that cannot be read becomes
            // DEVICE_TYPE_UNKNOWN before it is turned into a word.
            val indirizzo = runCatching { d.address }.getOrNull() ?: "?"
            val nome = runCatching { d.name }.getOrNull() ?: "?"
            val tipo = RicercaMoto.parolaDelTipo(runCatching { d.type }.getOrDefault(BluetoothDevice.DEVICE_TYPE_UNKNOWN))
            EventLog.data(
                R.string.log_dati_display_abbinato,
                nome, indirizzo, EventLog.Res(tipo),
                EventLog.Res(if (indirizzo == registrato) R.string.log_dati_display_scelto else R.string.log_dati_display_non_scelto),
            )
        }
    }

    private fun statoRicerca(c: Context): EventLog.Res = EventLog.Res(
        when (RicercaMoto(c).perche()) {
            RicercaMoto.Ostacolo.NESSUNO -> R.string.log_dati_si
            RicercaMoto.Ostacolo.ANDROID_VECCHIO -> R.string.log_dati_ricerca_android
            RicercaMoto.Ostacolo.PERMESSO_NEGATO -> R.string.log_dati_ricerca_permesso
            RicercaMoto.Ostacolo.BLUETOOTH_SPENTO -> R.string.log_dati_ricerca_bt_spento
        },
    )

    private fun risparmioAcceso(c: Context): Boolean =
        runCatching { (c.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode }
            .getOrDefault(false)

    /** Quanti servizi di accessibilità sono accesi e, per nome, quali appartengono alle app per la moto. */
    private fun scriviAccessibilita(c: Context) {
        val grezza = runCatching {
            // The setting is one string of enabled services separated by colons, each in the form
            // package/service. A null setting becomes empty, which counts as zero services.
            Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        }.getOrElse {
            EventLog.data(R.string.log_dati_accessibilita_non_letti, it.javaClass.simpleName)
            // runCatching is inline, so this return leaves scriviAccessibilita itself after
            // logging the exception's class name.
            return
        }
        // Blank entries are dropped before counting. For example, "a.b/.S::c.d/x.Y" gives two
        // entries and the package set {a.b, c.d}.
        val voci = grezza.split(':').map { it.trim() }.filter { it.isNotEmpty() }
        val pacchetti = voci.map { it.substringBefore('/') }.toSet()
        // Names follow the order of APP_DELLA_MOTO, not the order in the setting. Duplicate
        // packages count once because of the set.
        val nomi = APP_DELLA_MOTO
            .filter { it.first in pacchetti }
            .map { it.second }
        if (nomi.isEmpty()) {
            EventLog.data(R.string.log_dati_accessibilita_nessuna_moto, voci.size)
        } else {
            EventLog.data(R.string.log_dati_accessibilita_moto, voci.size, nomi.joinToString(", "))
        }
    }

    /** Se un'altra app è installata e attiva, installata ma spenta, assente o non leggibile. */
    private fun altraAppProiezione(c: Context, pacchetto: String): Int = try {
        // An installed app reports "yes" or "disabled" from ApplicationInfo.enabled.
        // NameNotFoundException means absent, and any other Throwable means unknown.
        val info = c.packageManager.getApplicationInfo(pacchetto, 0)
        if (info.enabled) R.string.log_dati_altra_app_si else R.string.log_dati_altra_app_spenta
    } catch (e: PackageManager.NameNotFoundException) {
        R.string.log_dati_altra_app_no
    } catch (e: Throwable) {
        R.string.log_dati_altra_app_boh
    }

    /** Se il lavoro in secondo piano è limitato dal sistema; null prima di Android 9 o se non si sa. */
    internal fun fondoLimitato(c: Context): Boolean? {
        // isBackgroundRestricted exists from Android 9 (API 28). Earlier versions return null
        // without asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return runCatching { c.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted }.getOrNull()
    }

    private fun lavoroInSecondoPiano(c: Context): Int {
        // The version is checked here first, so the null case below only means that the read
        // failed or the service was missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return R.string.log_dati_fondo_vecchio
        return when (fondoLimitato(c)) {
            true -> R.string.log_dati_fondo_bloccato
            false -> R.string.log_dati_fondo_libero
            null -> R.string.log_dati_fondo_boh
        }
    }

    /** La memoria libera, totale, la soglia di memoria bassa e se il sistema è già sotto. */
    private fun scriviMemoria(c: Context) {
        runCatching {
            // return inside the inline runCatching leaves scriviMemoria without writing anything
            // when the service is missing. An exception does the same.
            val am = c.getSystemService(ActivityManager::class.java) ?: return
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            EventLog.data(
                R.string.log_dati_memoria,
                inMega(mi.availMem),
                inMega(mi.totalMem),
                inMega(mi.threshold),
                EventLog.Res(if (mi.lowMemory) R.string.log_dati_memoria_bassa else R.string.log_dati_memoria_ok),
            )
        }
    }

    /**
     * Values of at least 1 GiB are shown in GB with one decimal. Smaller values are shown in whole
     * MB, truncated by integer division. For example, 3221225472 gives "3.0 GB", 536870912 gives
     * "512 MB", and 1572863 gives "1 MB". Locale.US keeps a dot as the decimal separator.
     */
    private fun inMega(valore: Long): String =
        if (valore >= 1024L * 1024 * 1024) {
            String.format(Locale.US, "%.1f GB", valore / (1024.0 * 1024 * 1024))
        } else {
            String.format(Locale.US, "%d MB", valore / (1024L * 1024))
        }

    /** Lo spegnimento automatico dello schermo, in secondi. */
    private fun spegnimentoSchermo(c: Context): String = runCatching {
        // The stored value is in milliseconds. A missing key throws and gives "?". A value of 0 or
        // less also gives "?". Otherwise it is divided by 1000 and truncated, so 30000 gives "30".
        val ms = Settings.System.getInt(c.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        if (ms <= 0) "?" else (ms / 1000).toString()
    }.getOrDefault("?")

    private fun wifiAcceso(c: Context): Boolean =
        runCatching {
            (c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
        }.getOrDefault(false)

    /** Lo stato di internet sulle reti di un trasporto: assente, validata, non validata o senza internet. */
    private fun statoRete(c: Context, trasporto: Int): EventLog.Res {
        return runCatching {
            val mgr = c.getSystemService(ConnectivityManager::class.java)
                ?: return@runCatching EventLog.Res(R.string.log_dati_rete_stato_boh)
            // Solo le reti del trasporto chiesto, senza le VPN.
            val esistenti = mgr.allNetworks
                .mapNotNull { mgr.getNetworkCapabilities(it) }
                .filter { it.hasTransport(trasporto) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
            when {
                esistenti.isEmpty() -> EventLog.Res(R.string.log_dati_rete_stato_assente)
                esistenti.any { ReteBucata.internetVero(it) } -> EventLog.Res(R.string.log_dati_rete_stato_validata)
                esistenti.any { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) } ->
                    EventLog.Res(R.string.log_dati_rete_stato_non_validata)
                trasporto == NetworkCapabilities.TRANSPORT_CELLULAR -> EventLog.Res(R.string.log_dati_rete_stato_solo_servizio)
                else -> EventLog.Res(R.string.log_dati_rete_stato_senza_internet)
            }
        }.getOrElse { EventLog.Res(R.string.log_dati_rete_stato_boh) }
    }

    /** Per ogni rete: trasporto, internet, validazione e se è a consumo. */
    private fun scriviCapacitaDelleReti(c: Context) {
        runCatching {
            val mgr = c.getSystemService(ConnectivityManager::class.java) ?: return
            // Networks without capabilities are dropped, so the "none" line can also mean that
            // every network lacked capabilities.
            val reti = mgr.allNetworks.mapNotNull { mgr.getNetworkCapabilities(it) }
            if (reti.isEmpty()) {
                EventLog.data(R.string.log_dati_reti_nessuna)
                return
            }
            for (r in reti) {
                val internet = r.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // Networks without internet use a separate message. It still receives all four
                // values, internet included.
                EventLog.data(
                    if (internet) R.string.log_dati_rete_capacita else R.string.log_dati_rete_capacita_senza_internet,
                    EventLog.Res(nomeTrasporto(r)),
                    vero(internet),
                    vero(r.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)),
                    vero(aConsumo(r)),
                )
            }
        }
    }

    /**
     * Una fotografia delle reti in questo momento, col [motivo] che l'ha chiesta:
     * se il processo è legato a una rete e, per ogni rete, se è quella attiva.
     */
    fun scriviRetiAdesso(c: Context, motivo: Int) {
        // motivo is a resource id passed in by the caller. It is wrapped as the first argument of
        // the header line, so the snapshot records why it was taken.
        runCatching {
            val mgr = c.getSystemService(ConnectivityManager::class.java) ?: return
            // Each read is guarded on its own, so a failure in one leaves that value null and the
            // snapshot continues.
            val legata = runCatching { mgr.boundNetworkForProcess }.getOrNull()
            val attiva = runCatching { mgr.activeNetwork }.getOrNull()
            EventLog.data(
                if (legata != null) R.string.log_dati_reti_foto_legato else R.string.log_dati_reti_foto,
                EventLog.Res(motivo),
            )
            // The empty check runs before capabilities are read. If every network lacks
            // capabilities, only the header line is written.
            val tutte = runCatching { mgr.allNetworks }.getOrDefault(emptyArray())
            if (tutte.isEmpty()) {
                EventLog.data(R.string.log_dati_reti_nessuna)
                return
            }
            for (r in tutte) {
                val caps = mgr.getNetworkCapabilities(r) ?: continue
                EventLog.data(
                    R.string.log_dati_rete_foto_riga,
                    EventLog.Res(nomeTrasporto(caps)),
                    vero(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)),
                    vero(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)),
                    vero(aConsumo(caps)),
                    vero(r == attiva), // se è la rete attiva
                )
            }
        }
    }

    /** Se la rete è a consumo: né illimitata né temporaneamente illimitata. */
    private fun aConsumo(caps: NetworkCapabilities): Boolean {
        // NOT_METERED ends the check with false. Before Android 11 (API 30) every other network
        // counts as metered. From Android 11 on, a temporarily unmetered network also counts as
        // not metered.
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)
    }

    /**
     * The order gives priority: a network reporting both VPN and Wi-Fi transports is named VPN,
     * and one reporting both Wi-Fi and cellular is named Wi-Fi.
     */
    internal fun nomeTrasporto(caps: NetworkCapabilities): Int = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> R.string.log_dati_trasporto_vpn
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> R.string.log_dati_trasporto_wifi
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> R.string.log_dati_trasporto_dati
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> R.string.log_dati_trasporto_ethernet
        caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> R.string.log_dati_trasporto_bluetooth
        else -> R.string.log_dati_trasporto_altro
    }

    /**
     * Gli interruttori dell'assistente Wi-Fi di ColorOS. Se il telefono non ne ha
     * nessuno non si scrive niente.
     */
    private fun scriviAssistenteWifiColorOs(c: Context) {
        val campi = arrayOf("wifi_auto_change_access_point", "user_click_wlan_assistant_switch", "wifi_auto_change_network")
        // Each key is read without a fallback, so a missing key throws and becomes null.
        val letti = campi.map { runCatching { Settings.Global.getInt(c.contentResolver, it) }.getOrNull() }
        // Nothing is written unless at least one of the three keys exists on this phone.
        if (letti.all { it == null }) return
        EventLog.data(
            R.string.log_dati_assistente_wifi,
            *letti.map {
                EventLog.Res(
                    when (it) {
                        null -> R.string.log_dati_interruttore_non_ce
                        0 -> R.string.log_dati_interruttore_spento
                        else -> R.string.log_dati_interruttore_acceso
                    },
                )
            }.toTypedArray(),
        )
    }

    /** Il tipo di navigazione: tre tasti, due tasti o gesti. */
    private fun comandiInFondo(c: Context): Int = runCatching {
        // A missing key throws and falls through to "unknown", the same as a value outside 0 to 2.
        when (Settings.Secure.getInt(c.contentResolver, "navigation_mode")) {
            0 -> R.string.log_dati_comandi_tasti
            1 -> R.string.log_dati_comandi_due
            2 -> R.string.log_dati_comandi_gesti
            else -> R.string.log_dati_comandi_boh
        }
    }.getOrDefault(R.string.log_dati_comandi_boh)

    /** La rete predefinita: tipo, se è validata e se la lettura è falsata da una rete legata al processo. */
    private fun retePredefinita(c: Context) {
        runCatching {
            val mgr = c.getSystemService(ConnectivityManager::class.java)
            if (mgr == null) {
                EventLog.data(R.string.log_dati_rete_predefinita, "?")
                return
            }
            // activeNetwork is the default network. A null value has its own "none" message, which
            // is kept apart from "?" for a missing service or missing capabilities.
            val rete = mgr.activeNetwork
            if (rete == null) {
                EventLog.data(R.string.log_dati_rete_predefinita, EventLog.Res(R.string.log_dati_rete_nessuna))
                return
            }
            val caps = mgr.getNetworkCapabilities(rete)
            if (caps == null) {
                EventLog.data(R.string.log_dati_rete_predefinita, "?")
                return
            }
            // The transport is named by priority, Wi-Fi before cellular before Ethernet. Unlike
            // nomeTrasporto, VPN and Bluetooth are not checked here.
            val tipo = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> R.string.log_dati_rete_wifi
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> R.string.log_dati_rete_dati
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> R.string.log_dati_rete_ethernet
                else -> R.string.log_dati_rete_altro
            }
            val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The network this process is bound to, if any. Its presence selects the message
            // saying the reading is distorted.
            val legata = runCatching { mgr.boundNetworkForProcess }.getOrNull()
            EventLog.data(
                R.string.log_dati_rete_predefinita_tipo,
                EventLog.Res(tipo),
                EventLog.Res(if (internet) R.string.log_dati_internet_raggiungibile else R.string.log_dati_internet_non_raggiungibile),
                EventLog.Res(if (legata != null) R.string.log_dati_rete_lettura_falsata else R.string.log_dati_rete_lettura_vera),
            )
        }.onFailure { EventLog.data(R.string.log_dati_rete_predefinita, "?") }
    }

    /**
     * Returns Any because the result is either a formatted String or an EventLog.Res. Null or any
     * value of 0 or less gives the "unknown date" resource. Other values are formatted as
     * day/month/year hour:minute in the Italian locale, with "?" if formatting fails.
     */
    private fun quandoData(quando: Long?): Any =
        if (quando != null && quando > 0L) {
            runCatching { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(Date(quando)) }.getOrDefault("?")
        } else {
            EventLog.Res(R.string.log_dati_data_ignota)
        }

    /**
     * Se il permesso c'è salva quando è stato visto; se manca scrive quando
     * era stato visto l'ultima volta, o che non lo è mai stato.
     */
    private fun permessoPerso(c: Context, chiave: String, concesso: Boolean, perQuando: Int, maiVisto: Int) {
        val prefs = Preferenze.di(c)
        if (concesso) {
            // The timestamp is refreshed every time the card is written while the permission is
            // granted. A later missing permission therefore reports the last card on which it was
            // still granted.
            prefs.edit().putLong(chiave, System.currentTimeMillis()).apply()
            return
        }
        val visto = prefs.getLong(chiave, 0L)
        // 0 is the fallback, so a permission that was never recorded as granted writes the "never
        // seen" message instead of a date.
        if (visto > 0L) {
            EventLog.data(perQuando, quandoData(visto))
        } else {
            EventLog.data(maiVisto)
        }
    }

    /** Le app per la moto, col nome da scrivere nel registro. */
    private val APP_DELLA_MOTO = listOf(
        PACCHETTO_KOVE_MIRROR to "Kove Mirror",
        PACCHETTO_THINKERRIDE to "ThinkerRide",
        PACCHETTO_KOVESCREEN to "KoveScreen",
        PACCHETTO_MOTOHUB to "MOTO-HUB",
        PACCHETTO_KOVE_625X to "KOVE",
    )
}
