/*
 * Drives the main screen: choosing the display from a Bluetooth list, showing ticks for Bluetooth
 * and Wi-Fi, starting and stopping MirrorService, and uploading the log. Most of the screen is
 * redrawn by aggiornaSpunte. It reads the saved display from CodiceMoto, the network from ReteMoto
 * and the session flags that MirrorService exposes statically, and it returns the network state so
 * callers reuse one reading. While the screen is resumed, a Runnable on the main-thread Handler
 * repeats that redraw, the list reload and the network checks every two seconds; onPause removes
 * it and stops the search, blinkers and menu. Starting goes through Sblocco, the overlay
 * explanation and the system capture consent, whose result is forwarded to the service; the
 * diagnostics upload runs on its own thread, which first waits for a just-stopped session to
 * close.
 */
package it.bradalia.mirror

import android.animation.ValueAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import it.bradalia.mirror.databinding.ActivityMainBinding

/**
 * La schermata principale: scelta della moto, controllo di Bluetooth e Wi-Fi,
 * avvio e arresto del mirroring, invio della diagnosi.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener or lifecycle callback touches a view, so every
     * other member assumes it is set.
     */
    private lateinit var binding: ActivityMainBinding

    /** Le righe dell'elenco delle moto, segnaposto compresi. */
    private var moto = listOf<Moto>()

    /** La ricerca dei display vicini: a ogni novità si ridisegnano elenco e spunte. */
    private val ricerca by lazy {
        // Built on first use; the callback reloads the list before redrawing the ticks, because
        // aggiornaSpunte reads the rows in moto to decide whether any recognisable display is
        // listed.
        RicercaMoto(this).also {
            it.onCambiato = { caricaMoto(); aggiornaSpunte() }
        }
    }
    /**
     * Every Runnable here (ridisegna, controlloPeriodico, the long-press opener) runs on the main
     * thread through this Handler, so they may touch views; onPause removes the first two by
     * reference.
     */
    private val orologio = Handler(Looper.getMainLooper())

    /** Ridisegno poco dopo un comando al service. */
    private val ridisegna = Runnable {
        // Posted RIDISEGNO_DOPO_COMANDO_MS (400 ms) after a start or stop command. The immediate
        // redraw runs before the service has handled the intent, so this second pass reads its
        // flags again.
        aggiornaSpunte()
        aggiornaFasciaAggiornamento()
    }

    /** Controllo periodico mentre la schermata è davanti. */
    private val controlloPeriodico = object : Runnable {
        // aggiornaSpunte runs first because its returned network state is reused by
        // guardaSeLaReteEBucata in the same pass, so both see one reading.
        override fun run() {
            val stato = aggiornaSpunte()
            caricaMoto()
            guardaSeLaReteEBucata(stato)
            aggiornaRigaProva()
            // Re-posts itself every RITMO_CONTROLLO_MS (2 s); the loop only ends when onPause
            // removes it, and onResume starts it again.
            orologio.postDelayed(this, RITMO_CONTROLLO_MS)
        }
    }

    /** Un tocco sulla tendina conta solo se è recente. */
    private var toccatoMoto = false
    /**
     * Uptime in milliseconds of the last touch, key or accessibility click on the spinner, written
     * by segnaTocco and compared by toccoFresco.
     */
    private var istanteTocco = 0L

    /** Quando la schermata è andata dietro, per scrivere nel log quanto ci è rimasta. */
    private var dietroDaMs = 0L

    /** La schermata è davanti all'utente? La rete della moto si annota solo allora. */
    private var schermataInPrimoPiano = false

    /** La rete della moto com'era all'ultima lettura, e quando è stata letta. */
    private var ultimaReteMotoVista: Boolean? = null
    /**
     * Seconds since process start of the last network reading, logged as the lower bound when the
     * change happened while the screen was behind.
     */
    private var ultimaLetturaReteSec = 0L

    /**
     * The AVVISO_* code last drawn in the yellow box; null forces the next
     * aggiornaAvvisoSchermoIntero call to redraw, which onResume relies on.
     */
    private var ultimoAvviso: Int? = null
    /** Ultimo stato dell'avviso sul Wi-Fi: evita di ridisegnarlo ogni 2 secondi. */
    private var avvisoReteMostrato: Boolean? = null
    /** La spiegazione della rete bucata aspetta che si chiuda la finestra delle versioni. */
    private var reteBucataInAttesa = false
    /** La schermata è stata dietro dopo l'ultima lettura della rete. */
    private var reteDaDietro = false

    /** La spiegazione della rete bucata si mostra una volta sola finché il problema resta. */
    private var reteBucataGiaSpiegata = false

    /** Il selettore della moto aperto a mano anche con una moto già salvata. */
    private var mostraSelettoreMoto = false

    /** L'avviso di ripresa del service era presente quando la schermata è tornata davanti. */
    private var avvisoRipresaGiaVisto = false
    /**
     * True while the code itself changes the spinner's adapter or selection; onItemSelected
     * returns at once while it is set. It is cleared in a runnable posted to the spinner rather
     * than right away.
     */
    private var stoCaricando = false
    /**
     * Non-null exactly while the contribution halo is pulsing; battitoDelContributo uses it to
     * avoid starting a second animator.
     */
    private var battitoContributo: ValueAnimator? = null

    /** Le istruzioni da seguire sul display della moto, se sono già aperte. */
    private var finestraSullaMoto: AlertDialog? = null

    /** Quando è stato chiesto al service di fermarsi. */
    @Volatile
    private var istanteFermaChiesta = 0L

    /**
     * Kept so that spegniLampeggiETendina can dismiss the popup when the screen pauses or stops.
     */
    private var tendinaMenu: PopupWindow? = null
    /**
     * Created lazily because it needs the activity's resources. It receives the two warning
     * colours and DURATA_LAMPEGGIO_MS and hands each colour it produces to tintaAvviso; it is
     * started and stopped together with the yellow box.
     */
    private val lampeggioAvviso by lazy {
        Lampeggio(
            ContextCompat.getColor(this, R.color.kf_avviso_acceso),
            ContextCompat.getColor(this, R.color.kf_avviso_caldo),
            DURATA_LAMPEGGIO_MS
        ) { tintaAvviso(it) }
    }
    /**
     * Same arrangement as lampeggioAvviso but for the network warning, tinted through
     * tintaAvvisoRete and driven by mostraAvvisoRete and nascondiAvvisoRete.
     */
    private val lampeggioRete by lazy {
        Lampeggio(
            ContextCompat.getColor(this, R.color.kf_rete_acceso),
            ContextCompat.getColor(this, R.color.kf_rete_caldo),
            DURATA_LAMPEGGIO_MS
        ) { tintaAvvisoRete(it) }
    }
    /**
     * Built without a duration, unlike the two above; it tints the menu alarm badge and runs while
     * aggiornaAllarmeMenu reports something missing.
     */
    private val lampeggioMenu by lazy {
        Lampeggio(ContextCompat.getColor(this, R.color.kf_error), Color.WHITE) { colore ->
            binding.txtAllarmeMenu.backgroundTintList = ColorStateList.valueOf(colore)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Permessi di cattura
    // ─────────────────────────────────────────────────────────────
    private val consensoCattura = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { risultato ->
        if (risultato.resultCode == RESULT_OK && risultato.data != null) {
            // The capture result code and data are forwarded to the service as extras, with the
            // AVVIA action; the service needs both to build the screen capture.
            val intent = Intent(this, MirrorService::class.java)
                .setAction("it.bradalia.mirror.AVVIA")
                .putExtra("codice_esito", risultato.resultCode)
                .putExtra("dati_esito", risultato.data)
            // Started as a foreground service, then redrawn at once and again after 400 ms through
            // ridisegna, because the service's running flag may not be set yet.
            ContextCompat.startForegroundService(this, intent)
            aggiornaSpunte()
            orologio.postDelayed(ridisegna, RIDISEGNO_DOPO_COMANDO_MS)
        } else {
            // A refused consent and an OK result without data both end here: one warning in the
            // log and an explanation dialog.
            EventLog.warn(R.string.log_capture_denied)
            // The result can arrive while the activity is finishing or destroyed; showing a dialog
            // then would fail, so only the log entry is written.
            if (!isFinishing && !isDestroyed) {
                val builder = AlertDialog.Builder(this)
                // The pattern repeated across this screen: the scroll view is built with the
                // builder's context so it gets the dialog theme, and after show() the dialog's
                // positive button is handed to it.
                val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.capture_negata_testo))
                tetto.lasciaSpazioAiPulsanti(
                    builder.setTitle(R.string.capture_negata_titolo)
                        .setView(tetto)
                        .setPositiveButton(R.string.diag_ho_capito, null)
                        .show()
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                )
            }
        }
    }

    /** Quando il Bluetooth cambia stato ricarichiamo l'elenco da soli. */
    private val cambiBluetooth = object : BroadcastReceiver() {
        // Receives the four actions registered in onStart; it runs only between onStart and
        // onStop, while the activity is STARTED.
        override fun onReceive(c: Context, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // A missing state extra falls back to ERROR, which matches no branch, so nothing
                // is stopped.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                        // Turning Bluetooth off stops the search and then calls dimentica, before
                        // the list is rebuilt below.
                        ricerca.ferma()
                        ricerca.dimentica()
                    }
                }
            }
            // Collegamenti del display annotati solo col service spento.
            if (intent != null && !MirrorService.inEsecuzione &&
                (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED ||
                    intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED)
            ) annotaIlBluetoothDelDisplay(intent)
            // Every registered broadcast, bond changes included, rebuilds the list, redraws the
            // ticks and decides again whether the search should run.
            caricaMoto()
            aggiornaSpunte()
            governaRicerca()
        }
    }

    /**
     * The order matters: logging is initialised before the first log line, and listeners are
     * attached before primoAvvio may open another activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Da Android 15 si lascia spazio anche a tastiera e foro della fotocamera.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { vista, insiemi ->
            val barre = insiemi.getInsets(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.ime() or
                        WindowInsetsCompat.Type.displayCutout()
                else WindowInsetsCompat.Type.systemBars()
            )
            // Padding the root with the insets keeps content out of the system bars. From Android
            // 15 (VANILLA_ICE_CREAM) the keyboard and cutout insets are also added to the mask.
            vista.setPadding(barre.left, barre.top, barre.right, barre.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insiemi
        }

        // Dopo una rotazione il selettore della moto resta com'era.
        mostraSelettoreMoto = savedInstanceState?.getBoolean(STATO_RICHIESTA_MOTO, false) ?: false

        // Must precede every EventLog call below, including the header written on the next line.
        EventLog.init(applicationContext)
        TocchiScuri.mortoAlBuio(applicationContext)
        // Intestazione del log: quale app e quale versione.
        EventLog.info(R.string.log_ui_app_avviata, EventLog.Res(R.string.app_name), MenuTendina.versione(this))
        Diagnosi.scrivi(this)
        // Un service ucciso dal sistema si segnala qui.
        val ucciso = Produttori.uccisioneDaSegnalare(this)
        if (ucciso != null) Produttori.mostraUccisione(this, ucciso)
        Firma.controlla(this)

        binding.btnStartStop.setOnClickListener { premutoAvviaFerma() }
        binding.btnShareLog.setOnClickListener { condividiLog() }
        binding.btnTelegram.setOnClickListener { apriGruppoTelegram() }
        binding.btnApriWifi.setOnClickListener { apriSceltaWifi() }
        binding.btnNonVediImmagine.setOnClickListener { mostraIstruzioniSullaMoto() }
        // Run once here for the current width and again from onConfigurationChanged.
        dispongiRigaVerde()
        // Il riquadro arancione punta al pulsante del Wi-Fi.
        binding.txtIstruzioneMoto.bersaglio = binding.btnApriWifi
        // The Bluetooth settings page is tried first, then general settings if that intent cannot
        // be started.
        binding.btnApriBluetooth.setOnClickListener { apriImpostazioni(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), Intent(Settings.ACTION_SETTINGS)) }
        // Toggles the manual selector even when a display is already saved. toccatoMoto is cleared
        // so that the selection that follows the redraw does not count as a choice.
        binding.btnCambiaMoto.setOnClickListener {
            toccatoMoto = false
            mostraSelettoreMoto = !mostraSelettoreMoto
            aggiornaSpunte()
            governaRicerca()
        }

        binding.btnMenu.setOnClickListener { ancora -> apriMenu(ancora) }
        // The label text is built by LogoPayPal from the string; the click opens Sblocco's
        // contribution screen.
        binding.btnContribuisci.text = LogoPayPal.nellaScritta(
            this, getString(R.string.btn_contribuisci)
        )
        binding.btnContribuisci.setOnClickListener { Sblocco.mostraContributo(this) }
        binding.txtCodiceMoto.setOnClickListener { copiaCodiceMoto() }
        mostraVersione()
        preparaRiquadroMoto()
        // Last in onCreate, after the UI is wired, because it may start PermessiActivity on top of
        // this one.
        primoAvvio()
    }

    /** Al primo avvio si apre una volta sola la pagina dei permessi. */
    private fun primoAvvio() {
        val prefs = Preferenze.di(this)
        // The flag is written before the activity starts, so the permissions page opens only on
        // the first launch even if that launch is interrupted.
        if (prefs.getBoolean("permessi_presentati", false)) return
        // apply() writes asynchronously; novita_mostrate is set to the installed version so a
        // fresh install shows no release notes.
        prefs.edit()
            .putBoolean("permessi_presentati", true)
            // Chi ha appena installato non ha novità da leggere.
            .putInt("novita_mostrate", Contributo.versioneInstallata(this))
            .apply()
        startActivity(Intent(this, PermessiActivity::class.java))
    }

    /** Apre il menu a tendina sotto [ancora]. */
    private fun apriMenu(ancora: View) {
        // The six callbacks are passed in the order MenuTendina expects; the returned popup is
        // stored so it can be dismissed on pause and stop.
        tendinaMenu = MenuTendina.mostra(
            this, ancora, MenuTendina.Qui.PRINCIPALE,
            Requisiti.qualcosaDaSistemare(this),
            { },
            { apriPermessi() },
            { apriPaginaImpostazioni() },
            { apriGruppoTelegram() },
            { apriSceltaLingua() },
            { apriVersioniPrecedenti() },
        )
    }

    private fun apriPaginaImpostazioni() {
        startActivity(Intent(this, ImpostazioniActivity::class.java))
    }

    /** Le versioni precedenti si aprono nel browser. */
    private fun apriVersioniPrecedenti() {
        // startActivity throws when no app handles the view intent; runCatching turns that into a
        // toast instead of a crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_precedenti))))
        }.onFailure {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    private fun apriSceltaLingua() {
        // Each entry shows the flag and the name separated by two spaces, in the same order as
        // Lingua.SCELTE, so the chosen index maps back directly.
        val voci = Lingua.SCELTE.map { "${it.bandiera}  ${it.nome}" }.toTypedArray()
        // Gives -1 when the current code is not in the list, and AlertDialog then shows no item
        // checked.
        val indice = Lingua.SCELTE.indexOfFirst { it.codice == Lingua.corrente(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.lingua_titolo)
            .setSingleChoiceItems(voci, indice) { dialogo, scelta ->
                dialogo.dismiss()
                // The dialog is dismissed first; choosing the language already in use does not
                // call Lingua.scegli.
                val codice = Lingua.SCELTE[scelta].codice
                // Scegliere quella che c'era già non cambia nulla.
                if (codice != Lingua.corrente(this)) Lingua.scegli(codice)
            }
            .show()
    }

    private fun apriPermessi() {
        startActivity(Intent(this, PermessiActivity::class.java))
    }

    /**
     * Same guard as apriVersioniPrecedenti: without an app for the link, only a toast appears.
     */
    private fun apriGruppoTelegram() {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL))) }
            .onFailure { Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
    }

    /** Spia lampeggiante sul menu quando qualche requisito manca. */
    private fun aggiornaAllarmeMenu(manca: Boolean) {
        // The badge is made visible before blinking starts, and blinking stops before the badge is
        // hidden.
        if (manca) { binding.txtAllarmeMenu.visibility = View.VISIBLE; lampeggioMenu.avvia() }
        else { lampeggioMenu.ferma(); binding.txtAllarmeMenu.visibility = View.GONE }
    }

    /** Dice al service se questa schermata è davanti. */
    private fun diciSeSonoDavanti(acceso: Boolean) {
        // Called with true at the end of onResume and with false first in onPause.
        MirrorService.schermataDavanti(this, acceso)
    }

    /** Apre il pannello rapido del Wi-Fi (Android 10 in su), altrimenti la pagina delle impostazioni. */
    private fun apriSceltaWifi() {
        // API 29 is Android 10, where the Wi-Fi settings panel exists.
        if (Build.VERSION.SDK_INT >= 29) {
            runCatching { startActivity(Intent(Settings.Panel.ACTION_WIFI)) }
                .onSuccess {
                    EventLog.data(R.string.log_ui_wifi_scelta_pannello, binding.btnApriWifi.text.toString())
                    // onSuccess is inline, so this return leaves apriSceltaWifi and skips the
                    // full-settings fallback below.
                    return
                }
        }
        // Reached on older versions or when the panel failed to open; if this also fails, only a
        // warning is logged.
        runCatching { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
            .onSuccess {
                EventLog.data(R.string.log_ui_wifi_scelta_impostazioni, binding.btnApriWifi.text.toString())
            }
            .onFailure {
                EventLog.warn(R.string.log_ui_wifi_non_apribile)
            }
    }

    /** La password della rete Wi-Fi della moto. */
    private fun passwordMoto() = getString(R.string.wifi_password_moto)

    // Annota nel log quando il display salvato si collega o si scollega via Bluetooth.
    private fun annotaIlBluetoothDelDisplay(intent: Intent) {
        // Without a saved display there is nothing to compare with, so the broadcast is ignored.
        val salvato = CodiceMoto.indirizzo(this) ?: return
        val quello = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // A missing device or an exception while reading its address ends the method without
        // logging.
        val indirizzo = runCatching { quello?.address }.getOrNull() ?: return
        // The comparison ignores case, so for example aa:bb:… matches a saved AA:BB:….
        if (!indirizzo.equals(salvato, true)) return
        EventLog.data(
            if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED)
                R.string.log_ui_bt_display_collegato else R.string.log_ui_bt_display_scollegato,
            indirizzo, secondiDallAvvio(),
        )
    }

    /** Annota nel log quando si entra o si esce dalla rete della moto, con la schermata davanti.
     * Col service acceso non si annota niente. */
    private fun annotaLaReteDellaMoto(rete: ReteMoto.Stato, serviceAcceso: Boolean) {
        // With the service on, the baseline is dropped. The first reading after the service stops
        // then only sets a new baseline instead of logging a change that the screen did not
        // observe.
        if (serviceAcceso) { ultimaReteMotoVista = null; return }
        if (!schermataInPrimoPiano) return
        val prima = ultimaReteMotoVista
        val daDietro = reteDaDietro
        val quando = ultimaLetturaReteSec
        val adesso = secondiDallAvvio()
        reteDaDietro = false
        ultimaLetturaReteSec = adesso
        ultimaReteMotoVista = rete.eLaMoto
        // A null baseline, such as the first reading after launch, or an unchanged value logs
        // nothing; the baseline is still updated above.
        if (prima == null || prima == rete.eLaMoto) return
        // If the screen was behind since the previous reading, the change is logged with both
        // times, quando and adesso, because it happened somewhere in between. Example: last read
        // at 120 s, now 300 s, so the change lies in 120–300 s.
        if (daDietro) EventLog.data(
            if (rete.eLaMoto) R.string.log_ui_rete_moto_entrato_dietro
            else R.string.log_ui_rete_moto_uscito_dietro, quando, adesso)
        else EventLog.data(
            if (rete.eLaMoto) R.string.log_ui_rete_moto_entrato
            else R.string.log_ui_rete_moto_uscito, adesso)
    }

    /**
     * Seconds since this process started: for a process started at elapsed 10,000 ms and a current
     * value of 75,500 ms, this gives 65.
     */
    private fun secondiDallAvvio(): Long =
        (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 1000

    /**
     * The receiver is registered here and unregistered in onStop, so Bluetooth broadcasts reach
     * the screen only while it is visible.
     */
    override fun onStart() {
        super.onStart()
        val filtro = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // Registered as exported, which matters on Android versions that require one of the export
        // flags for runtime receivers.
        ContextCompat.registerReceiver(this, cambiBluetooth, filtro, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStop() {
        // Wrapped in runCatching because unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { unregisterReceiver(cambiBluetooth) }
        // If the service's resume warning was present when the screen came to the front, leaving
        // the screen removes it and logs that, once.
        if (avvisoRipresaGiaVisto) {
            avvisoRipresaGiaVisto = false
            MirrorService.togliAvvisoRipresa(this)
            EventLog.info(R.string.log_ui_avviso_ripresa_tolto)
        }
        // Stopped here as well as in onPause.
        ricerca.ferma()
        spegniLampeggiETendina()
        super.onStop()
    }
    /**
     * Sblocco.dimentica is given this activity before destruction.
     */
    override fun onDestroy() { Sblocco.dimentica(this); super.onDestroy() }

    /** Ferma i lampeggi e chiude la tendina del menu; chiamato da onPause e da onStop. */
    private fun spegniLampeggiETendina() {
        // Shared by onPause and onStop: all three blinkers stop and the menu popup is closed and
        // forgotten.
        fermaLampeggio()
        lampeggioRete.ferma()
        lampeggioMenu.ferma()
        // Dismissing is skipped when no popup is open; clearing the field avoids dismissing the
        // same popup twice.
        tendinaMenu?.dismiss()
        tendinaMenu = null
    }

    /**
     * The steps run in order: the foreground flag is set before the first aggiornaSpunte so the
     * network change can be logged, caricaMoto runs before aggiornaSpunte so the ticks read the
     * new rows, and the periodic check starts 2 s later.
     */
    override fun onResume() {
        super.onResume()
        // Quanto è rimasta dietro la schermata, solo col service spento.
        if (dietroDaMs > 0) {
            // The time spent behind is logged only when the service is off, but dietroDaMs is
            // reset either way so a later resume does not reuse it.
            if (!MirrorService.inEsecuzione)
                EventLog.data(R.string.log_ui_schermata_davanti,
                    (SystemClock.elapsedRealtime() - dietroDaMs) / 1000)
            dietroDaMs = 0
        }
        // annotaLaReteDellaMoto logs nothing until this is true.
        schermataInPrimoPiano = true
        // Recorded now; onStop removes the warning only if it was present at this point.
        avvisoRipresaGiaVisto = MirrorService.avvisoRipresaPresente(this)
        caricaMoto()
        governaRicerca()
        // Forzo il primo disegno degli avvisi.
        ultimoAvviso = null
        avvisoReteMostrato = null
        aggiornaRigaIndirizzoProva()
        // The network state returned here is reused by guardaSeLaReteEBucata near the end of this
        // method.
        val rete = aggiornaSpunte()
        aggiornaRigaProva()
        aggiornaCodiceMoto()
        // The periodic loop starts; onPause removes it.
        orologio.postDelayed(controlloPeriodico, RITMO_CONTROLLO_MS)
        Sblocco.mostraNovitaSeServe(this)
        // The callback receives an activity and casts it back, so aggiornaRigaProva runs on this
        // screen's views.
        Sblocco.aggiornaInSottofondo(this) { (it as MainActivity).aggiornaRigaProva() }
        Sblocco.mostraBloccoSeServe(this)
        guardaSeLaReteEBucata(rete)
        aggiornaFasciaAggiornamento()
        // Sent last, after the screen has been redrawn.
        diciSeSonoDavanti(true)
    }

    /** La fascia che annuncia una versione nuova; nascosta mentre il mirroring è attivo. */
    private fun aggiornaFasciaAggiornamento() {
        // No banner while mirroring; otherwise Sblocco decides which version, if any, to announce.
        val versione = if (MirrorService.inEsecuzione) null else Sblocco.versioneDaAnnunciare(this)
        // A null version hides the banner and leaves the listeners from the previous call in
        // place.
        if (versione == null) { binding.bloccoAggiornamento.visibility = View.GONE; return }
        binding.txtAggiornamentoTitolo.text = getString(R.string.agg_banner_titolo, versione)
        binding.btnAggiornamentoNote.setOnClickListener { Sblocco.mostraNoteDellAggiornamento(this) }
        // Hiding goes through Sblocco with this version and hides the banner at once without
        // waiting for a redraw.
        binding.btnAggiornamentoNascondi.setOnClickListener { Sblocco.nascondiBanner(this, versione); binding.bloccoAggiornamento.visibility = View.GONE }
        binding.bloccoAggiornamento.visibility = View.VISIBLE
    }

    // Con la schermata dietro i controlli periodici si fermano.
    override fun onPause() {
        // Told first, before any other pause work.
        diciSeSonoDavanti(false)
        // Annotato solo col service spento e senza cambi di configurazione.
        if (!MirrorService.inEsecuzione && !isChangingConfigurations)
            // The time is stored only with the service off and outside configuration changes, so a
            // rotation does not count as the screen going behind; the log line is written at the
            // same moment.
            dietroDaMs = SystemClock.elapsedRealtime().also {
                EventLog.data(R.string.log_ui_schermata_dietro) }
        // Marks that the next network reading follows a period behind, so a change is logged with
        // its time window.
        reteDaDietro = true
        schermataInPrimoPiano = false
        battitoDelContributo(false)
        Produttori.segnaSchermataLasciata(this)
        ricerca.ferma()
        toccatoMoto = false
        // Both the periodic check and any pending redraw are removed, so no view work runs while
        // paused.
        orologio.removeCallbacks(controlloPeriodico)
        orologio.removeCallbacks(ridisegna)
        spegniLampeggiETendina()
        super.onPause()
    }

    /** Apre il primo intent che parte; se nessuno riesce, lo scrive nel log. */
    private fun apriImpostazioni(vararg tentativi: Intent) {
        // Intents are tried in order and the first that starts wins; a warning is logged only if
        // all fail.
        for (intent in tentativi) {
            if (runCatching { startActivity(intent) }.isSuccess) return
        }
        EventLog.warn(R.string.log_ui_schermata_non_apribile)
    }

    /**
     * Prima di avviare spiega il permesso di mostrarsi sopra le altre app, se manca;
     * chi lo salta prosegue lo stesso.
     */
    private fun chiediPermessoSchermoAcceso(poi: () -> Unit) {
        // With the overlay permission already granted, the action runs immediately and no dialog
        // appears.
        if (Settings.canDrawOverlays(this)) { poi(); return }
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.overlay_message))
        // Opening the permissions page does not run poi, so the user must press start again;
        // skipping runs poi; dismissing the dialog any other way runs nothing.
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.overlay_title)
                .setView(tetto)
                .setPositiveButton(R.string.overlay_open) { _, _ ->
                    startActivity(Intent(this, PermessiActivity::class.java))
                }
                .setNegativeButton(R.string.overlay_skip) { _, _ -> poi() }
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    private fun mostraVersione() {
        // Shows the same version string that the log header records in onCreate.
        binding.txtVersione.text = getString(R.string.menu_versione, MenuTendina.versione(this))
    }

    private fun preparaRiquadroMoto() {
        // Both are set up once from onCreate; the selector's listeners live for the whole
        // activity.
        preparaSelettoreMoto()
        preparaCasellaDiProva()
    }

    /**
     * Tenendo il dito fermo sulla versione per [PRESSIONE_CASELLA_MS] si apre la casella
     * dell'indirizzo di prova del display. Se il dito scorre oltre la tolleranza, lo
     * scorrimento torna alla pagina.
     */
    private fun preparaCasellaDiProva() {
        // The Runnable is created once so that removeCallbacks can cancel exactly this instance.
        val apri = Runnable { apriCasellaDiProva() }
        // 32 dp converted to pixels: at density 2.75 the finger may drift 88 px vertically before
        // the page may take the gesture back.
        val tolleranza = TOLLERANZA_CASELLA_DP * resources.displayMetrics.density
        var riga = 0f
        // Returning true consumes every event, so the version text receives the full gesture.
        binding.txtVersione.setOnTouchListener { vista, evento ->
            when (evento.actionMasked) {
                // Holding the finger down asks the scrolling parent not to intercept and starts
                // the 5 s timer.
                MotionEvent.ACTION_DOWN -> {
                    riga = evento.rawY
                    vista.parent?.requestDisallowInterceptTouchEvent(true)
                    orologio.postDelayed(apri, PRESSIONE_CASELLA_MS)
                }
                // Lifting the finger or a cancel before 5 s removes the timer, so nothing opens.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    orologio.removeCallbacks(apri)
                // Past the tolerance the parent may intercept again; when it takes the scroll it
                // sends ACTION_CANCEL, which removes the timer through the branch above.
                MotionEvent.ACTION_MOVE ->
                    if (kotlin.math.abs(evento.rawY - riga) > tolleranza) {
                        vista.parent?.requestDisallowInterceptTouchEvent(false)
                    }
            }
            true
        }
    }

    private fun apriCasellaDiProva() {
        if (isFinishing || isDestroyed) return
        // A single-line URI field, prefilled with the saved test address or left empty.
        val casella = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = "192.168.4.1"
            setText(Preferenze.indirizzoDiProva(this@MainActivity).orEmpty())
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.casella_titolo)
            .setMessage(R.string.casella_spiegazione)
            .setView(casella)
            .setPositiveButton(R.string.casella_salva) { _, _ ->
                val valore = casella.text?.toString()?.trim().orEmpty()
                // The trimmed text is saved as it is; an empty value is logged as removing the
                // test address, and the row is refreshed from Preferenze right after.
                Preferenze.di(this).edit().putString("indirizzo_display_prova", valore).apply()
                EventLog.data(
                    if (valore.isEmpty()) R.string.log_ui_indirizzo_prova_tolto
                    else R.string.log_ui_indirizzo_prova_acceso, valore)
                aggiornaRigaIndirizzoProva()
            }
            .setNegativeButton(R.string.diag_chiudi, null)
            .show()
    }

    private fun aggiornaRigaIndirizzoProva() {
        // The row is hidden whenever Preferenze returns null and shows the address otherwise.
        val indirizzo = Preferenze.indirizzoDiProva(this)
        binding.txtIndirizzoProva.visibility = if (indirizzo == null) View.GONE else View.VISIBLE
        if (indirizzo != null)
            binding.txtIndirizzoProva.text = getString(R.string.avviso_indirizzo_prova, indirizzo)
    }

    /** Solo una scelta fatta con un tocco recente conta; le selezioni da ricaricamento no. */
    private fun preparaSelettoreMoto() {
        // All three hooks only record the touch and return false or call super, so the spinner
        // still handles the event normally.
        binding.spinnerMoto.setOnTouchListener { _, _ -> segnaTocco(); false }
        binding.spinnerMoto.setOnKeyListener { _, _, _ -> segnaTocco(); false }
        // With an accessibility service, a click arrives as an action rather than a touch, so it
        // is recorded here too.
        binding.spinnerMoto.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
                if (action == android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK) segnaTocco()
                return super.performAccessibilityAction(host, action, args)
            }
        }
        binding.spinnerMoto.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Selections caused by caricaMoto or tornaAllaMotoDiPrima are ignored entirely.
                if (stoCaricando) return
                // Senza tocco nessuna scelta.
                if (!toccoFresco()) { tornaAllaMotoDiPrima(); return }
                // The touch is used up, so a later programmatic selection cannot reuse it.
                toccatoMoto = false
                // A position beyond the current rows returns without reverting.
                val scelta = moto.getOrNull(pos) ?: return
                // A row without an address is a placeholder, such as the heading row, so the
                // spinner is put back.
                val mac = scelta.mac ?: run { tornaAllaMotoDiPrima(); return }   // riga segnaposto
                // Un dispositivo col nome che non è di un display viene rifiutato.
                if (scelta.nome != null && !RicercaMoto.eUnDisplay(scelta.nome)) {
                    // Named devices that RicercaMoto does not recognise as a display are refused
                    // with a dialog; an unnamed device skips this check.
                    EventLog.info(R.string.log_ui_scelta_rifiutata, scelta.nome)
                    val builder = AlertDialog.Builder(this@MainActivity)
                    val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.scelta_sbagliata_testo))
                    tetto.lasciaSpazioAiPulsanti(
                        builder.setTitle(R.string.scelta_sbagliata_titolo)
                            .setView(tetto)
                            .setPositiveButton(R.string.diag_ho_capito, null)
                            .show()
                            .getButton(AlertDialog.BUTTON_POSITIVE)
                    )
                    tornaAllaMotoDiPrima(); return
                }
                // A null from CodiceMoto.salva reverts the spinner and saves nothing; otherwise
                // its result is logged as the anchoring value.
                val ancorata = CodiceMoto.salva(applicationContext, mac, scelta.nome) ?: run {
                    tornaAllaMotoDiPrima(); return
                }
                // Logs the name, or "?", and the address, then refreshes everything that depends
                // on the saved display.
                EventLog.info(R.string.log_ui_moto_scelta, "${scelta.nome ?: "?"}  ·  $mac", ancorata)
                motoSalvata()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /**
     * La ricerca dei display gira solo col service spento e quando serve: moto ancora
     * da scegliere o selettore aperto a mano.
     */
    private fun governaRicerca() {
        // While mirroring, the search is stopped whatever else holds.
        if (MirrorService.inEsecuzione) { ricerca.ferma(); return }
        // Runs while no display is saved or the selector was reopened by hand; in every other case
        // it is stopped.
        if (!CodiceMoto.esiste(this) || mostraSelettoreMoto) ricerca.avvia() else ricerca.ferma()
    }

    /** Con l'esplorazione al tocco attiva il tocco resta valido più a lungo. */
    private fun segnaTocco() { toccatoMoto = true; istanteTocco = SystemClock.uptimeMillis() }
    /**
     * Touch exploration extends the window from 30 s to 180 s.
     */
    private fun toccoFresco(): Boolean {
        val lente = getSystemService(AccessibilityManager::class.java)
            ?.isTouchExplorationEnabled == true
        val finestra = if (lente) TOCCO_VALIDO_TALKBACK_MS else TOCCO_VALIDO_MS
        // Example: touch at uptime 100,000 ms, checked at 125,000 gives 25,000 < 30,000, so the
        // touch is fresh; at 131,000 it is not.
        return toccatoMoto && SystemClock.uptimeMillis() - istanteTocco < finestra
    }

    // ─────────────────────────────────────────────────────────────
    // L'elenco si ricarica ogni due secondi: mentre la tendina è aperta
    // non si tocca, per non cambiare le righe sotto il dito.
    // ─────────────────────────────────────────────────────────────
    private fun caricaMoto() {
        // Con la tendina aperta la finestra dello spinner perde il focus.
        val tendinaAperta = toccoFresco() && !binding.spinnerMoto.hasWindowFocus()
        // A fresh touch while the spinner's window has lost focus is read as an open dropdown; the
        // rows are then left alone until it closes.
        if (tendinaAperta) return

        // The list always has at least one row: placeholders explain a missing adapter, Bluetooth
        // turned off or a missing permission, and an empty device list gets its own placeholder.
        val lista = mutableListOf<Moto>()
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (adapter == null) lista.add(segnaposto(getString(R.string.check_bluetooth_spento)))
        else if (!adapter.isEnabled) lista.add(segnaposto(getString(R.string.check_bluetooth_spento)))
        else if (!puoUsareBluetooth()) lista.add(segnaposto(getString(R.string.check_bluetooth_permesso)))
        else lista.addAll(dispositivi(adapter))
        // Mai una tendina vuota.
        if (lista.isEmpty()) lista.add(segnaposto(getString(R.string.check_bluetooth_nessuno)))

        // Runs before the heading row is added. It may save the only paired display, which changes
        // the CodiceMoto.esiste check just below.
        scegliDaSolaSePossibile(lista)

        // Senza moto salvata la prima riga invita a sceglierne una.
        val tieniSelettore = !CodiceMoto.esiste(this)
        // The "choose a display" heading goes first only when nothing is saved and at least one
        // real device is listed.
        if (tieniSelettore && lista.any { it.mac != null }) lista.add(0, segnaposto(getString(R.string.scegli_moto_vuoto)))
        // Moto is a data class, so equal lists mean the same rows; the adapter is then left
        // untouched and the current selection survives.
        if (lista == moto) return
        moto = lista
        // La selezione che segue il ricaricamento non conta come scelta.
        toccatoMoto = false
        // Set before the new adapter and the selection are applied, so onItemSelected ignores
        // them.
        stoCaricando = true
        val adattatore = ArrayAdapter(this, R.layout.spinner_item, lista)
        adattatore.setDropDownViewResource(R.layout.spinner_dropdown_item)
        binding.spinnerMoto.adapter = adattatore
        // Si seleziona la moto salvata, se c'è nell'elenco.
        val salvata = CodiceMoto.indirizzo(this)
        // Finds the saved display's row by address; -1 leaves the spinner's default selection.
        val giusta = lista.indexOfFirst { it.mac != null && it.mac == salvata }
        if (giusta >= 0) binding.spinnerMoto.setSelection(giusta)
        // Cleared through the spinner's message queue rather than right away.
        binding.spinnerMoto.post { stoCaricando = false }
    }

    /**
     * A null address is what marks a row as a placeholder throughout this class.
     */
    private fun segnaposto(s: String) = Moto(s, null, null)

    /** Se tra gli abbinati c'è un solo display, lo si salva senza chiedere. */
    private fun scegliDaSolaSePossibile(lista: MutableList<Moto>) {
        // Only while nothing is saved; once a display is saved this does nothing.
        if (CodiceMoto.esiste(this)) return
        // Only paired rows count, so a display that was merely found by the search is never saved
        // automatically.
        val unici = lista.filter { it.mac != null && it.abbinato && RicercaMoto.eUnDisplay(it.nome) }
        // Example: two paired displays give null from singleOrNull and the user chooses; zero also
        // returns.
        val una = unici.singleOrNull() ?: return   // nessuno o più d'uno: sceglie l'utente
        val mac = una.mac ?: return
        val ancorata = CodiceMoto.salva(applicationContext, mac, una.nome) ?: return
        EventLog.ok(R.string.log_moto_riconosciuta, "${una.nome ?: "?"}  ·  $mac", ancorata)
        motoSalvata()
    }

    /**
     * Dispositivi abbinati (esclusi i soli BLE), poi quelli trovati dalla ricerca e infine
     * la moto salvata se non compare già; i display prima di tutto.
     */
    private fun dispositivi(adapter: BluetoothAdapter): List<Moto> {
        // Paired devices that are Low Energy only are left out, and a blank name becomes null. If
        // reading the paired set throws, an error is logged and the list continues empty.
        val abbinati = runCatching {
            adapter.bondedDevices
                .filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }
                .map { Grezzo(it.name?.takeIf(String::isNotBlank), it.address, true) }
        }.getOrElse { EventLog.error(R.string.log_ui_abbinati_illeggibili); emptyList() }

        // The set starts with the paired addresses; add returns false for any address already
        // seen, which drops duplicates below.
        val macVisti = abbinati.mapTo(HashSet()) { it.mac }
        // Search results already listed as paired, or repeated, are filtered out by the set.
        val trovate = ricerca.trovati()
            .filter { macVisti.add(it.mac) }
            .map { Grezzo(it.nome, it.mac, false) }

        val salvata = CodiceMoto.indirizzo(this)
        // The saved display is added from its stored name only when neither the paired set nor the
        // search contains its address, so it stays selectable while out of range.
        val tieniAncora = if (salvata != null && macVisti.add(salvata))
            listOf(Grezzo(CodiceMoto.nome(this), salvata, false)) else emptyList()

        // Recognised displays come first because true sorts before false in descending order, then
        // rows go by name, or by address when unnamed.
        return (abbinati + trovate + tieniAncora)
            .sortedWith(compareByDescending<Grezzo> { RicercaMoto.eUnDisplay(it.nome) }
                .thenBy { it.nome ?: it.mac })
            .map { Moto(etichetta(it.nome, it.mac), it.nome, it.mac, it.abbinato) }
    }

    /** Rimette la tendina sulla moto salvata, o sulla prima riga se non ce n'è. */
    private fun tornaAllaMotoDiPrima() {
        // Puts the spinner back without the result counting as a choice.
        val salvata = CodiceMoto.indirizzo(this)
        // With no saved display the first row is chosen; a saved address missing from the rows
        // gives -1, which becomes 0.
        val pos = if (salvata != null) moto.indexOfFirst { it.mac == salvata } else 0
        stoCaricando = true
        // The flag is raised around the programmatic selection, like in caricaMoto.
        binding.spinnerMoto.setSelection(if (pos >= 0) pos else 0)
        binding.spinnerMoto.post { stoCaricando = false }
    }

    /**
     * An unnamed device is labelled with a fixed text plus the last five characters of its
     * address: AA:BB:CC:DD:EE:FF gives EE:FF.
     */
    private fun etichetta(nome: String?, mac: String): String {
        val riga = nome ?: (getString(R.string.moto_senza_nome) + "  ·  " + mac.takeLast(5))
        // Recognised displays get their label wrapped in the moto_probabile string.
        return if (RicercaMoto.eUnDisplay(nome)) getString(R.string.moto_probabile, riga) else riga
    }

    /** Da Android 12 serve il permesso BLUETOOTH_CONNECT. */
    private fun puoUsareBluetooth(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Called after any save, whether by the user or automatically: it closes the manual selector
     * and redraws everything tied to the saved display.
     */
    private fun motoSalvata() {
        mostraSelettoreMoto = false
        aggiornaCodiceMoto()
        aggiornaSpunte()
        aggiornaRigaProva()
        governaRicerca()
        // Only when resumed; the Bluetooth receiver can lead here while the activity is merely
        // started.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            Sblocco.aggiornaInSottofondo(this) { (it as MainActivity).aggiornaRigaProva() }
    }

    /**
     * The central redraw: it computes the Bluetooth and Wi-Fi rows, warnings, start button and
     * status line, and returns the network state it read.
     */
    private fun aggiornaSpunte(): ReteMoto.Stato {
        val esiste = CodiceMoto.esiste(this)
        // A saved display is not enough when Requisiti reports Android as too old.
        val haLaMoto = esiste && !Requisiti.androidTroppoVecchio()
        val rete = ReteMoto.leggi(this)
        val inEsecuzione = MirrorService.inEsecuzione

        // Runs before any view is touched so the network change is logged from the same reading.
        annotaLaReteDellaMoto(rete, inEsecuzione)

        val mgr = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAcceso = mgr?.adapter?.isEnabled == true
        // Ready means Bluetooth is switched on and, from Android 12, BLUETOOTH_CONNECT is granted.
        val bluetoothPronto = puoUsareBluetooth() && bluetoothAcceso
        // The list is open when nothing is saved or the selector was opened by hand.
        val elencoAperto = !esiste || mostraSelettoreMoto

        // Nell'elenco aperto non c'è nessun display riconoscibile.
        val nessunDisplay = bluetoothPronto && elencoAperto && moto.none {
            // Counts only real rows whose name RicercaMoto recognises; placeholders never count.
            it.mac != null && RicercaMoto.eUnDisplay(it.nome)
        }

        // The list is shown only when Bluetooth is ready and the list is open.
        val mostraGruppoMoto = bluetoothPronto && elencoAperto
        binding.gruppoMoto.visibility = if (mostraGruppoMoto) View.VISIBLE else View.GONE
        // The change button appears once a display is saved and Bluetooth is ready.
        binding.btnCambiaMoto.visibility = if (bluetoothPronto && esiste) View.VISIBLE else View.GONE
        binding.btnCambiaMoto.setText(if (mostraSelettoreMoto) R.string.btn_tieni_moto else R.string.btn_cambia_moto)
        // Which help text appears depends on whether the search reports itself available.
        binding.txtAiutoMoto.setText(
            if (ricerca.disponibile()) R.string.scegli_moto_aiuto else R.string.scegli_moto_aiuto_abbina
        )
        // Must come after the visibilities above, which it reads to show or hide the whole block.
        aggiornaBloccoMoto()

        // Riga Bluetooth.
        if (esiste && (bluetoothPronto || !mostraSelettoreMoto)) {
            // A saved display gives a tick even with Bluetooth off, as long as the selector is
            // closed; with the selector open, Bluetooth must also be ready.
            segno(binding.txtSpuntaBt, "✓", R.color.kf_ok)
            binding.txtDettaglioBt.text = getString(R.string.check_bluetooth_ok, CodiceMoto.nome(this) ?: "")
            binding.btnApriBluetooth.visibility = View.GONE
        } else {
            segno(binding.txtSpuntaBt, "✗", R.color.kf_error)
            binding.txtDettaglioBt.text = getString(
                when {
                    // The first matching cause wins: missing permission, then Bluetooth off, then
                    // no recognisable display, then a generic request to choose.
                    !puoUsareBluetooth() -> R.string.check_bluetooth_manca_permesso
                    !bluetoothAcceso -> R.string.check_bluetooth_spento
                    nessunDisplay -> if (ricerca.disponibile()) R.string.primo_bluetooth
                        else R.string.primo_bluetooth_abbina
                    else -> R.string.check_bluetooth_scegli
                }
            )
            // Il pulsante delle impostazioni Bluetooth serve se è spento o se manca un display.
            binding.btnApriBluetooth.visibility =
                if (bluetoothAcceso && !nessunDisplay) View.GONE else View.VISIBLE
        }

        // Riga Wi-Fi: col service acceso si crede al service.
        val wifiPronto = if (inEsecuzione) MirrorService.reteMotoCollegata ||
                (MirrorService.vpnFermaIlDisplay && rete.eLaMoto)
        else rete.eLaMoto
        // With the service running, the service's connection flag decides; the VPN case counts as
        // ready only when the phone is on the bike's network.
        if (wifiPronto) {
            segno(binding.txtSpuntaWifi, "✓", R.color.kf_ok)
            binding.txtDettaglioWifi.text = getString(R.string.check_wifi_ok)
            binding.btnApriWifi.visibility = View.GONE
        } else if (!inEsecuzione && !rete.wifiAcceso) {
            // Before starting, Wi-Fi off is only a warning, not an error.
            segno(binding.txtSpuntaWifi, "!", R.color.kf_warn)
            binding.txtDettaglioWifi.text = getString(R.string.check_wifi_spento_prima)
        } else if (!inEsecuzione) {
            // Prima della partenza non è un errore: è il passo successivo.
            segno(binding.txtSpuntaWifi, "○", R.color.kf_text_dim)
            // The next-step text differs depending on whether a display can be used, and both are
            // formatted with the network password.
            binding.txtDettaglioWifi.text = getString(
                if (haLaMoto) R.string.check_wifi_dopo else R.string.check_wifi_collega, passwordMoto())
        } else if (!rete.wifiAcceso) {
            // From here on the service is running, so every remaining case is an error.
            segno(binding.txtSpuntaWifi, "✗", R.color.kf_error)
            binding.txtDettaglioWifi.text = getString(R.string.check_wifi_spento)
        } else if (rete.collegato) {
            // Collegato, ma a un'altra rete.
            segno(binding.txtSpuntaWifi, "✗", R.color.kf_error)
            // Wi-Fi is connected, but to another network.
            binding.txtDettaglioWifi.text = getString(R.string.check_wifi_altra, passwordMoto())
        } else {
            // Acceso, ma non collegato a nessuna rete.
            segno(binding.txtSpuntaWifi, "✗", R.color.kf_error)
            // Wi-Fi is on but not connected to any network.
            binding.txtDettaglioWifi.text = getString(R.string.check_wifi_assente, passwordMoto())
        }
        // Set after the whole chain, so the button is shown in every branch except the ready one.
        binding.btnApriWifi.visibility = if (wifiPronto) View.GONE else View.VISIBLE
        // The label asks to turn Wi-Fi on when it is off, otherwise to open the network choice.
        binding.btnApriWifi.setText(if (rete.wifiAcceso) R.string.btn_apri_wifi else R.string.btn_accendi_wifi)

        // Aiuto sullo schermo scuro, solo in mirroring e col permesso di sovrapposizione.
        val scuroAiuto = inEsecuzione &&
            runCatching { Settings.canDrawOverlays(this) }.getOrDefault(false)
        // Shown only while mirroring and with overlay permission; an exception while checking
        // counts as no permission.
        binding.txtScuroAiuto.visibility = if (scuroAiuto) View.VISIBLE else View.GONE
        if (scuroAiuto) {
            // The help text depends on whether MirrorService reports that brightness can be
            // lowered; the extra paragraph is added only when Requisiti says the mirroring
            // notifications are off.
            val aiuto = getString(if (MirrorService.luminositaSiAbbassa()) R.string.scuro_aiuto else R.string.scuro_aiuto_vecchio)
            binding.txtScuroAiuto.text = if (Requisiti.avvisiDelMirroringAttivi(this)) aiuto
                else aiuto + "\n\n" + getString(
                    if (MirrorService.luminositaSiAbbassa()) R.string.scuro_senza_avvisi
                    else R.string.scuro_senza_avvisi_vecchio)
        }

        // Both warnings receive the running flag and the Wi-Fi state from this same reading.
        aggiornaAvvisoSchermoIntero(inEsecuzione, rete.wifiAcceso)
        aggiornaAvvisoRete(inEsecuzione, rete.wifiAcceso)

        // Feeds both the menu badge and the status line below.
        val daSistemare = Requisiti.qualcosaDaSistemare(this)
        aggiornaAllarmeMenu(daSistemare)

        // The button reads stop while running; it is enabled while running so mirroring can be
        // stopped, otherwise only when a display can be used.
        binding.btnStartStop.setText(if (inEsecuzione) R.string.btn_stop else R.string.btn_start)
        binding.btnStartStop.isEnabled = inEsecuzione || haLaMoto

        // The first true case wins. Running with a full-screen display but FotogrammaVivo
        // reporting no picture gives status_non_riceve, which is checked before status_attivo.
        val statusSessione = when {
            inEsecuzione && MirrorService.displayASchermoIntero && FotogrammaVivo.nonMostraPiuLoSchermo() ->
                R.string.status_non_riceve
            inEsecuzione && MirrorService.displayASchermoIntero ->
                R.string.status_attivo
            inEsecuzione && wifiPronto ->
                R.string.status_attesa_display
            inEsecuzione ->
                R.string.status_attesa_wifi
            // With the service off, an Android version that is too old outranks a missing display,
            // Wi-Fi off and missing requirements.
            Requisiti.androidTroppoVecchio() -> R.string.status_android_vecchio
            !esiste -> R.string.status_manca
            !rete.wifiAcceso -> R.string.status_wifi_spento
            daSistemare -> R.string.status_da_sistemare
            else -> R.string.status_pronto
        }
        binding.txtStatus.setText(statusSessione)
        // Only these three statuses turn the line red; every other status uses the normal text
        // colour.
        val inAllarme = statusSessione == R.string.status_da_sistemare ||
                statusSessione == R.string.status_wifi_spento ||
                statusSessione == R.string.status_android_vecchio
        binding.txtStatus.setTextColor(
            ContextCompat.getColor(this, if (inAllarme) R.color.kf_error else R.color.kf_text))
        return rete
    }

    /** Il riquadro giallo durante il mirroring e la riga verde quando il display mostra lo schermo. */
    private fun aggiornaAvvisoSchermoIntero(attivo: Boolean, wifiAcceso: Boolean) {
        // With the service off, both the yellow box and the green row are hidden and the cache is
        // cleared, so the next run draws again.
        if (!attivo) {
            nascondiAvviso()
            binding.rigaVerde.visibility = View.GONE
            ultimoAvviso = null
            return
        }
        // The order decides between overlapping states: Wi-Fi off and not connected gives MUTO
        // before TORNATO, and a blocking VPN is checked before a plain missing connection.
        val avviso = when {
            !MirrorService.reteMotoCollegata && !wifiAcceso -> AVVISO_MUTO
            MirrorService.tornatoSuAltraRete && !MirrorService.reteMotoCollegata -> AVVISO_TORNATO
            MirrorService.vpnFermaIlDisplay && !MirrorService.displayASchermoIntero -> AVVISO_VPN
            !MirrorService.reteMotoCollegata -> AVVISO_MUTO
            MirrorService.displayASchermoIntero && FotogrammaVivo.nonMostraPiuLoSchermo() -> AVVISO_UNA_SOLA_APP
            MirrorService.displayASchermoIntero -> AVVISO_FATTO
            MirrorService.portePreseDaAltraApp -> AVVISO_PORTE_OCCUPATE
            else -> AVVISO_FRECCIA
        }
        // An unchanged warning is not redrawn, so the blinker and the scroll are not restarted
        // every 2 seconds.
        if (avviso == ultimoAvviso) return
        ultimoAvviso = avviso
        // MUTO and FATTO fall to the else branch and hide the yellow box; FATTO shows the green
        // row below instead.
        when (avviso) {
            AVVISO_FRECCIA -> mostraAvvisoGiallo(
                getString(R.string.istruzione_moto) + "\n\n" + getString(R.string.istruzione_moto_passi))
            AVVISO_TORNATO -> mostraAvvisoGiallo(R.string.avviso_rete_torna_indietro)
            AVVISO_UNA_SOLA_APP -> mostraAvvisoGiallo(R.string.avviso_una_sola_app)
            AVVISO_PORTE_OCCUPATE -> mostraAvvisoGiallo(R.string.avviso_porte_occupate)
            AVVISO_VPN -> mostraAvvisoGiallo(R.string.avviso_vpn)
            else -> nascondiAvviso()
        }
        // The green row is visible only for AVVISO_FATTO.
        binding.rigaVerde.visibility = if (avviso == AVVISO_FATTO) View.VISIBLE else View.GONE
        // Scrolls to whatever was just shown, when there is anything to show.
        portaInVistaAvviso()
    }

    /** Scorre la pagina fino alla riga verde o al riquadro con le istruzioni. */
    private fun portaInVistaAvviso() {
        // With the green row visible the page scrolls to the status line; with the arrow
        // instructions it scrolls to the yellow box; otherwise it does not move.
        val vista: TextView = if (binding.rigaVerde.visibility == View.VISIBLE) binding.txtStatus
            else if (ultimoAvviso == AVVISO_FRECCIA) binding.txtIstruzioneMoto
            else return
        // Posted so the scroll runs after layout, when top has its final value.
        binding.paginaPrincipale.post { binding.paginaPrincipale.smoothScrollTo(0, vista.top) }
    }

    /** Sugli schermi larghi la riga verde e il suo pulsante stanno affiancati. */
    private fun dispongiRigaVerde() {
        // At 560 dp or wider the text and button sit side by side.
        val inFila = resources.configuration.screenWidthDp >= RIGA_VERDE_IN_FILA_DP
        // 8 dp in pixels: at density 3 this is 24 px, used as a start margin in a row or a top
        // margin in a column.
        val margine = (8 * resources.displayMetrics.density).toInt()
        // In a row the text takes the free space through weight 1 with width 0; in a column both
        // fill the width.
        binding.rigaVerde.orientation = if (inFila) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        binding.txtRigaVerde.updateLayoutParams<LinearLayout.LayoutParams> {
            width = if (inFila) 0 else ViewGroup.LayoutParams.MATCH_PARENT
            weight = if (inFila) 1f else 0f
        }
        binding.btnNonVediImmagine.updateLayoutParams<LinearLayout.LayoutParams> {
            width = if (inFila) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            marginStart = if (inFila) margine else 0
            topMargin = if (inFila) 0 else margine
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Redoes the layout for the new width, then scrolls again because positions have moved.
        dispongiRigaVerde()
        portaInVistaAvviso()
    }

    private fun mostraIstruzioniSullaMoto() {
        // Only one instructions dialog at a time; the stored reference is checked before a new one
        // is built.
        if (finestraSullaMoto?.isShowing == true) return
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.istruzione_moto_passi))
        val finestra = builder.setTitle(R.string.istruzione_moto_titolo)
            .setView(tetto)
            .setPositiveButton(R.string.diag_ho_capito, null)
            .show()
        // Stored before the buttons are adjusted, so a second press is blocked from now on.
        finestraSullaMoto = finestra
        tetto.lasciaSpazioAiPulsanti(finestra.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    /** L'avviso sulla rete della moto senza internet, finché il display non ha mostrato nulla. */
    private fun aggiornaAvvisoRete(attivo: Boolean, wifiAcceso: Boolean) {
        // The warning is switched off for good by the rete_moto_a_posto preference, and it needs
        // the service running, Wi-Fi on and nothing shown by the display yet.
        val prefs = Preferenze.di(this)
        // Either the bike network has never been reached (time 0), or it was reached less than
        // ATTESA_DOMANDA_RETE_MS ago and no broken network is known. Example: connected 4 minutes
        // ago shows the warning; after 5 minutes it is hidden.
        val mostra = !prefs.getBoolean("rete_moto_a_posto", false) && attivo && wifiAcceso &&
            !MirrorService.displayHaMostrato &&
            ((!MirrorService.reteMotoCollegata && MirrorService.istanteReteMoto == 0L) ||
                (MirrorService.reteMotoCollegata && MirrorService.istanteReteMoto != 0L &&
                    SystemClock.elapsedRealtime() - MirrorService.istanteReteMoto < ATTESA_DOMANDA_RETE_MS &&
                    !MirrorService.reteBucata))
        // Redrawn only on change, so the blinker is not restarted on every periodic check.
        if (mostra == avvisoReteMostrato) return
        avvisoReteMostrato = mostra
        if (mostra) mostraAvvisoRete() else nascondiAvvisoRete()
    }

    private fun mostraAvvisoRete() {
        val avviso = binding.txtAvvisoRete
        avviso.visibility = View.VISIBLE
        avviso.setText(
            when (Produttori.testiDellaRete()) {
                Produttori.TestiRete.SAMSUNG -> R.string.avviso_rete_internet_samsung
                Produttori.TestiRete.XIAOMI -> R.string.avviso_rete_internet_xiaomi
                Produttori.TestiRete.COLOROS -> R.string.avviso_rete_internet_coloros
                Produttori.TestiRete.ALTRI -> R.string.avviso_rete_internet
            }
        )
        // This warning never points at the Wi-Fi button.
        avviso.indicaBersaglio = false
        lampeggioRete.avvia()
    }

    private fun nascondiAvvisoRete() {
        lampeggioRete.ferma()
        binding.txtAvvisoRete.visibility = View.GONE
    }

    /**
     * The overload for resource ids uses getText, so styling in the string is kept.
     */
    private fun mostraAvvisoGiallo(testo: Int, indicaTastoRete: Boolean = false) {
        mostraAvvisoGiallo(getText(testo), indicaTastoRete)
    }

    private fun mostraAvvisoGiallo(testo: CharSequence, indicaTastoRete: Boolean = false) {
        val avviso = binding.txtIstruzioneMoto
        avviso.visibility = View.VISIBLE
        avviso.text = testo
        // Pointing at the target is off unless a caller asks; the callers in this class leave the
        // default.
        avviso.indicaBersaglio = indicaTastoRete
        avviaLampeggio()
    }

    private fun nascondiAvviso() {
        val avviso = binding.txtIstruzioneMoto
        avviso.visibility = View.GONE
        avviso.indicaBersaglio = false
        fermaLampeggio()
    }

    private fun avviaLampeggio() {
        lampeggioAvviso.avvia()
    }

    private fun fermaLampeggio() {
        lampeggioAvviso.ferma()
    }

    private fun tintaAvviso(colore: Int) {
        binding.txtIstruzioneMoto.coloreAvviso = colore
    }

    private fun tintaAvvisoRete(colore: Int) {
        binding.txtAvvisoRete.coloreAvviso = colore
    }

    /**
     * Sets the tick symbol and resolves the colour resource into its colour value.
     */
    private fun segno(vista: TextView, testo: String, colore: Int) {
        vista.text = testo
        vista.setTextColor(ContextCompat.getColor(this, colore))
    }

    /**
     * While running, the press stops the service; otherwise it goes through the start checks.
     */
    private fun premutoAvviaFerma() {
        if (MirrorService.inEsecuzione) {
            // The request time is recorded for aspettaLaChiusuraDellaSessione, which waits for the
            // close only within FERMA_RECENTE_MS of it.
            istanteFermaChiesta = SystemClock.elapsedRealtime()
            startService(Intent(this, MirrorService::class.java).setAction("it.bradalia.mirror.FERMA"))
            orologio.postDelayed(ridisegna, RIDISEGNO_DOPO_COMANDO_MS)
            return
        }
        // Without a saved display or with Android too old, only a toast appears, although the
        // disabled button normally prevents these presses.
        if (!CodiceMoto.esiste(this)) {
            Toast.makeText(this, R.string.msg_scegli_moto_prima, Toast.LENGTH_LONG).show()
            return
        }
        if (Requisiti.androidTroppoVecchio()) {
            Toast.makeText(this, R.string.status_android_vecchio, Toast.LENGTH_LONG).show()
            return
        }
        // The selector closes and the search stops before the consent flow starts.
        mostraSelettoreMoto = false
        ricerca.ferma()
        // Sblocco decides whether to continue; after it, the overlay step may run the action at
        // once, on skip, or not at all.
        Sblocco.seSiPuo(this) {
            chiediPermessoSchermoAcceso {
                val gestore = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                EventLog.data(R.string.log_ui_chiesto_consenso)
                // The system consent screen opens; its result arrives in consensoCattura.
                consensoCattura.launch(gestore.createScreenCaptureIntent())
            }
        }
    }

    private fun internetPerLaDiagnosi(): Boolean = Server.siPuoMandare(this)

    /** Il pulsante di copia non chiude la finestra. */
    private fun mostraDiagnosiDaAttivare(codice: String) {
        // The code is inserted into the text, and the copy button is wired after show so it does
        // not close the dialog.
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.diag_da_attivare_testo, codice))
        val finestra = builder.setTitle(R.string.diag_da_attivare_titolo)
            .setView(tetto)
            .setPositiveButton(R.string.diag_da_attivare_copia, null)
            .setNeutralButton(R.string.diag_da_attivare_telegram) { _, _ -> apriGruppoTelegram() }
            .setNegativeButton(R.string.diag_chiudi, null)
            .create()
        // getButton is only usable once the dialog is shown, so the listener is attached in the
        // show listener.
        finestra.setOnShowListener {
            // Replacing the button's click listener bypasses AlertDialog's automatic dismissal, so
            // the dialog stays open after copying.
            finestra.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                copiaCodiceMoto(codice, R.string.diag_da_attivare_copiato)
            }
        }
        finestra.show()
        tetto.lasciaSpazioAiPulsanti(finestra.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    /** Manda il log al server col codice della moto, su un thread a parte. */
    private fun condividiLog() {
        // With no log file, a toast appears and nothing is sent.
        val file = EventLog.logFile()
        if (file == null || !file.exists()) {
            Toast.makeText(this, R.string.msg_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Without a display code, the dialog explains why, based on what the search reports as
        // blocking it.
        val codice = CodiceMoto.di(this)
        if (codice == null) {
            val testo = getString(
                when (ricerca.perche()) {
                    RicercaMoto.Ostacolo.NESSUNO -> R.string.diag_serve_moto
                    RicercaMoto.Ostacolo.PERMESSO_NEGATO -> R.string.diag_serve_moto_permesso
                    else -> R.string.diag_serve_moto_abbina
                }
            )
            val builder = AlertDialog.Builder(this)
            val tetto = ScrollViewConTetto.conTesto(builder.context, testo)
            tetto.lasciaSpazioAiPulsanti(
                builder.setTitle(R.string.diag_serve_moto_titolo)
                    .setView(tetto)
                    .setPositiveButton(R.string.diag_ho_capito, null)
                    .show()
                    .getButton(AlertDialog.BUTTON_POSITIVE)
            )
            return
        }
        // The flag lives in the companion object, so it survives the activity being recreated
        // while an upload thread runs.
        if (invioDiagnosiInCorso) {
            Toast.makeText(this, R.string.diag_invio_in_corso, Toast.LENGTH_SHORT).show()
            return
        }
        // Diagnostics are written again so the uploaded log is current.
        Diagnosi.scrivi(this)
        // Col mirroring attivo si riepiloga nel log quanto visto finora.
        if (MirrorService.inEsecuzione) {
            // While mirroring, each component writes a summary so far without ending its counters.
            ContatoreVideo.riepilogaSenzaChiudere()
            MirrorService.raccontaLaSessione()
            StatoGrafico.riepilogaSenzaChiudere()
            FotogrammaVivo.riepilogaSenzaChiudere(SystemClock.elapsedRealtime())
            CaduteCollegamento.riepilogaSenzaChiudere()
            ScatolaNera.scaricaFinora()
            MirrorService.raccontaFinora()
        }
        // Connectivity is checked once before the thread starts and is only used to choose the
        // failure message.
        val senzaInternet = !internetPerLaDiagnosi()
        // The button is disabled and the veil shown before the thread starts; both are undone on
        // the UI thread when it ends.
        invioDiagnosiInCorso = true
        binding.btnShareLog.isEnabled = false
        binding.veloInvioDiagnosi.visibility = View.VISIBLE
        // The wait, the upload and the logging run off the UI thread; only the final dialog goes
        // back to it.
        Thread {
            // Any exception while waiting is ignored and the upload goes ahead.
            runCatching { aspettaLaChiusuraDellaSessione() }
            val esito = Server.mandaDiagnosi(this, codice, file)
            runCatching {
                if (esito == Server.EsitoDiagnosi.ARRIVATA) EventLog.ok(R.string.log_ui_diagnosi_inviata)
                else EventLog.warn(R.string.log_ui_diagnosi_non_inviata)
            }
            // Views are touched inside runCatching because the activity may have been destroyed
            // meanwhile; the dialogs are only shown if it is still alive.
            runOnUiThread {
                // Cleared on the UI thread, the same thread that set it.
                invioDiagnosiInCorso = false
                runCatching { binding.veloInvioDiagnosi.visibility = View.GONE }
                runCatching { binding.btnShareLog.isEnabled = true }
                if (!isFinishing && !isDestroyed) {
                    when (esito) {
                        Server.EsitoDiagnosi.ARRIVATA -> mostraDiagnosiInviata(codice)
                        Server.EsitoDiagnosi.NON_ATTIVA -> mostraDiagnosiDaAttivare(codice)
                        Server.EsitoDiagnosi.NON_RIUSCITA ->
                            if (senzaInternet) mostraDiagnosiSenzaInternet() else mostraDiagnosiNonInviata()
                    }
                }
            }
        }.start()
    }

    private fun mostraDiagnosiSenzaInternet() {
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.diag_senza_internet_testo))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.diag_senza_internet_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.diag_ho_capito, null)
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    /**
     * Se la sessione è stata appena fermata, aspetta che il service finisca di chiuderla,
     * così il log mandato ne contiene la fine. Le attese hanno un limite.
     */
    private fun aspettaLaChiusuraDellaSessione() {
        // Blocks the upload thread in 50 ms steps. Example: a stop requested 1 s ago waits up to
        // 700 ms for the close to begin, then up to 2 s while it runs, then up to 1.5 s for the
        // encoding thread.
        val inizio = SystemClock.elapsedRealtime()
        val daFerma = SystemClock.elapsedRealtime() - istanteFermaChiesta
        // Only a stop requested under FERMA_RECENTE_MS (3 s) ago, and at all (time above 0), waits
        // for the close to begin.
        if (istanteFermaChiesta > 0L && daFerma < FERMA_RECENTE_MS) {
            val finePartenza = SystemClock.elapsedRealtime() + ATTESA_FERMA_PARTITA_MS
            // Ends as soon as the service stops running or starts closing, or after 700 ms.
            while (MirrorService.inEsecuzione && !MirrorService.chiusuraInCorso &&
                SystemClock.elapsedRealtime() < finePartenza
            ) Thread.sleep(50L)
        }
        val fineCorpo = SystemClock.elapsedRealtime() + ATTESA_CHIUSURA_CORPO_MS
        // This wait applies whether or not a stop was just requested, as long as a close is in
        // progress.
        while (MirrorService.chiusuraInCorso && SystemClock.elapsedRealtime() < fineCorpo) Thread.sleep(50L)
        val codifica = MirrorService.chiusuraCodifica
        // join with a timeout returns after 1.5 s even if the thread is still alive.
        if (codifica != null && codifica.isAlive) codifica.join(ATTESA_CHIUSURA_CODIFICA_MS)
        val atteso = SystemClock.elapsedRealtime() - inizio
        // Timed out means the close is still running or the encoding thread has not ended.
        val scaduta = MirrorService.chiusuraInCorso || (codifica != null && codifica.isAlive)
        // Waits under 50 ms that finished are not logged; otherwise the time waited is logged,
        // marked as expired when it timed out.
        if (atteso < 50L && !scaduta) return
        EventLog.data(
            if (scaduta) R.string.log_dati_attesa_chiusura_scaduta else R.string.log_dati_attesa_chiusura,
            atteso)
    }

    /**
     * The default arguments are evaluated at each call, so the current code is read; a null code
     * copies nothing.
     */
    private fun copiaCodiceMoto(codice: String? = CodiceMoto.di(this), avviso: Int = R.string.menu_codice_copiato) {
        if (codice == null) return
        // Any exception from the clipboard is swallowed, and the toast is not shown.
        runCatching {
            val appunti = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            appunti.setPrimaryClip(ClipData.newPlainText("KF Mirror", codice))
            Toast.makeText(this, avviso, Toast.LENGTH_SHORT).show()
        }
    }

    private fun mostraDiagnosiInviata(codice: String) {
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.diag_inviata_testo, codice))
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.diag_inviata_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.diag_ho_capito, null)
                .setNeutralButton(R.string.diag_copia_seriale) { _, _ -> copiaCodiceMoto() }
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    /**
     * The base text is followed by one of two Wi-Fi paragraphs, depending on whether mirroring is
     * running.
     */
    private fun mostraDiagnosiNonInviata() {
        val testo = StringBuilder()
        testo.append(getString(R.string.diag_fallita_testo))
        // Retry calls condividiLog again, which repeats every check, including the guard against
        // parallel uploads.
        if (MirrorService.inEsecuzione) {
            testo.append("\n\n")
            testo.append(getString(R.string.diag_fallita_wifi_mirroring))
        } else {
            testo.append("\n\n")
            testo.append(getString(R.string.diag_fallita_wifi))
        }
        val builder = AlertDialog.Builder(this)
        val tetto = ScrollViewConTetto.conTesto(builder.context, testo.toString())
        tetto.lasciaSpazioAiPulsanti(
            builder.setTitle(R.string.diag_fallita_titolo)
                .setView(tetto)
                .setPositiveButton(R.string.diag_riprova) { _, _ -> condividiLog() }
                .setNegativeButton(R.string.diag_chiudi, null)
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)
        )
    }

    /** Spiega una volta la rete della moto che non lascia passare i dati; aspetta se è aperta la finestra delle versioni. */
    private fun guardaSeLaReteEBucata(rete: ReteMoto.Stato) {
        // With the service off, the screen computes the flag itself and writes it into
        // MirrorService; while running, the service's value is used as it is.
        if (!MirrorService.inEsecuzione)
            MirrorService.reteBucata = rete.eLaMoto && ReteBucata.colpaDellaMotoAdesso(this)
        // Once the problem is gone, both flags reset, so a later occurrence is explained again.
        if (!MirrorService.reteBucata) {
            reteBucataGiaSpiegata = false
            reteBucataInAttesa = false
            return
        }
        // Explained once per occurrence, and never while the activity is finishing.
        if (reteBucataGiaSpiegata || isFinishing) return
        // While the versions window is open the explanation waits; the waiting is logged once,
        // then retried on the next periodic check.
        if (Sblocco.finestraDelleVersioniAperta(this)) {
            if (!reteBucataInAttesa) {
                reteBucataInAttesa = true
                EventLog.data(R.string.log_ui_rete_bucata_in_attesa)
            }
            return
        }
        reteBucataInAttesa = false
        reteBucataGiaSpiegata = true
        // Sblocco shows the explanation and is told whether the service is off.
        Sblocco.mostraReteBucata(this, !MirrorService.inEsecuzione)
    }

    private fun aggiornaCodiceMoto() {
        // The code row shows when a code exists; both branches then recompute the whole block's
        // visibility.
        val codice = CodiceMoto.di(this)
        if (codice == null) {
            binding.gruppoCodiceMoto.visibility = View.GONE
            aggiornaBloccoMoto()
            return
        }
        binding.txtCodiceMoto.text = getString(R.string.menu_codice_moto, codice)
        binding.gruppoCodiceMoto.visibility = View.VISIBLE
        aggiornaBloccoMoto()
    }

    /** Il riquadro della moto si vede se almeno una delle sue parti è visibile. */
    private fun aggiornaBloccoMoto() {
        // The block is shown if any of its three parts is visible.
        val serve = binding.gruppoMoto.visibility == View.VISIBLE ||
            binding.gruppoCodiceMoto.visibility == View.VISIBLE ||
            binding.btnCambiaMoto.visibility == View.VISIBLE
        binding.bloccoMoto.visibility = if (serve) View.VISIBLE else View.GONE
        // The block's position follows whether the list is open.
        ordinaRiquadri(binding.gruppoMoto.visibility == View.VISIBLE)
    }

    /** Con l'elenco aperto il riquadro della moto va prima delle condizioni, altrimenti dopo l'avviso di rete. */
    private fun ordinaRiquadri(elencoAperto: Boolean) {
        // The same open-dropdown test as caricaMoto: views are not moved under the user's finger.
        if (toccoFresco() && !binding.spinnerMoto.hasWindowFocus()) return
        val blocco = binding.bloccoMoto
        // Both reference views must share the block's parent, otherwise their indices would mean
        // nothing here.
        val contenitore = blocco.parent as? ViewGroup ?: return
        if (binding.bloccoCondizioni.parent !== contenitore || binding.txtAvvisoRete.parent !== contenitore) return
        // With the list open the block goes where the conditions block is, pushing it down;
        // otherwise it goes right after the network warning.
        var dove = if (elencoAperto) contenitore.indexOfChild(binding.bloccoCondizioni)
            else contenitore.indexOfChild(binding.txtAvvisoRete) + 1
        val adesso = contenitore.indexOfChild(blocco)
        // Removing the block shifts later children down by one. Example: block at 1, warning at 2,
        // target 3 becomes 2, which lands right after the warning once reinserted.
        if (adesso < dove) dove--
        if (adesso == dove) return
        // The view is moved only when its index differs, so repeated calls do not relayout.
        contenitore.removeView(blocco)
        contenitore.addView(blocco, dove)
    }

    /** La riga con i giorni di prova rimasti e la cornice del contributo a prova finita. */
    private fun aggiornaRigaProva() {
        // An active or unknown state hides the row, the frame and the halo.
        val stato = Contributo.stato(this)
        val (testo, colore) = when (stato) {
            Contributo.Stato.ATTIVA, Contributo.Stato.SCONOSCIUTA -> null to 0
            Contributo.Stato.SCADUTA ->
                getString(R.string.prova_finita) to ContextCompat.getColor(this, R.color.kf_warn)
            Contributo.Stato.PROVA -> {
                val giorni = Contributo.giorniRimasti(this)
                // One day or less left uses the warning colour; for example 5 days shows
                // prova_giorni in the dim colour.
                if (giorni <= 1) getString(R.string.prova_ultimo_giorno) to ContextCompat.getColor(this, R.color.kf_warn)
                else getString(R.string.prova_giorni, giorni) to ContextCompat.getColor(this, R.color.kf_text_dim)
            }
        }
        if (testo == null) {
            binding.txtProva.visibility = View.GONE
            binding.corniceContribuisci.visibility = View.GONE
            battitoDelContributo(false)
            return
        }
        binding.txtProva.text = testo
        binding.txtProva.setTextColor(colore)
        binding.txtProva.visibility = View.VISIBLE
        val scaduta = stato == Contributo.Stato.SCADUTA
        binding.corniceContribuisci.visibility = if (scaduta) View.VISIBLE else View.GONE
        // The frame shows whenever the trial has expired, but the halo pulses only while the
        // screen is in the foreground.
        battitoDelContributo(scaduta && schermataInPrimoPiano)
    }

    /** Alone pulsante attorno al pulsante del contributo. */
    private fun battitoDelContributo(acceso: Boolean) {
        // Asking to start while a pulse runs changes nothing; any other call cancels it and resets
        // the halo.
        if (acceso && battitoContributo != null) return
        battitoContributo?.cancel()
        battitoContributo = null
        val alone = binding.aloneContribuisci
        alone.alpha = 0f
        alone.scaleX = 1f
        alone.scaleY = 1f
        // A stop leaves the halo invisible at its normal size.
        if (!acceso) return
        // 12 dp in pixels: at density 2 this is 24 px.
        val ampiezza = ALONE_CONTRIBUTO_DP * resources.displayMetrics.density
        battitoContributo = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 800L
            // Repeats without end from 0 to 1 every 800 ms, until cancelled here.
            repeatCount = ValueAnimator.INFINITE
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val avanzamento = it.animatedValue as Float
                // The halo grows by twice the amplitude at the end of each beat: with 24 px and a
                // width of 200 px, scaleX reaches 48/200 + 1 = 1.24.
                val crescita = ampiezza * 2f * avanzamento
                // coerceAtLeast(1) avoids division by zero before the halo has been measured.
                alone.scaleX = crescita / alone.width.coerceAtLeast(1) + 1f
                alone.scaleY = crescita / alone.height.coerceAtLeast(1) + 1f
                // Opacity fades from 0.95 to 0 as the halo grows.
                alone.alpha = (1f - avanzamento) * 0.95f
            }
            start()
        }
    }

    /**
     * Saves the manual selector state, which onCreate reads back after a rotation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATO_RICHIESTA_MOTO, mostraSelettoreMoto)
    }

    /** Dispositivo letto dal Bluetooth, prima di diventare una riga dell'elenco. */
    internal data class Grezzo(val nome: String?, val mac: String, val abbinato: Boolean)

    /** Una riga dell'elenco; i segnaposto non hanno indirizzo. */
    private data class Moto(
        val etichetta: String,
        val nome: String?,
        val mac: String?,
        val abbinato: Boolean = false,
    ) {
        /**
         * ArrayAdapter shows each item's toString, so the label becomes the row text.
         */
        override fun toString() = etichetta
    }

    /**
     * Constants for the screen and the upload flag shared by every instance of the activity.
     */
    companion object {
        const val ALONE_CONTRIBUTO_DP = 12

        /**
         * Codes for aggiornaAvvisoSchermoIntero, compared by value and cached in ultimoAvviso.
         */
        const val AVVISO_FRECCIA = 1
        const val AVVISO_FATTO = 2
        const val AVVISO_TORNATO = 3
        const val AVVISO_MUTO = 5
        const val AVVISO_UNA_SOLA_APP = 6
        const val AVVISO_PORTE_OCCUPATE = 7
        const val AVVISO_VPN = 8

        /**
         * Passed to the two warning blinkers; the menu blinker does not receive it.
         */
        const val DURATA_LAMPEGGIO_MS = 700L

        /** Per quanto, dopo il collegamento alla rete della moto, si mostra l'avviso sulla rete. */
        private const val ATTESA_DOMANDA_RETE_MS = 300_000L

        // Attese per la chiusura della sessione prima di mandare la diagnosi.
        const val ATTESA_FERMA_PARTITA_MS = 700L
        /**
         * Upper limits for the waits in aspettaLaChiusuraDellaSessione: at most 1.5 s for the
         * encoding thread and 2 s for the close.
         */
        const val ATTESA_CHIUSURA_CODIFICA_MS = 1_500L
        const val ATTESA_CHIUSURA_CORPO_MS = 2_000L
        /**
         * The delay of the second redraw after a start or stop command.
         */
        const val RIDISEGNO_DOPO_COMANDO_MS = 400L

        /**
         * The period of controlloPeriodico.
         */
        const val RITMO_CONTROLLO_MS = 2_000L

        // Per quanto vale un tocco sulla tendina; più a lungo con TalkBack.
        const val TOCCO_VALIDO_MS = 30_000L
        /**
         * Used by toccoFresco instead of 30 s when touch exploration is on.
         */
        const val TOCCO_VALIDO_TALKBACK_MS = 180_000L

        /**
         * The vertical finger drift, in dp, allowed during the 5 s press on the version text.
         */
        private const val TOLLERANZA_CASELLA_DP = 32
        /** Pressione che apre la casella dell'indirizzo di prova. */
        private const val PRESSIONE_CASELLA_MS = 5_000L
        /**
         * The minimum width in dp at which dispongiRigaVerde puts the text and button side by
         * side.
         */
        const val RIGA_VERDE_IN_FILA_DP = 560
        /**
         * The Bundle key under which onSaveInstanceState keeps mostraSelettoreMoto.
         */
        private const val STATO_RICHIESTA_MOTO = "mostra_richiesta_moto"

        /** Un arresto chiesto da meno di così conta come appena chiesto. */
        const val FERMA_RECENTE_MS = 3_000L
        /**
         * Opened by apriGruppoTelegram from the button, the menu and the diagnostics dialog.
         */
        const val TELEGRAM_URL = "https://t.me/example_channel"

        /**
         * True from the start of an upload until its UI-thread callback; condividiLog refuses a
         * second upload while it is set.
         */
        var invioDiagnosiInCorso = false
    }

}
