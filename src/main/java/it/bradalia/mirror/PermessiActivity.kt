/*
 * Shows one row per requirement from Requisiti.elenco, each with a green tick or a red cross and,
 * when missing, a button that opens the screen that fixes it. The whole screen is rebuilt in
 * onResume and again after every permission answer. Runtime permissions go through chiedi, which
 * notes refusals in Requisiti and stamps the start time; the result callback uses the elapsed
 * time, the rationale flag and the stored refusal to decide whether the system dialog never
 * appeared, and if so it offers the app details page. Other requirements open settings screens
 * through apri, which tries a list of intents in order.
 */
package it.bradalia.mirror

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import it.bradalia.mirror.databinding.ActivityPermessiBinding
import it.bradalia.mirror.databinding.RigaRequisitoBinding

/**
 * La schermata dei requisiti: per ognuno lo stato (verde/rosso) e un pulsante
 * che porta alla schermata dove lo si sistema.
 */
class PermessiActivity : AppCompatActivity() {

    /**
     * Set in onCreate; every later use comes from onResume, a click or the permission callback,
     * all of which run after it.
     */
    private lateinit var binding: ActivityPermessiBinding

    // Quando è partita l'ultima domanda dei permessi, per capire se il popup è comparso davvero.
    private var domandaPartita = 0L

    /**
     * The popup returned by MenuTendina.mostra, kept only so onPause can dismiss it; null when no
     * menu is open.
     */
    private var tendinaMenu: PopupWindow? = null

    // Esito della domanda dei permessi: se un rifiuto significa che Android non chiederà più,
    // si propone di andare alla scheda dell'app.
    private val permessi = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { esiti ->
        val trascorsi = SystemClock.elapsedRealtime() - domandaPartita
        // Turns each permission/result pair into a flag that is true when the user should be sent
        // to the app settings. The branches are checked in order, so a grant wins over everything
        // and the elapsed-time test is reached only when there is no rationale and no earlier
        // refusal.
        val daPortareAlleImpostazioni = esiti.map { (permesso, concesso) ->
            val nome = permesso.substringAfterLast('.')
            when {
                // Clearing the stored refusal on a grant keeps a later denial from being treated
                // as a repeat refusal.
                concesso -> {
                    dimenticaIlRifiuto(permesso)
                    false
                }

                // A rationale means Android will still show the dialog next time, so the refusal
                // is stored and no redirect is needed.
                ActivityCompat.shouldShowRequestPermissionRationale(this, permesso) -> {
                    ricordaIlRifiuto(permesso)
                    EventLog.data(
                        R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_chiedera)
                    )
                    false
                }

                // No rationale, yet Requisiti reports a previous refusal: the system will not ask
                // again, so this permission asks for the redirect.
                rifiutatoPrima(permesso) -> {
                    EventLog.data(
                        R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_prima)
                    )
                    true
                }

                // Una risposta lenta vuol dire che il popup c'era e l'utente è tornato indietro.
                trascorsi >= RISPOSTA_SENZA_DOMANDA_MS -> {
                    // With the 700 ms threshold, an answer after 2500 ms lands here and counts as
                    // the user backing out; an answer after 150 ms falls to the else branch and
                    // triggers the redirect.
                    EventLog.data(
                        R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_indietro)
                    )
                    false
                }

                // Una risposta immediata vuol dire che il popup non è nemmeno comparso.
                else -> {
                    EventLog.data(
                        R.string.log_ui_permesso_negato, nome, trascorsi,
                        EventLog.Res(R.string.log_ui_permesso_negato_veloce)
                    )
                    true
                }
            }
        }
        // Several permissions can ask for the redirect in one result, but any() collapses them
        // into a single dialog.
        if (daPortareAlleImpostazioni.any { it }) {
            portaAlleImpostazioniDellApp()
        }
        // Runs whether or not the dialog opened, so rows reflect the new grants at once.
        mostraRequisiti()
    }

    /**
     * Order matters: refusals are recorded first, then the timestamp is taken right before launch
     * so the callback's elapsed time covers only the time the system dialog took.
     */
    private fun chiedi(quali: Array<String>) {
        ricordaIRifiuti(quali)
        domandaPartita = SystemClock.elapsedRealtime()
        permessi.launch(quali)
    }

    private fun ricordaIRifiuti(quali: Array<String>) {
        Requisiti.ricordaIRifiuti(this, quali)
    }

    private fun ricordaIlRifiuto(permesso: String) {
        Requisiti.ricordaIlRifiuto(this, permesso)
    }

    private fun dimenticaIlRifiuto(permesso: String) {
        Requisiti.dimenticaIlRifiuto(this, permesso)
    }

    private fun rifiutatoPrima(permesso: String): Boolean =
        Requisiti.rifiutatoPrima(this, permesso)

    /** I permessi ormai concessi non contano più come rifiutati. */
    private fun dimenticaIDati() {
        // Only clears refusals for permissions now granted; it never adds one, so a refused but
        // ungranted permission keeps its record.
        for (permesso in Requisiti.PERMESSI_BLUETOOTH + Manifest.permission.POST_NOTIFICATIONS) {
            if (concesso(permesso)) {
                dimenticaIlRifiuto(permesso)
            }
        }
    }

    /**
     * Offers to open the app details page when the permission dialog can no longer appear.
     */
    private fun portaAlleImpostazioniDellApp() {
        EventLog.warn(R.string.log_ui_permesso_niente_domanda)
        val builder = AlertDialog.Builder(this)
        // Built from builder.context so the scrollable text picks up the dialog's theme.
        val tetto = ScrollViewConTetto.conTesto(builder.context, getString(R.string.permessi_niente_domanda))
        // getButton is called on the result of show() because the dialog's buttons exist only once
        // it has been shown; the positive action tries the app's own details page, then the
        // generic details screen.
        tetto.lasciaSpazioAiPulsanti(
            builder.setView(tetto)
                .setPositiveButton(R.string.btn_apri_scheda_app) { _, _ ->
                    apri(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        ),
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    )
                }
                .setNegativeButton(R.string.permessi_non_ora, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation there is no bundle and the value is 0, so a later elapsed time is
        // measured from device boot.
        domandaPartita = savedInstanceState?.getLong(CHIAVE_DOMANDA, 0L) ?: 0L
        binding = ActivityPermessiBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge: i bordi di sistema (e dal 35 anche il ritaglio del display) diventano padding.
        ViewCompat.setOnApplyWindowInsetsListener(binding.radice) { vista, insiemi ->
            val bordi = insiemi.getInsets(
                if (Build.VERSION.SDK_INT >= 35) {
                    // From API 35 the display cutout is added to the system bars, so content also
                    // avoids the notch.
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                } else {
                    WindowInsetsCompat.Type.systemBars()
                }
            )
            vista.setPadding(bordi.left, bordi.top, bordi.right, bordi.bottom)
            // Insets are returned unconsumed, so child views can still read them.
            insiemi
        }

        // The note embeds the name of the control given by MirrorService.nomePulsantinoScuro.
        binding.notaSchermo.text = getString(
            R.string.nota_schermo,
            getString(MirrorService.nomePulsantinoScuro())
        )

        binding.btnMenu.setOnClickListener { ancora ->
            apriMenu(ancora)
        }
        binding.btnTornaHome.setOnClickListener { tornaAllaSchermataPrincipale() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that if the activity is recreated while the permission dialog is open, the
        // callback still measures from the real start.
        outState.putLong(CHIAVE_DOMANDA, domandaPartita)
    }

    override fun onResume() {
        super.onResume()
        mostraRequisiti()
        // Paired with the false call in onPause, so MirrorService is told when this screen is in
        // the foreground.
        MirrorService.schermataDavanti(this, true)
    }

    override fun onPause() {
        MirrorService.schermataDavanti(this, false)
        // Il menu a tendina non sopravvive alla pausa.
        tendinaMenu?.dismiss()
        tendinaMenu = null
        super.onPause()
    }

    /**
     * Il menu a tendina ancorato al pulsante. Definizione e voci vivono in
     * [MenuTendina]: qui si dice solo dove si sta.
     */
    private fun apriMenu(ancora: View) {
        // The permissions entry does nothing here, and the returned popup is stored for onPause.
        tendinaMenu = MenuTendina.mostra(
            this, ancora, MenuTendina.Qui.PERMESSI,
            apriPrincipale = { tornaAllaSchermataPrincipale() },
            apriPermessi = { /* E' la schermata in cui si è già */ },
            apriPlugin = { apriImpostazioni() },
            apriSupporto = { apriGruppoTelegram() },
            apriLingua = { apriSceltaLingua() },
            apriPrecedenti = { apriVersioniPrecedenti() },
        )
    }

    /** Riporta in testa la schermata principale e chiude questa. */
    private fun tornaAllaSchermataPrincipale() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and drops what
        // sits above it instead of stacking a new copy; finish then closes this screen.
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        finish()
    }

    private fun apriImpostazioni() {
        startActivity(Intent(this, ImpostazioniActivity::class.java))
    }

    /** Il gruppo Telegram. Se non c'è un'app che gestisca i link, un messaggio è tutto ciò che si può fare. */
    private fun apriGruppoTelegram() {
        // If no app can handle the link, startActivity throws, and runCatching turns that into a
        // toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/gruppo_esempio")))
        }.onFailure {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** La scelta della lingua dell'app, con bandiera. */
    private fun apriSceltaLingua() {
        val scelte = Lingua.SCELTE
        val etichette = scelte.map { "${it.bandiera}  ${it.nome}" }.toTypedArray()
        // indexOfFirst gives -1 when the current code is not among the choices, so no item starts
        // checked.
        val selezionata = scelte.indexOfFirst { it.codice == Lingua.corrente(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.lingua_titolo)
            .setSingleChoiceItems(etichette, selezionata) { dialogo, posizione ->
                dialogo.dismiss()
                val scelta = scelte[posizione].codice
                // Choosing the language already in use only closes the dialog.
                if (scelta != Lingua.corrente(this)) Lingua.scegli(scelta)
            }
            .show()
    }

    /** La pagina delle versioni precedenti, nel browser. */
    private fun apriVersioniPrecedenti() {
        // Same fallback as the support link: a failed start shows a toast instead of crashing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_precedenti))))
        }.onFailure {
            Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** Ridisegna lo stato di tutti i requisiti da zero. */
    private fun mostraRequisiti() {

        // Runs first so stored refusals for permissions granted meanwhile, even from the system
        // settings, are cleared before anything is shown.
        dimenticaIDati()

        val stati = Requisiti.elenco(this)
        val androidTroppoVecchio = Requisiti.androidTroppoVecchio()

        // Intro di stato: finché manca qualcosa non scrive "tutto ok".
        binding.txtIntro.setText(
            when {
                // Priority order: too-old Android, then any missing requirement, then the network
                // block, then all fine. With every row ok but Server.reteTolta true, the intro
                // shows rete_tolta_titolo.
                androidTroppoVecchio -> R.string.status_android_vecchio
                stati.any { !it.aPosto } -> R.string.permessi_intro
                Server.reteTolta(this) -> R.string.rete_tolta_titolo
                else -> R.string.permessi_tutto_ok
            }
        )

        // La carta dell'Android troppo vecchio compare solo quando c'entra.
        binding.cartaAndroidVecchio.visibility = if (androidTroppoVecchio) View.VISIBLE else View.GONE
        if (androidTroppoVecchio) {
            // Inserts the device's Android release string into the warning text.
            binding.txtIntro.setTextColor(ContextCompat.getColor(this, R.color.kf_error))
            binding.txtAndroidVecchio.text = getString(R.string.android_vecchio_testo, Build.VERSION.RELEASE)
        }

        // Una riga per ogni requisito.
        binding.elencoRequisiti.removeAllViews()
        // The container is emptied just above, so each call leaves exactly one row per state, in
        // the order Requisiti.elenco returns them.
        stati.forEach { aggiungiRiga(it) }

        val reteTolta = Server.reteTolta(this)
        binding.cartaReteTolta.visibility = if (reteTolta) View.VISIBLE else View.GONE
        if (reteTolta) {
            // The extra path hint appears only when Produttori.coloros() is true; the button opens
            // the app page in either case.
            binding.txtReteToltaPercorso.visibility = if (Produttori.coloros()) View.VISIBLE else View.GONE
            binding.btnReteTolta.setOnClickListener { Produttori.apriSchedaApp(this) }
        }

        // Produttore noto come problematico: i passi da seguire.
        val scheda = Produttori.consiglio(this)
        // A null from Produttori.consiglio means no advice for this device, and the card stays
        // hidden.
        binding.cartaProduttore.visibility = if (scheda != null) View.VISIBLE else View.GONE
        if (scheda != null) {
            binding.txtProduttoreTitolo.text = getString(scheda.titolo, scheda.nome)
            binding.txtProduttoreTesto.setText(scheda.testo)
            binding.btnProduttore.setOnClickListener { Produttori.mostraPassi(this, scheda) }
        }
    }

    /**
     * Inflated with the list as parent so layout params apply, but attached by the addView at the
     * end.
     */
    private fun aggiungiRiga(stato: StatoRequisito) {
        val riga =
            RigaRequisitoBinding.inflate(LayoutInflater.from(this), binding.elencoRequisiti, false)
        riga.txtTitolo.text = getString(titolo(stato.quale))

        // A satisfied requirement shows only its title and tick; reason and button are hidden.
        if (stato.aPosto) {
            riga.txtSegno.text = "✓"
            riga.txtSegno.setTextColor(ContextCompat.getColor(this, R.color.kf_ok))
            riga.txtPerche.visibility = View.GONE
            riga.btnSistema.visibility = View.GONE
        } else {
            riga.txtSegno.text = "✗"
            riga.txtSegno.setTextColor(ContextCompat.getColor(this, R.color.kf_error))
            riga.txtPerche.visibility = View.VISIBLE
            riga.txtPerche.text = getString(perche(stato.quale))
            riga.btnSistema.visibility = View.VISIBLE
            riga.btnSistema.setText(azione(stato.quale))
            // The listener captures this row's requirement, so each button fixes its own row.
            riga.btnSistema.setOnClickListener { sistema(stato.quale) }
        }
        binding.elencoRequisiti.addView(riga.root)
    }

    /**
     * The when has no else, so any new Requisito value must be mapped in titolo, azione and perche
     * before the code compiles.
     */
    private fun titolo(quale: Requisito): Int = when (quale) {
        Requisito.COLLEGAMENTO_MOTO -> R.string.req_bluetooth_permesso
        Requisito.SCHERMO_SEMPRE_ACCESO -> R.string.req_schermo
        Requisito.AVVISI -> R.string.req_avvisi
        Requisito.APP_SEMPRE_ATTIVA -> R.string.req_batteria
        Requisito.MIRRORING_CON_ALTRE_APP -> R.string.req_secondo_piano
        Requisito.NOTIFICHE_MAPS_SPENTE -> R.string.req_notifiche_maps
    }

    /** L'etichetta del pulsante che sistema il requisito. */
    private fun azione(quale: Requisito): Int = when (quale) {
        Requisito.COLLEGAMENTO_MOTO -> R.string.btn_consenti_bluetooth
        // The same Sbloccabile.serveSblocco() check drives the label, the reason and the target in
        // sistema, so all three agree.
        Requisito.SCHERMO_SEMPRE_ACCESO -> if (Sbloccabile.serveSblocco()) R.string.btn_sblocca_schermo
        else R.string.btn_consenti_schermo

        Requisito.AVVISI -> R.string.btn_attiva_avvisi
        // The label tracks the same Produttori.coloros() split that sistema uses to choose where
        // to send the user.
        Requisito.APP_SEMPRE_ATTIVA -> if (Produttori.coloros()) R.string.btn_secondo_piano
        else R.string.btn_escludi_batteria

        Requisito.MIRRORING_CON_ALTRE_APP -> R.string.btn_secondo_piano
        Requisito.NOTIFICHE_MAPS_SPENTE -> R.string.btn_notifiche_maps
    }

    /** La spiegazione, in una frase, di cosa manca e perché serve. */
    private fun perche(quale: Requisito): Int = when (quale) {
        Requisito.COLLEGAMENTO_MOTO -> R.string.req_bluetooth_permesso_perche
        Requisito.SCHERMO_SEMPRE_ACCESO -> if (Sbloccabile.serveSblocco()) R.string.req_schermo_perche_bloccato
        else R.string.req_schermo_perche

        // The reason text matches the action: popup wording while the dialog can still appear,
        // settings wording otherwise.
        Requisito.AVVISI -> if (avvisiPassanoDalPopup()) R.string.req_avvisi_perche
        else R.string.req_avvisi_perche_impostazioni

        Requisito.APP_SEMPRE_ATTIVA ->
            if (Produttori.coloros()) R.string.req_batteria_perche_coloros else R.string.req_batteria_perche

        Requisito.MIRRORING_CON_ALTRE_APP -> R.string.req_secondo_piano_perche
        Requisito.NOTIFICHE_MAPS_SPENTE -> R.string.req_notifiche_maps_perche
    }

    private fun sistema(quale: Requisito) {
        when (quale) {
            Requisito.COLLEGAMENTO_MOTO -> {
                // Below API 31 the tap does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    chiedi(Requisiti.PERMESSI_BLUETOOTH)
                }
            }

            Requisito.SCHERMO_SEMPRE_ACCESO ->
                if (Sbloccabile.serveSblocco()) {
                    // Tries the app's details page first, then the general settings screen.
                    apri(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        ),
                        Intent(Settings.ACTION_SETTINGS)
                    )
                } else {
                    // Overlay permission page for this package, then the generic overlay list.
                    apri(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        ),
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    )
                }

            Requisito.AVVISI ->
                // Finché il popup può ancora comparire si chiede; altrimenti si apre
                // la scheda delle notifiche dell'app.
                if (avvisiPassanoDalPopup()) {
                    // Goes through chiedi so the timing and refusal checks also cover the
                    // notification permission.
                    chiedi(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                } else {
                    // Notification settings for this package, then its details page.
                    apri(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                }

            Requisito.APP_SEMPRE_ATTIVA ->
                if (Produttori.coloros()) {
                    // Su ColorOS si parte dalla scheda dell'app.
                    apri(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    )
                } else {
                    // Asks directly for the battery optimization exemption, falling back to the
                    // full optimization list.
                    apri(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$packageName")),
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    )
                }

            // App details page, then general settings.
            Requisito.MIRRORING_CON_ALTRE_APP ->
                apri(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    ),
                    Intent(Settings.ACTION_SETTINGS)
                )

            Requisito.NOTIFICHE_MAPS_SPENTE -> {
                // Le notifiche di Google Maps, con ripieghi se quella schermata non si apre.
                apri(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, "com.google.android.apps.maps"),
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.google.android.apps.maps")
                    ),
                    Intent(Settings.ACTION_SETTINGS)
                )
            }
        }
    }

    /**
     * Below API 33 this is always false, so the notification requirement always opens settings
     * there.
     */
    private fun avvisiPassanoDalPopup(): Boolean =
        Build.VERSION.SDK_INT >= 33 && !concesso(Manifest.permission.POST_NOTIFICATIONS)

    private fun concesso(permesso: String): Boolean =
        ContextCompat.checkSelfPermission(this, permesso) == PackageManager.PERMISSION_GRANTED

    /** Prova le schermate in ordine e si ferma alla prima che si apre. */
    private fun apri(vararg tentativi: Intent) {
        // The first intent whose startActivity does not throw ends the loop. For the maps case, if
        // the notification screen throws, the details page is tried, and so on.
        for (intent in tentativi) {
            if (runCatching { startActivity(intent) }.isSuccess) {
                return
            }
        }
        // Reached only when every intent failed; only a log entry is written and the user sees
        // nothing.
        EventLog.warn(R.string.log_ui_schermata_non_apribile)
    }

    companion object {
        /**
         * Bundle key for domandaPartita.
         */
        private const val CHIAVE_DOMANDA = "domanda_partita"
        /**
         * Answers faster than this are taken to mean the permission dialog never appeared.
         */
        private const val RISPOSTA_SENZA_DOMANDA_MS = 700L
    }
}
