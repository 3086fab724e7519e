/*
 * Decides whether a session may start based on the contribution state, and runs the dialogs that
 * follow from the stored server data: the contribution and payment prompt, the forced-update
 * block, the optional update offer, the warning about the bike's WiFi, the network warning and the
 * release notes for the installed version. Each dialog lives in a singleton field paired with a
 * WeakReference to the activity that showed it, and aperta treats a dialog as open only when both
 * match the current activity. The update offer is held in aggiornamentoInAttesa while the network
 * or release-notes dialog is open, and the dismiss listeners of those two dialogs call
 * riprendiAggiornamentoInAttesa to show it afterwards. Network work runs on plain threads, and
 * results come back through the main looper or runOnUiThread before any dialog is touched.
 * dimentica must be called when an activity goes away, so that its references are dropped.
 */
package it.bradalia.mirror

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lo sblocco di KF Mirror: ciò che dice il server e ciò che succede dopo — il contributo, gli
 * aggiornamenti, l'avviso della connessione difettosa.
 *
 * Le finestre si ricordano l'attività da cui sono nate, così una finestra non viene presa per
 * aperta su un'altra schermata.
 */
object Sblocco {

    /** Dopo quanto si decide comunque, se il server non ha ancora risposto. */
    private const val ATTESA_PRIMA_SESSIONE_MS = 4_000L

    /** Per quanto resta rinviata la finestra di un aggiornamento. */
    private const val RINVIO_MS = 24 * 60 * 60 * 1000L

    /** Le ore di rinvio, come compaiono nel registro. */
    private const val ORE_DI_RINVIO = 24

    /** Contributo proposto toccando il pulsante di pagamento (centesimi). */
    private const val CONTRIBUTO_CENTESIMI = 2000

    /**
     * Prima di avviare la sessione: se il contributo è scaduto, si ferma e mostra la finestra del
     * contributo. Se lo stato non si sa, lo si chiede prima al server.
     */
    fun seSiPuo(activity: Activity, poi: () -> Unit) {
        // There are three outcomes: SCADUTA shows the contribution dialog and never calls poi,
        // SCONOSCIUTA hands off to the asynchronous check, and every other state runs poi at once
        // on the caller's thread.
        when (Contributo.stato(activity)) {
            Contributo.Stato.SCADUTA -> mostraContributo(activity)
            Contributo.Stato.SCONOSCIUTA -> chiediPrimaDiPartire(activity, poi)
            else -> poi()
        }
    }

    /**
     * Il contributo non si sa: si chiede, ma senza inchiodare l'avvio.
     *
     * Aspetta la risposta del server per un po', e dopo quel po' decide con quel che sa.
     */
    private fun chiediPrimaDiPartire(activity: Activity, poi: () -> Unit) {
        // When Server.cSiArriva reports false, no check is attempted and the start goes ahead, so
        // an unknown state never blocks the session on its own.
        if (!Server.cSiArriva(activity)) { poi() ; return }
        // The waiting dialog cannot be cancelled by the user, so it stays up until decidi
        // dismisses it, either on timeout or when the background refresh finishes.
        val attesa = AlertDialog.Builder(activity)
            .setMessage(R.string.contributo_controllo)
            .setCancelable(false)
            .create()
        attesa.show()
        // Two paths race to call decidi: the 4000 ms timeout and the post made after the refresh.
        // The flag lets only the first of them through.
        val fatto = AtomicBoolean(false)
        // This is a fresh Handler on the main looper, so both paths run decidi on the UI thread,
        // and the pending timeout can be removed through this instance alone.
        val smetti = Handler(Looper.getMainLooper())

        fun decidi() {
            // Una sola volta, anche se il server risponde dopo lo scadere dell'attesa.
            if (!fatto.compareAndSet(false, true)) return
            // This removes the timeout when the refresh wins the race. Because the Handler is
            // local, only its own posts are affected.
            smetti.removeCallbacksAndMessages(null)
            // Dismissing can throw if the window is already detached, and that error is ignored so
            // the decision still proceeds.
            try { attesa.dismiss() } catch (_: Throwable) {}
            // Si decide solo se l'attività è ancora viva e in primo piano.
            if (activity.isFinishing || activity.isDestroyed) return
            // An activity that is not a LifecycleOwner makes this null, the check below fails, and
            // poi is never called. The same happens if the user left the screen during the wait,
            // and nothing retries later.
            val vivo = activity as? LifecycleOwner
            if (vivo?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) != true) return
            // The state is evaluated again after the refresh. On timeout it uses whatever
            // Contributo knows at that moment.
            if (Contributo.puoIniziare(activity)) poi() else mostraContributo(activity)
        }

        // Example: if the refresh takes 6 s, the timeout decides at 4 s, and the later post finds
        // fatto already true and returns.
        smetti.postDelayed({ decidi() }, ATTESA_PRIMA_SESSIONE_MS)

        // Exceptions from the refresh are swallowed so that the post below always happens and the
        // waiting dialog is always closed.
        Thread {
            try { Contributo.aggiorna(activity) } catch (_: Throwable) {}
            smetti.post { decidi() }
        }.start()
    }

    /** Il dialogo del contributo, col pulsante che porta al pagamento. */
    fun mostraContributo(activity: Activity) {
        // The state is read again here because this method is public and is also called from
        // elsewhere, not only from seSiPuo. It only changes the title.
        val scaduta = Contributo.stato(activity) == Contributo.Stato.SCADUTA
        // The layout is inflated without a parent because the AlertDialog attaches it through
        // setView.
        val corpo = activity.layoutInflater.inflate(R.layout.dialogo_contributo, null)
        val finestra = AlertDialog.Builder(activity)
            .setTitle(if (scaduta) R.string.contributo_titolo_scaduta else R.string.contributo_titolo)
            .setView(corpo)
            .setNeutralButton(R.string.modello_telegram_apri) { _, _ ->
                try {
                    // startActivity throws when no app handles the VIEW intent, and the catch
                    // turns that into a toast.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/canale_esempio")))
                } catch (_: Throwable) {
                    Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.contributo_dopo, null)
            .create()
        // The payment button belongs to the custom layout, not to the dialog, so its click has to
        // close the dialog itself.
        val pagare = corpo.findViewById<Button>(R.id.btnPaga)
        pagare.text = LogoPayPal.nellaScritta(activity, activity.getString(R.string.contributo_avanti))
        pagare.setOnClickListener {
            finestra.dismiss()
            // This calls the Int overload of apri with 2000 cents. The String overload further
            // down is a different method.
            apri(activity, CONTRIBUTO_CENTESIMI)
        }
        // getButton returns the button only after show(), so the scroll view is given the negative
        // button after the dialog is on screen.
        finestra.show()
        corpo.findViewById<ScrollViewConTetto>(R.id.scorreContributo)
            .lasciaSpazioAiPulsanti(finestra.getButton(AlertDialog.BUTTON_NEGATIVE))
    }

    /** Chiede al server l'indirizzo del pagamento per la moto scelta e lo apre nel browser. */
    private fun apri(activity: Activity, centesimi: Int) {
        // A null code means no bike has been chosen yet. In that case the user is told so and no
        // request is sent.
        val codice = CodiceMoto.di(activity)
        if (codice == null) {
            Toast.makeText(activity, R.string.msg_scegli_moto_prima, Toast.LENGTH_LONG).show()
            return
        }
        // Reachability is checked before starting the thread, so an unreachable server gives
        // immediate feedback.
        if (!Server.cSiArriva(activity)) {
            Toast.makeText(activity, R.string.contributo_senza_rete, Toast.LENGTH_LONG).show()
            return
        }
        // The short toast covers the wait while the request runs off the main thread.
        Toast.makeText(activity, R.string.contributo_attendi, Toast.LENGTH_SHORT).show()
        Thread {
            // Server.contributo returns a pair. A blank first element means failure, and the
            // second element is then shown as the message.
            val (indirizzo, errore) = Server.contributo(activity, codice, centesimi)
            // The result returns on the UI thread. Only isFinishing is checked, so a result that
            // arrives for a closed screen is dropped.
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                if (indirizzo.isBlank()) {
                    Toast.makeText(activity, errore, Toast.LENGTH_LONG).show()
                } else {
                    // The event is logged before the browser is launched, so it is recorded even
                    // if the launch fails.
                    EventLog.info(R.string.log_dati_apro_paypal)
                    try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))) }
                    catch (_: Throwable) { Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
                }
            }
        }.start()
    }

    /** La finestra dell'aggiornamento e l'attività su cui è nata. */
    private var finestraAggiornamento: AlertDialog? = null
    /**
     * The reference is weak so the singleton does not keep a finished activity alive. It is always
     * set and cleared together with finestraAggiornamento.
     */
    private var attivitaDellAggiornamento: WeakReference<Activity>? = null
    /** Una verifica degli aggiornamenti è già in volo. */
    private val richiestaInVolo = AtomicBoolean(false)
    /** Ultima attività che ha chiesto un aggiornamento in sottofondo. */
    @Volatile private var ultimaRichiesta: Pair<WeakReference<Activity>, (Activity) -> Unit>? = null

    /**
     * Cerca un aggiornamento in sottofondo. A risposta arrivata si avvisa l'ultima attività che
     * l'ha chiesto e, se serve, si mostra il blocco o la finestra dell'aggiornamento.
     */
    fun aggiornaInSottofondo(activity: Activity, poi: (Activity) -> Unit = {}) {
        // Durante il mirroring non si disturba.
        if (MirrorService.inEsecuzione) return
        // An unreachable server leaves ultimaRichiesta untouched and starts nothing.
        if (!Server.cSiArriva(activity)) return
        // The target is recorded before the in-flight check. A caller that arrives while a request
        // is running replaces the target, so the result goes to the newest activity and its poi.
        // Example: A calls, B calls during the request, and only B's poi runs.
        ultimaRichiesta = WeakReference(activity) to poi
        // At most one update check runs at a time. Later callers only redirect where its result is
        // delivered.
        if (!richiestaInVolo.compareAndSet(false, true)) return
        // The thread works with the application context as wrapped by Lingua.localizza, rather
        // than with the activity.
        val context = Lingua.localizza(activity.applicationContext)
        Thread {
            val aggiornamento = try {
                // The bike code is captured before the request so a change made during the request
                // can be detected.
                val codice = CodiceMoto.di(context)
                var risultato = Contributo.aggiorna(context)
                // Se la moto è cambiata durante la richiesta, si chiede di nuovo per quella nuova.
                if (CodiceMoto.di(context) != codice) {
                    // If the bike changed mid-request, a second request is made. When that second
                    // request returns null, the first result is kept.
                    risultato = Contributo.aggiorna(context) ?: risultato
                }
                risultato
            } finally {
                // The flag is reset in finally, so a failed request does not block every later
                // call.
                richiestaInVolo.set(false)
            }
            // The target is read after the flag is reset, so it reflects the last caller up to
            // that point.
            val (origine, poi) = ultimaRichiesta ?: return@Thread
            // If the activity has already been collected, the result is discarded without showing
            // anything.
            val ancora = origine.get() ?: return@Thread
            ancora.runOnUiThread {
                if (ancora.isFinishing || ancora.isDestroyed) return@runOnUiThread
                // poi runs on every delivered response, including when there is no update, and
                // before the block check.
                poi(ancora)
                // Una versione troppo vecchia blocca subito, prima di ogni altra finestra.
                if (mostraBloccoSeServe(ancora)) return@runOnUiThread
                // null means the refresh returned nothing to propose.
                if (aggiornamento != null) {
                    EventLog.data(R.string.log_agg_proposto_dal_server, aggiornamento.versione)
                    // Passing false keeps the postponement and waiting rules in force for this
                    // automatic offer.
                    mostraAggiornamento(ancora, aggiornamento, chiestaDallUtente = false)
                }
            }
        }.start()
    }

    /** La finestra che obbliga ad aggiornare e l'attività su cui è nata. */
    private var finestraBlocco: AlertDialog? = null
    /**
     * Set only when the block is shown and cleared only when the version passes. dimentica leaves
     * these fields untouched.
     */
    private var attivitaDelBlocco: WeakReference<Activity>? = null

    /**
     * The dialog counts as open only when it is showing and was created on this same activity. A
     * dialog showing on another screen returns false.
     */
    private fun aperta(
        finestra: AlertDialog?,
        attivita: WeakReference<Activity>?,
        activity: Activity,
    ): Boolean = finestra?.isShowing == true && attivita?.get() == activity

    /** Le altre finestre delle versioni aperte su questa attività, non il blocco obbligatorio. */
    fun finestraDelleVersioniAperta(activity: Activity): Boolean {
        // While the forced block is up on this activity, the answer is false even if other dialogs
        // are also open.
        if (aperta(finestraBlocco, attivitaDelBlocco, activity)) return false
        return aperta(finestraAggiornamento, attivitaDellAggiornamento, activity) ||
                aperta(finestraAvviso, attivitaDellAvviso, activity) ||
                aperta(finestraNovita, attivitaDelleNovita, activity)
    }

    /** Aggiornamento da mostrare appena si chiude la finestra che lo copriva. */
    private var aggiornamentoInAttesa: Pair<WeakReference<Activity>, Server.Aggiornamento>? = null

    /** Riapre l'aggiornamento in attesa solo se la finestra è caduta sulla stessa schermata. */
    private fun riprendiAggiornamentoInAttesa(activity: Activity) {
        // Nothing is pending, so there is nothing to resume.
        val attesa = aggiornamentoInAttesa ?: return
        val (attivita, aggiornamento) = attesa
        val ancora = attivita.get()
        // The activity that was waiting has been collected, so the pending offer is dropped.
        if (ancora == null) {
            aggiornamentoInAttesa = null
            return
        }
        // A different or closing activity leaves the offer pending so that its own screen can
        // still resume it.
        if (ancora != activity || activity.isFinishing || activity.isDestroyed) return
        // The field is cleared before the call. mostraAggiornamento may set it again if another
        // blocking dialog is still open on this activity.
        aggiornamentoInAttesa = null
        mostraAggiornamento(activity, aggiornamento)
    }

    /** Un'attività se ne va: le finestre nate su di essa vengono dimenticate. */
    fun dimentica(activity: Activity) {
        // Only the references are cleared and the dialogs are not dismissed. The forced-update
        // fields are not touched here.
        if (attivitaDellaRete?.get() == activity) { finestraRete = null; attivitaDellaRete = null }
        if (attivitaDellAvviso?.get() == activity) { finestraAvviso = null; attivitaDellAvviso = null }
        if (attivitaDelleNovita?.get() == activity) { finestraNovita = null; attivitaDelleNovita = null }
        if (attivitaDellAggiornamento?.get() == activity) { finestraAggiornamento = null; attivitaDellAggiornamento = null }
        if (aggiornamentoInAttesa?.first?.get() == activity) aggiornamentoInAttesa = null
    }

    /**
     * These fields hold the download warning from avvisaSeLaReteEDellaMoto and the activity that
     * showed it.
     */
    private var finestraAvviso: AlertDialog? = null
    private var attivitaDellAvviso: WeakReference<Activity>? = null

    /**
     * Se la versione installata è sotto la minima richiesta, mostra la finestra che obbliga ad
     * aggiornare e restituisce true. Altrimenti chiude l'eventuale blocco rimasto.
     */
    fun mostraBloccoSeServe(activity: Activity): Boolean {
        // During mirroring nothing is shown and false is returned, even when the installed version
        // is below the minimum.
        if (MirrorService.inEsecuzione) return false
        val context = activity
        val prefs = Preferenze.di(context)
        // The value 0, the default, or any negative value means no minimum is required.
        val minima = prefs.getInt("agg_minima", 0)
        // Example: with minimum 120, installed 118 is blocked and installed 120 passes. On a pass,
        // any block left on screen is closed.
        if (minima <= 0 || Contributo.versioneInstallata(context) >= minima) {
            if (finestraBlocco?.isShowing == true) {
                try { finestraBlocco?.dismiss() } catch (_: Throwable) {}
            }
            finestraBlocco = null
            attivitaDelBlocco = null
            return false
        }
        // A closing activity still reports the block so the caller stops, but no dialog is created
        // on it.
        if (activity.isFinishing || activity.isDestroyed) return true
        // This is true only for a LifecycleOwner below STARTED. A non-LifecycleOwner gives null,
        // which is not equal to false, so the result is false.
        val nonAvviata = (activity as? LifecycleOwner)
            ?.lifecycle
            ?.currentState
            ?.isAtLeast(Lifecycle.State.STARTED) == false
        // Il blocco già a schermo resta com'è, se è di questa attività o se questa non è ancora avviata.
        if (finestraBlocco?.isShowing == true &&
            (attivitaDelBlocco?.get() == activity || nonAvviata)
        ) return true
        // The block from another screen is closed before a fresh one is built for this activity.
        try { finestraBlocco?.dismiss() } catch (_: Throwable) {}
        // The same stored keys are also read by mostraNoteDellAggiornamento and versioneProposta,
        // and missing values become empty strings.
        val nuova = prefs.getString("agg_versione", "") ?: ""
        val indirizzo = prefs.getString("agg_url", "") ?: ""
        val novita = prefs.getString("agg_novita", "") ?: ""
        val corpo = activity.layoutInflater.inflate(R.layout.dialogo_obbligo, null)
        corpo.findViewById<TextView>(R.id.txtObbligo).text =
            activity.getString(R.string.obbligo_testo, nuova)
        // The button shows the new version inserted into a string resource.
        val scarica = corpo.findViewById<Button>(R.id.btnScaricaObbligo)
        scarica.text = activity.getString(R.string.obbligo_scarica, nuova)
        scarica.setOnClickListener {
            // The label is built again so the warning can quote the exact text the user pressed.
            val testoDelPulsante = activity.getString(R.string.obbligo_scarica, nuova)
            // When the warning is shown, the download link is not opened. The user must press
            // again later.
            if (avvisaSeLaReteEDellaMoto(activity, testoDelPulsante)) return@setOnClickListener
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))) }
            catch (_: Throwable) { Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
        }
        // The notes view is only made visible when there is text, and otherwise it keeps the
        // visibility set in the layout.
        if (novita.isNotBlank()) corpo.findViewById<TextView>(R.id.txtNoteObbligo).also {
            it.text = novita
            it.visibility = View.VISIBLE
        }
        // Il blocco non si chiude col tasto indietro né toccando fuori.
        finestraBlocco = AlertDialog.Builder(context)
            .setTitle(R.string.obbligo_titolo)
            .setView(corpo)
            .setCancelable(false)
            .show()
        // The block has no dismiss listener, so these fields are reset only by the version-check
        // branch above.
        attivitaDelBlocco = WeakReference(activity)
        return true
    }

    /**
     * La finestra dell'aggiornamento. Se l'utente l'ha rinviata non torna prima del tempo, a meno
     * che non l'abbia chiesta lui.
     */
    internal fun mostraAggiornamento(
        activity: Activity,
        nuova: Server.Aggiornamento,
        chiestaDallUtente: Boolean = false,
    ) {
        // Una finestra rimasta su un'altra attività si chiude.
        if (attivitaDellAggiornamento?.get() != activity) {
            // A null or collected reference also differs from activity, so a stale dialog is
            // always closed and forgotten here.
            try { finestraAggiornamento?.dismiss() } catch (_: Throwable) {}
            finestraAggiornamento = null
            attivitaDellAggiornamento = null
        }
        // Only automatic offers honour postponement. A request from the user bypasses it.
        if (!chiestaDallUtente && rinviata(activity, nuova.versione)) {
            EventLog.data(R.string.log_agg_finestra_rinviata, nuova.versione)
            return
        }
        // After the reset above, a dialog that is still showing can only belong to this activity,
        // so no second copy is opened.
        if (finestraAggiornamento?.isShowing == true) return
        // Con l'avviso della rete o le novità aperti, l'aggiornamento aspetta che si chiudano.
        if (!chiestaDallUtente && (aperta(finestraRete, attivitaDellaRete, activity) ||
                aperta(finestraNovita, attivitaDelleNovita, activity))
        ) {
            // The reason is logged only when nothing was waiting before. Repeated deferrals
            // overwrite the pending offer silently.
            if (aggiornamentoInAttesa == null) EventLog.data(
                if (aperta(finestraRete, attivitaDellaRete, activity)) R.string.log_agg_finestra_in_attesa
                else R.string.log_agg_finestra_in_attesa_novita,
                nuova.versione,
            )
            // The latest offer replaces any earlier one and is tied to this activity for
            // riprendiAggiornamentoInAttesa.
            aggiornamentoInAttesa = WeakReference(activity) to nuova
            return
        }
        // The offer is shown now, so nothing is left waiting.
        aggiornamentoInAttesa = null
        val corpo = LayoutInflater.from(activity).inflate(R.layout.dialogo_aggiornamento, null)
        corpo.findViewById<TextView>(R.id.aggTitolo).text =
            activity.getString(R.string.aggiornamento_titolo, nuova.versione)
        corpo.findViewById<TextView>(R.id.aggTua).text = MenuTendina.versione(activity)
        corpo.findViewById<TextView>(R.id.aggNote).text =
            nuova.novita.ifBlank { activity.getString(R.string.aggiornamento_senza_note) }
        corpo.findViewById<TextView>(R.id.aggScarica).text =
            activity.getString(R.string.aggiornamento_scarica, nuova.versione)

        // Chiudere la finestra senza scegliere conta come rinvio.
        val dialogo = AlertDialog.Builder(activity)
            .setView(corpo)
            .setOnCancelListener {
                // The cancel listener fires for the back key or a touch outside the dialog, not
                // for the dismiss() calls made by the buttons, so only this path and the later
                // button count as postponement.
                EventLog.data(R.string.log_agg_finestra_annullata, nuova.versione, ORE_DI_RINVIO)
                rinvia(activity, nuova.versione)
            }
            .create()
        // The dismiss listener fires on every close. The identity check stops an older dialog from
        // clearing the fields of a newer one.
        dialogo.setOnDismissListener {
            if (finestraAggiornamento == dialogo) {
                finestraAggiornamento = null
                attivitaDellAggiornamento = null
            }
        }
        // dismiss() does not trigger the cancel listener, so choosing to download never records a
        // postponement.
        corpo.findViewById<View>(R.id.aggScarica).setOnClickListener {
            dialogo.dismiss()
            EventLog.data(R.string.log_agg_premuto_scarica, nuova.versione)
            val testoDelPulsante = activity.getString(R.string.aggiornamento_scarica, nuova.versione)
            // If the bike warning appears, the link is not opened.
            if (avvisaSeLaReteEDellaMoto(activity, testoDelPulsante)) return@setOnClickListener
            // This is the String overload, which opens the update address directly.
            apri(activity, nuova.indirizzo)
        }
        // Choosing later explicitly records a postponement of the same 24 hours as a cancel.
        corpo.findViewById<View>(R.id.aggDopo).setOnClickListener {
            dialogo.dismiss()
            EventLog.data(R.string.log_agg_premuto_dopo, nuova.versione, ORE_DI_RINVIO)
            rinvia(activity, nuova.versione)
        }
        // The fields are set before show(), so aperta and isShowing see this dialog from now on.
        finestraAggiornamento = dialogo
        attivitaDellAggiornamento = WeakReference(activity)
        dialogo.show()
        EventLog.data(R.string.log_agg_finestra_mostrata, nuova.versione)
    }

    /** Versione proposta da annunciare nel banner, se il banner non è stato nascosto per lei. */
    fun versioneDaAnnunciare(context: Context): String? = try {
        // Any exception makes this null, so the banner simply does not appear.
        val v = versioneProposta(context) ?: return null
        // Hiding matches the exact version string only. Example: with 2.4 hidden, a stored 2.5 is
        // announced again.
        if (Preferenze.di(context).getString("agg_banner_nascosto", "") == v) null else v
    } catch (_: Throwable) { null }

    /** Versione pubblicata più nuova dell'installata, anche se il banner è stato nascosto. */
    fun versioneProposta(context: Context): String? = try {
        val v = Preferenze.di(context).getString("agg_versione", "") ?: ""
        // Blank, equal or older versions give null. The comparison goes through
        // Contributo.contatoreDi against versioneInstallata.
        if (v.isBlank() || Contributo.contatoreDi(v) <= Contributo.versioneInstallata(context)) null else v
    } catch (_: Throwable) { null }

    /** Mostra la finestra dell'aggiornamento con i dati già salvati, senza chiedere al server. */
    fun mostraNoteDellAggiornamento(activity: Activity) {
        val prefs = Preferenze.di(activity)
        val versione = prefs.getString("agg_versione", "") ?: ""
        // With no stored version there is nothing to show.
        if (versione.isBlank()) return
        // chiestaDallUtente = true skips both the postponement and the waiting behind other
        // dialogs, although an update dialog already showing still stops a duplicate.
        mostraAggiornamento(
            activity,
            Server.Aggiornamento(
                versione = versione,
                novita = prefs.getString("agg_novita", "") ?: "",
                indirizzo = prefs.getString("agg_url", "") ?: "",
            ),
            chiestaDallUtente = true,
        )
    }

    /**
     * Stores the version for which the banner is hidden, which versioneDaAnnunciare compares
     * against.
     */
    fun nascondiBanner(context: Context, versione: String) {
        try { Preferenze.di(context).edit().putString("agg_banner_nascosto", versione).apply() }
        catch (_: Throwable) {}
        // The event is logged even if the preference write failed.
        EventLog.data(R.string.log_agg_banner_nascosto, versione)
    }

    /** La finestra della rete senza Internet e l'attività su cui è nata. */
    private var finestraRete: AlertDialog? = null
    private var attivitaDellaRete: WeakReference<Activity>? = null

    /**
     * Spiega che la rete WiFi della moto non ha Internet e porta alle impostazioni WiFi. Il testo
     * cambia col produttore del telefono e con [fermo].
     */
    fun mostraReteBucata(activity: Activity, fermo: Boolean = false) {
        // Only one network dialog per activity. One that is showing on another screen does not
        // prevent a new one here, and the fields are overwritten.
        if (aperta(finestraRete, attivitaDellaRete, activity)) return
        // The when covers every TestiRete value, and fermo picks the alternative text for each
        // manufacturer group.
        val idTesto = when (Produttori.testiDellaRete()) {
            Produttori.TestiRete.SAMSUNG -> if (fermo) R.string.rete_bucata_testo_fermo_samsung else R.string.rete_bucata_testo_samsung
            Produttori.TestiRete.XIAOMI -> if (fermo) R.string.rete_bucata_testo_fermo_xiaomi else R.string.rete_bucata_testo_xiaomi
            Produttori.TestiRete.COLOROS -> if (fermo) R.string.rete_bucata_testo_fermo_coloros else R.string.rete_bucata_testo_coloros
            Produttori.TestiRete.ALTRI -> if (fermo) R.string.rete_bucata_testo_fermo else R.string.rete_bucata_testo
        }
        // The builder's context carries the dialog theme, and the scroll view is created with it.
        val costruttore = AlertDialog.Builder(activity)
        // Testo che scorre, con i pulsanti sempre visibili sotto.
        val lista = ScrollViewConTetto.conTesto(costruttore.context, costruttore.context.getText(idTesto))
        val finestra = costruttore
            .setTitle(R.string.rete_bucata_titolo)
            .setView(lista)
            .setPositiveButton(R.string.rete_bucata_vai) { _, _ ->
                EventLog.data(R.string.log_ui_rete_bucata_impostazioni)
                // If the WiFi settings screen cannot be opened, the general settings are tried,
                // and a second failure is ignored.
                try { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                catch (_: Throwable) { try { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Throwable) {} }
            }
            .setNeutralButton(R.string.diag_da_attivare_telegram) { _, _ ->
                EventLog.data(R.string.log_ui_rete_bucata_telegram)
                try {
                    // A failure here is ignored silently, unlike the contribution dialog, which
                    // shows a toast.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/canale_esempio")))
                } catch (_: Throwable) {}
            }
            .setNegativeButton(R.string.rete_bucata_ho_capito) { _, _ ->
                EventLog.data(R.string.log_ui_rete_bucata_ho_capito)
            }
            .setOnCancelListener { EventLog.data(R.string.log_ui_rete_bucata_annullata) }
            // Chiusa questa, può comparire l'aggiornamento rimasto in attesa.
            .setOnDismissListener {
                // The identity check avoids clearing a newer dialog, and the pending update is
                // resumed on every close, including a button press.
                if (finestraRete == it) { finestraRete = null; attivitaDellaRete = null }
                riprendiAggiornamentoInAttesa(activity)
            }
            .show()
        // getButton only works after show(), so this call comes after the dialog is on screen.
        lista.lasciaSpazioAiPulsanti(finestra.getButton(AlertDialog.BUTTON_POSITIVE))
        // The fields are assigned after show(), and the dismiss listener can only fire later, so
        // they stay consistent.
        finestraRete = finestra
        attivitaDellaRete = WeakReference(activity)
        EventLog.data(R.string.log_ui_rete_bucata_mostrata)
    }

    /**
     * Together with attivitaDelleNovita, this lets mostraAggiornamento wait while the release
     * notes are open.
     */
    private var finestraNovita: AlertDialog? = null
    /** L'attività a cui appartiene la finestra delle novità. */
    private var attivitaDelleNovita: WeakReference<Activity>? = null

    /**
     * Le novità della versione installata, una volta sola dopo ogni aggiornamento.
     */
    fun mostraNovitaSeServe(activity: Activity) {
        // Durante il mirroring non si apre nulla.
        if (MirrorService.inEsecuzione) return
        // A closing activity shows nothing and does not mark the notes as seen, so they appear
        // next time.
        if (activity.isFinishing || activity.isDestroyed) return
        // Prevents a second notes dialog on the same screen.
        if (aperta(finestraNovita, attivitaDelleNovita, activity)) return
        val prefs = Preferenze.di(activity)
        val versione = Contributo.versioneInstallata(activity)
        // novita_mostrate stores the installed version code whose notes were already handled. A
        // value of 0 or less means the version is unknown.
        if (versione <= 0 || prefs.getInt("novita_mostrate", 0) == versione) return
        // A missing versionName leaves the version unmarked, so the notes are retried next time.
        val nome = try { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName } catch (_: Throwable) { null } ?: return
        val note = noteDellaVersione(activity)
        if (note.isBlank()) {
            // Senza note non c'è niente da mostrare: la versione si segna come vista.
            EventLog.data(R.string.log_novita_senza_note, nome)
            // Marking here prevents a check, and a log line, on every later start of the same
            // version.
            prefs.edit().putInt("novita_mostrate", versione).apply()
            return
        }
        val costruttore = AlertDialog.Builder(activity)
        val corpo = ScrollViewConTetto.conTesto(
            costruttore.context,
            activity.getString(R.string.novita_intro) + "\n\n" + note,
        )
        // This records the elapsed time at opening, which the dismiss listener uses to measure how
        // long the notes stayed open.
        val apertura = SystemClock.elapsedRealtime()
        val finestra = costruttore
            .setTitle(activity.getString(R.string.novita_titolo, nome))
            .setView(corpo)
            .setPositiveButton(R.string.novita_ho_capito, null)
            .setOnDismissListener {
                // The version is marked as seen on any close, including the back key. The duration
                // is logged in whole seconds, for example 7500 ms becomes 7.
                prefs.edit().putInt("novita_mostrate", versione).apply()
                EventLog.data(R.string.log_novita_chiusa, (SystemClock.elapsedRealtime() - apertura) / 1000)
                if (finestraNovita == it) { finestraNovita = null; attivitaDelleNovita = null }
                // The update offer deferred behind the notes is shown once they close.
                riprendiAggiornamentoInAttesa(activity)
            }
            .show()
        // Toccare fuori dalla finestra non la chiude.
        finestra.setCanceledOnTouchOutside(false)
        // getButton is valid only after show(), which is why this comes after it.
        corpo.lasciaSpazioAiPulsanti(finestra.getButton(AlertDialog.BUTTON_POSITIVE))
        finestraNovita = finestra
        attivitaDelleNovita = WeakReference(activity)
        EventLog.data(R.string.log_novita_mostrata, nome)
    }

    /** Le note della versione installata, nella lingua dell'app. */
    private fun noteDellaVersione(context: Context): String {
        // The returned code is matched against en, es, fr and pt, and every other value gets the
        // Italian text.
        val lingua = Lingua.corrente(context)
        // Per le lingue senza note proprie si usano quelle italiane.
        val noteItaliane = """
            🚧 CORREZIONI DI BUG

            1) Durante il mirroring, con «Regola l'immagine» il riquadro verde di KF Mirror mostra i cursori che regolano l'immagine sul display della moto. Prima, se toccavi il riquadro con due dita, un cursore poteva saltare sotto l'altro dito e cambiare da solo l'immagine sulla moto, oppure non muoversi finché non alzavi l'altro dito. Adesso il riquadro verde segue un dito alla volta: il cursore si muove solo col dito che l'ha toccato.

            2) Durante il mirroring, il riquadro verde di KF Mirror resta chiuso in un'icona verde rotonda, al bordo dello schermo del telefono, e puoi spostare l'icona trascinandola in su o in giù. Prima, se la trascinavi con un movimento breve e veloce, l'icona restava al suo posto. Adesso l'icona si sposta anche con un movimento breve, e lo stesso vale per il riquadro verde aperto, col telefono in verticale.

            3) Quando apri KF Mirror e c'è una versione nuova, compare un pop-up con le novità. Se in quel momento il telefono usava la rete WiFi della moto anche per Internet, sopra poteva comparire il pop-up «Le altre app resteranno senza Internet», che copriva le novità. Adesso KF Mirror mostra un pop-up alla volta: il secondo compare quando chiudi il primo. Sul pop-up delle versioni nuove questa correzione la vedrai dalla prossima versione.

            🔥 MIGLIORAMENTI

            1) Dopo che hai aggiornato KF Mirror, la prima volta che apri l'app compare un pop-up con le novità della versione appena installata. Così le puoi leggere con calma, anche se al momento di aggiornare non le avevi lette. Le novità sono salvate dentro l'app, quindi le leggi anche senza Internet.

            2) Nella schermata principale di KF Mirror, la riga «Rete WiFi della moto» dice se il telefono è collegato alla rete WiFi della moto. Prima, quando il telefono non era ancora collegato, la riga diceva solo di collegarlo. Adesso la riga spiega che puoi toccare subito «Avvia mirroring», perché KF Mirror aspetta che il telefono si colleghi alla rete della moto, e spiega cosa fare se il telefono non si collega da solo.

            3) La rete WiFi della moto non ha Internet. Prima, se toccavi «Aggiorna» mentre il telefono usava la rete della moto, si apriva una pagina che non si caricava. Adesso KF Mirror ti avvisa che per scaricare la versione nuova serve Internet, e che puoi aggiornare con i dati mobili o con un'altra rete WiFi, quando il telefono non è collegato alla rete della moto. Questo avviso lo vedrai dalla prossima versione.

            4) KF Mirror manda al display della moto le immagini dello schermo del telefono. Quando lo schermo è pieno di dettagli, per esempio una mappa con molte strade, le immagini pesano di più. Adesso, quando le immagini sono molto pesanti, KF Mirror le alleggerisce un po': in quei momenti l'immagine sul display della moto può essere un po' meno nitida.

            5) Quando tocchi «Invia diagnosi», KF Mirror manda un file che serve a capire i problemi che segnali. Adesso il file contiene più informazioni sul collegamento del telefono alla rete WiFi della moto e sulle immagini mandate alla moto.

            ⭐️ NUOVE FUNZIONALITÀ

            Nessuna nuova funzionalità disponibile.

            🧩 PLUGIN

            I plugin per la Kove 625X sono in via di sviluppo.
        """.trimIndent()
        // Each branch is a trimIndent literal, so the leading indentation of the source does not
        // appear in the dialog.
        val note = when (lingua) {
            "en" -> """
                🚧 BUG FIXES

                1) During mirroring, with "Adjust the image" the KF Mirror green box shows the sliders that adjust the image on the bike display. Before, if you touched the box with two fingers, a slider could jump under the other finger and change the image on the bike by itself, or not move until you lifted the other finger. Now the green box follows one finger at a time: the slider moves only with the finger that touched it.

                2) During mirroring, the KF Mirror green box stays closed in a round green icon at the edge of the phone screen, and you can move the icon by dragging it up or down. Before, if you dragged it with a short, quick movement, the icon stayed where it was. Now the icon moves with a short movement too, and the same goes for the open green box, with the phone upright.

                3) When you open KF Mirror and a new version is available, a pop-up with the new features appears. If at that moment the phone was also using the bike WiFi network for the Internet, the "Your other apps will be left without Internet" pop-up could appear on top and cover the new features. Now KF Mirror shows one pop-up at a time: the second appears when you close the first. On the new-version pop-up you will see this fix from the next version.

                🔥 IMPROVEMENTS

                1) After you update KF Mirror, the first time you open the app a pop-up appears with the new features of the version you have just installed. So you can read them calmly, even if you did not read them when you updated. The new features are saved inside the app, so you can read them without Internet too.

                2) On the KF Mirror main screen, the "Bike WiFi network" line tells you whether the phone is connected to the bike WiFi network. Before, when the phone was not connected yet, the line only told you to connect it. Now the line explains that you can tap "Start mirroring" right away, because KF Mirror waits for the phone to connect to the bike network, and it explains what to do if the phone does not connect on its own.

                3) The bike WiFi network has no Internet. Before, if you tapped "Update" while the phone was using the bike network, a page opened that did not load. Now KF Mirror tells you that you need Internet to download the new version, and that you can update over mobile data or another WiFi network, when the phone is not connected to the bike network. You will see this notice from the next version.

                4) KF Mirror sends the images of the phone screen to the bike display. When the screen is full of detail, for example a map with many streets, the images are heavier. Now, when the images are very heavy, KF Mirror makes them a little lighter: at those moments the image on the bike display can be a little less sharp.

                5) When you tap "Send diagnostics", KF Mirror sends a file that helps to understand the problems you report. Now the file contains more information about the phone's connection to the bike WiFi network and about the images sent to the bike.

                ⭐️ NEW FEATURES

                No new features available.

                🧩 PLUGINS

                Plugins for the Kove 625X are under development.
            """.trimIndent()

            "es" -> """
                🚧 CORRECCIÓN DE ERRORES

                1) Durante el mirroring, con «Ajustar la imagen» el recuadro verde de KF Mirror muestra los cursores que ajustan la imagen en la pantalla de la moto. Antes, si tocabas el recuadro con dos dedos, un cursor podía saltar bajo el otro dedo y cambiar por sí solo la imagen en la moto, o no moverse hasta que levantabas el otro dedo. Ahora el recuadro verde sigue un dedo a la vez: el cursor se mueve solo con el dedo que lo ha tocado.

                2) Durante el mirroring, el recuadro verde de KF Mirror se queda cerrado en un icono verde redondo, en el borde de la pantalla del teléfono, y puedes mover el icono arrastrándolo hacia arriba o hacia abajo. Antes, si lo arrastrabas con un movimiento corto y rápido, el icono se quedaba en su sitio. Ahora el icono se mueve también con un movimiento corto, y lo mismo vale para el recuadro verde abierto, con el teléfono en vertical.

                3) Cuando abres KF Mirror y hay una versión nueva, aparece una ventana emergente con las novedades. Si en ese momento el teléfono usaba la red WiFi de la moto también para Internet, encima podía aparecer la ventana «Las demás apps se quedarán sin Internet», que tapaba las novedades. Ahora KF Mirror muestra las ventanas emergentes de una en una: la segunda aparece cuando cierras la primera. En la ventana de las versiones nuevas verás esta corrección a partir de la próxima versión.

                🔥 MEJORAS

                1) Después de actualizar KF Mirror, la primera vez que abres la app aparece una ventana emergente con las novedades de la versión que acabas de instalar. Así puedes leerlas con calma, aunque no las leyeras al actualizar. Las novedades están guardadas dentro de la app, así que también las lees sin Internet.

                2) En la pantalla principal de KF Mirror, la línea «Red WiFi de la moto» dice si el teléfono está conectado a la red WiFi de la moto. Antes, cuando el teléfono todavía no estaba conectado, la línea solo decía que lo conectaras. Ahora la línea explica que puedes tocar enseguida «Iniciar mirroring», porque KF Mirror espera a que el teléfono se conecte a la red de la moto, y explica qué hacer si el teléfono no se conecta solo.

                3) La red WiFi de la moto no tiene Internet. Antes, si tocabas «Actualizar» mientras el teléfono usaba la red de la moto, se abría una página que no cargaba. Ahora KF Mirror te avisa de que para descargar la nueva versión hace falta Internet, y de que puedes actualizar con los datos móviles o con otra red WiFi, cuando el teléfono no esté conectado a la red de la moto. Este aviso lo verás a partir de la próxima versión.

                4) KF Mirror envía a la pantalla de la moto las imágenes de la pantalla del teléfono. Cuando la pantalla está llena de detalles, por ejemplo un mapa con muchas calles, las imágenes pesan más. Ahora, cuando las imágenes pesan mucho, KF Mirror las aligera un poco: en esos momentos la imagen en la pantalla de la moto puede verse un poco menos nítida.

                5) Cuando tocas «Enviar diagnóstico», KF Mirror envía un archivo que sirve para entender los problemas que señalas. Ahora el archivo contiene más información sobre la conexión del teléfono a la red WiFi de la moto y sobre las imágenes enviadas a la moto.

                ⭐️ NUEVAS FUNCIONALIDADES

                Ninguna nueva funcionalidad disponible.

                🧩 PLUGINS

                Los plugins para la Kove 625X están en desarrollo.
            """.trimIndent()

            "fr" -> """
                🚧 CORRECTIONS DE BUGS

                1) Pendant le mirroring, avec « Régler l'image », le cadre vert de KF Mirror affiche les curseurs qui règlent l'image sur l'écran de la moto. Avant, si vous touchiez le cadre avec deux doigts, un curseur pouvait sauter sous l'autre doigt et changer tout seul l'image sur la moto, ou ne pas bouger tant que vous ne leviez pas l'autre doigt. Désormais le cadre vert suit un seul doigt à la fois : le curseur ne bouge qu'avec le doigt qui l'a touché.

                2) Pendant le mirroring, le cadre vert de KF Mirror reste fermé en une icône verte ronde, au bord de l'écran du téléphone, et vous pouvez déplacer l'icône en la faisant glisser vers le haut ou vers le bas. Avant, si vous la faisiez glisser d'un geste court et rapide, l'icône restait à sa place. Désormais l'icône se déplace aussi avec un geste court, et c'est pareil pour le cadre vert ouvert, avec le téléphone à la verticale.

                3) Quand vous ouvrez KF Mirror et qu'une nouvelle version est disponible, une fenêtre avec les nouveautés apparaît. Si à ce moment-là le téléphone utilisait le réseau WiFi de la moto aussi pour Internet, la fenêtre « Les autres applis resteront sans Internet » pouvait apparaître par-dessus et cacher les nouveautés. Désormais KF Mirror affiche une fenêtre à la fois : la deuxième apparaît quand vous fermez la première. Sur la fenêtre des nouvelles versions, vous verrez cette correction à partir de la prochaine version.

                🔥 AMÉLIORATIONS

                1) Après une mise à jour de KF Mirror, la première fois que vous ouvrez l'appli, une fenêtre affiche les nouveautés de la version que vous venez d'installer. Vous pouvez ainsi les lire tranquillement, même si vous ne les avez pas lues au moment de la mise à jour. Les nouveautés sont enregistrées dans l'appli : vous les lisez aussi sans Internet.

                2) Sur l'écran principal de KF Mirror, la ligne « Réseau WiFi de la moto » indique si le téléphone est connecté au réseau WiFi de la moto. Avant, quand le téléphone n'était pas encore connecté, la ligne disait seulement de le connecter. Désormais la ligne explique que vous pouvez toucher tout de suite « Démarrer le mirroring », parce que KF Mirror attend que le téléphone se connecte au réseau de la moto, et elle explique quoi faire si le téléphone ne se connecte pas tout seul.

                3) Le réseau WiFi de la moto n'a pas Internet. Avant, si vous touchiez « Mettre à jour » pendant que le téléphone utilisait le réseau de la moto, une page s'ouvrait et ne se chargeait pas. Désormais KF Mirror vous prévient qu'il faut Internet pour télécharger la nouvelle version, et que vous pouvez faire la mise à jour avec les données mobiles ou avec un autre réseau WiFi, quand le téléphone n'est pas connecté au réseau de la moto. Vous verrez cet avertissement à partir de la prochaine version.

                4) KF Mirror envoie à l'écran de la moto les images de l'écran du téléphone. Quand l'écran est plein de détails, par exemple une carte avec beaucoup de rues, les images sont plus lourdes. Désormais, quand les images sont très lourdes, KF Mirror les allège un peu : à ces moments-là, l'image sur l'écran de la moto peut être un peu moins nette.

                5) Quand vous touchez « Envoyer le diagnostic », KF Mirror envoie un fichier qui sert à comprendre les problèmes que vous signalez. Désormais le fichier contient plus d'informations sur la connexion du téléphone au réseau WiFi de la moto et sur les images envoyées à la moto.

                ⭐️ NOUVELLES FONCTIONNALITÉS

                Aucune nouvelle fonctionnalité disponible.

                🧩 PLUGINS

                Les plugins pour la Kove 625X sont en cours de développement.
            """.trimIndent()

            "pt" -> """
                🚧 CORREÇÃO DE ERROS

                1) Durante o mirroring, com «Ajustar a imagem» o quadro verde do KF Mirror mostra os cursores que ajustam a imagem no ecrã da mota. Antes, se tocavas no quadro com dois dedos, um cursor podia saltar para baixo do outro dedo e mudar sozinho a imagem na mota, ou não se mexer até levantares o outro dedo. Agora o quadro verde segue um dedo de cada vez: o cursor só se mexe com o dedo que lhe tocou.

                2) Durante o mirroring, o quadro verde do KF Mirror fica fechado num ícone verde redondo, na borda do ecrã do telemóvel, e podes mover o ícone arrastando-o para cima ou para baixo. Antes, se o arrastavas com um movimento curto e rápido, o ícone ficava no mesmo sítio. Agora o ícone move-se também com um movimento curto, e o mesmo vale para o quadro verde aberto, com o telemóvel na vertical.

                3) Quando abres o KF Mirror e há uma versão nova, aparece uma janela com as novidades. Se nesse momento o telemóvel estava a usar a rede WiFi da mota também para a Internet, por cima podia aparecer a janela «As outras apps vão ficar sem Internet», que tapava as novidades. Agora o KF Mirror mostra uma janela de cada vez: a segunda aparece quando fechas a primeira. Na janela das versões novas vais ver esta correção a partir da próxima versão.

                🔥 MELHORIAS

                1) Depois de atualizares o KF Mirror, na primeira vez que abres a app aparece uma janela com as novidades da versão que acabaste de instalar. Assim podes lê-las com calma, mesmo que não as tenhas lido quando atualizaste. As novidades ficam guardadas dentro da app, por isso também as lês sem Internet.

                2) No ecrã principal do KF Mirror, a linha «Rede WiFi da mota» diz se o telemóvel está ligado à rede WiFi da mota. Antes, quando o telemóvel ainda não estava ligado, a linha só dizia para o ligares. Agora a linha explica que podes tocar logo em «Iniciar o mirroring», porque o KF Mirror espera que o telemóvel se ligue à rede da mota, e explica o que fazer se o telemóvel não se ligar sozinho.

                3) A rede WiFi da mota não tem Internet. Antes, se tocavas em «Atualizar» enquanto o telemóvel estava a usar a rede da mota, abria-se uma página que não carregava. Agora o KF Mirror avisa-te de que para transferir a nova versão é preciso Internet, e de que podes atualizar com os dados móveis ou com outra rede WiFi, quando o telemóvel não estiver ligado à rede da mota. Vais ver este aviso a partir da próxima versão.

                4) O KF Mirror envia para o ecrã da mota as imagens do ecrã do telemóvel. Quando o ecrã está cheio de detalhes, por exemplo um mapa com muitas ruas, as imagens pesam mais. Agora, quando as imagens são muito pesadas, o KF Mirror torna-as um pouco mais leves: nesses momentos a imagem no ecrã da mota pode ficar um pouco menos nítida.

                5) Quando tocas em «Enviar o diagnóstico», o KF Mirror envia um ficheiro que serve para perceber os problemas que comunicas. Agora o ficheiro contém mais informação sobre a ligação do telemóvel à rede WiFi da mota e sobre as imagens enviadas para a mota.

                ⭐️ NOVAS FUNCIONALIDADES

                Nenhuma nova funcionalidade disponível.

                🧩 PLUGINS

                Os plugins para a Kove 625X estão em desenvolvimento.
            """.trimIndent()

            else -> noteItaliane
        }
        // This makes sure a blank branch falls back to the Italian notes rather than producing an
        // empty dialog.
        return note.ifBlank { noteItaliane }
    }

    /**
     * Prima di scaricare un aggiornamento: se il telefono è sulla WiFi della moto, che non ha
     * Internet, lo si avvisa e si restituisce true.
     */
    private fun avvisaSeLaReteEDellaMoto(activity: Activity, nomeDelPulsante: String): Boolean {
        // During mirroring no warning is shown, and false lets the caller open the download link.
        if (MirrorService.inEsecuzione) return false
        // A closing activity cannot host a dialog, so the caller proceeds as though there were no
        // warning.
        if (activity.isFinishing || activity.isDestroyed) return false
        // Both conditions must hold: ReteMoto reports the bike network and ReteBucata.cSiE is
        // true. Otherwise no warning is shown.
        if (!ReteMoto.leggi(activity).eLaMoto || !ReteBucata.cSiE(activity)) return false
        val costruttore = AlertDialog.Builder(activity)
        // The pressed button's label is quoted in the text so the user knows what to press again
        // later.
        val testo = activity.getString(R.string.avviso_scarica_testo, nomeDelPulsante)
        // Testo che scorre, con i pulsanti sempre visibili sotto.
        val lista = ScrollViewConTetto.conTesto(costruttore.context, testo)
        // Start time used to log, in seconds, how long the warning stayed open.
        val quando = SystemClock.elapsedRealtime()
        val finestra = costruttore
            .setTitle(R.string.avviso_scarica_titolo)
            .setView(lista)
            .setPositiveButton(R.string.avviso_scarica_ho_capito, null)
            .setOnDismissListener {
                EventLog.data(R.string.log_agg_avviso_chiuso, (SystemClock.elapsedRealtime() - quando) / 1000)
                // Identity check so an older warning cannot clear the fields of a newer one.
                if (finestraAvviso == it) { finestraAvviso = null; attivitaDellAvviso = null }
            }
            .show()
        lista.lasciaSpazioAiPulsanti(finestra.getButton(AlertDialog.BUTTON_POSITIVE))
        // The warning is recorded for finestraDelleVersioniAperta, which counts it among this
        // screen's version dialogs.
        finestraAvviso = finestra
        attivitaDellAvviso = WeakReference(activity)
        EventLog.data(R.string.log_agg_avviso_rete_moto, nomeDelPulsante)
        // Returning true tells the caller to stop before opening the link.
        return true
    }

    /**
     * The overload is chosen by parameter type: this one opens an address, while apri(Activity,
     * Int) requests a payment link first.
     */
    private fun apri(activity: Activity, indirizzo: String) {
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))) }
        catch (_: Throwable) { Toast.makeText(activity, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
    }

    /** Un aggiornamento rinviato non si ripropone per [RINVIO_MS]. */
    private fun rinviata(activity: Activity, versione: String): Boolean = try {
        // Any exception makes this false, so the dialog is shown rather than suppressed.
        val prefs = Preferenze.di(activity)
        val quando = prefs.getLong("agg_rinviata_quando", 0L)
        // The difference is in milliseconds and is negative if the clock was moved back.
        val passato = System.currentTimeMillis() - quando
        // Example: postponed at T and checked at T plus 3 h gives 10,800,000, which is below
        // 86,400,000, so the offer is suppressed. A different version or a negative difference
        // shows it again.
        prefs.getString("agg_rinviata", "") == versione && passato in 0L until RINVIO_MS
    } catch (_: Throwable) { false }

    /**
     * Only one postponement is stored, and a new one overwrites the previous version and time.
     * apply writes asynchronously, and failures are ignored.
     */
    private fun rinvia(activity: Activity, versione: String) {
        try { Preferenze.di(activity).edit()
            .putString("agg_rinviata", versione)
            .putLong("agg_rinviata_quando", System.currentTimeMillis()).apply() }
        catch (_: Throwable) {}
    }
}
