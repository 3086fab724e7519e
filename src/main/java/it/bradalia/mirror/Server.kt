/*
 * Talks to the forum server over HTTP: it asks for the app's status, starts a payment
 * contribution, and uploads a diagnostic snapshot. stato and contributo send JSON bodies through
 * chiedi. Before sending, stato fills its body with device facts and the optional app state from
 * schedaDelParco. stato then passes whether the server answered to segnaEsitoRete, which keeps a
 * failure count and timestamp in preferences; reteTolta reads that count back. Network, parsing
 * and preference errors are caught with runCatching, so callers get false, null, empty strings or
 * NON_RIUSCITA instead of exceptions.
 */
package it.bradalia.mirror

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Il dialogo con i server del forum.
 */
internal object Server {

    // Due fallimenti si contano solo se distanti almeno mezz'ora.
    private const val DISTANZA_FRA_FALLIMENTI_MS = 30L * 60 * 1000

    /**
     * Built from the server's "aggiornamento" object, with keys "versione", "novita" and "url"; a
     * missing key becomes an empty string.
     */
    data class Aggiornamento(val versione: String, val novita: String, val indirizzo: String)

    /**
     * The defaults fill any field the server omits; a failed call carries at most a messaggio, and
     * giorniRimasti stays -1 when the key is absent.
     */
    data class Risposta(
        val riuscita: Boolean,
        val stato: String = "",
        val giorniRimasti: Int = -1,
        val provaIniziata: Boolean = true,
        val licenza: String = "",
        val aggiornamento: Aggiornamento? = null,
        val minima: Int = 0,
        val messaggio: String = "",
    )

    // La proprietà di sistema kfmirror.server lo sposta altrove (le prove in locale).
    private val INDIRIZZO: String get() = System.getProperty("kfmirror.server", "https://servizio.example/app/625x")
    /**
     * Applied separately to connecting and to reading, so each phase of one request may wait up to
     * 12 seconds.
     */
    private const val ATTESA_MS = 12_000
    // Fallimenti di fila dopo cui la rete si considera tolta.
    private const val TOLTA_PRIMA_DI_DIRLO = 2

    /** C'è una rete attiva con internet verificato? */
    fun cSiArriva(context: Context): Boolean = runCatching {
        // The returns inside runCatching leave cSiArriva itself, because runCatching is inline;
        // any exception also yields false.
        val gestore = context.getSystemService(ConnectivityManager::class.java)
            ?: return false
        // Only the active network is checked here, unlike reteConInternet, which looks at every
        // network.
        val rete = gestore.activeNetwork ?: return false
        // Null capabilities make the comparison with true false.
        gestore.getNetworkCapabilities(rete)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    }.getOrDefault(false)

    /**
     * [codiceMoto] null o vuoto: la moto non si manda.
     */
    fun stato(
        context: Context,
        codiceMoto: String?,
        versioneInstallata: Int,
        provaAvviata: Boolean,
    ): Risposta {
        val corpo = JSONObject()
        // A blank code is left out too, not only null or empty.
        if (!codiceMoto.isNullOrBlank()) {
            corpo.put("moto", codiceMoto)
        }
        corpo.put("versione", versioneInstallata)
        corpo.put("lingua", Lingua.corrente(context))
        corpo.put("marca", Build.MANUFACTURER ?: "")
        corpo.put("modello", Build.MODEL ?: "")
        corpo.put("android", Build.VERSION.RELEASE ?: "")
        // Adds optional fields; any of them may be missing from the body.
        schedaDelParco(context, corpo)
        // When no trial was started the key is absent rather than false.
        if (provaAvviata) {
            corpo.put("prova_avviata", true)
        }
        // Lets chiedi report that an HTTP status arrived even when it returns null, for example on
        // an error status whose body is not JSON.
        val esito = EsitoChiamata()
        val risposta = chiedi("/api/stato.php", corpo, esito)
        // Reachability is recorded before the body is judged, so any HTTP status counts as the
        // server answering.
        segnaEsitoRete(context, risposta != null || esito.statusTornato)
        if (risposta == null) {
            return Risposta(riuscita = false)
        }
        // A missing "ok" counts as a refusal.
        if (!risposta.optBoolean("ok", false)) {
            return Risposta(
                riuscita = false,
                messaggio = risposta.optString("messaggio"),
            )
        }
        // optJSONObject gives null when the key is missing or not an object, and then no update is
        // reported.
        val aggJson = risposta.optJSONObject("aggiornamento")
        val aggiornamento = aggJson?.let {
            Aggiornamento(
                versione = it.optString("versione"),
                novita = it.optString("novita"),
                indirizzo = it.optString("url"),
            )
        }
        // Absent keys fall back to giorni_rimasti -1, prova_iniziata true and minima 0.
        return Risposta(
            riuscita = true,
            stato = risposta.optString("stato"),
            giorniRimasti = risposta.optInt("giorni_rimasti", -1),
            provaIniziata = risposta.optBoolean("prova_iniziata", true),
            licenza = risposta.optString("licenza"),
            aggiornamento = aggiornamento,
            minima = risposta.optInt("minima", 0),
        )
    }

    /** Torna la coppia (url del pagamento, messaggio da mostrare). */
    fun contributo(context: Context, codiceMoto: String, centesimi: Int): Pair<String, String> {
        val corpo = JSONObject()
        corpo.put("moto", codiceMoto)
        corpo.put("centesimi", centesimi)
        corpo.put("lingua", Lingua.corrente(context))
        // No EsitoChiamata is passed, so payment calls never touch the failure count; an empty
        // first element tells the caller there is no payment URL.
        val risposta = chiedi("/api/contributo.php", corpo)
            ?: return "" to context.getString(R.string.msg_dati_pagamento_no_internet)
        if (!risposta.optBoolean("ok", false)) {
            // The server's messaggio wins; the local string is used only when the key is absent.
            return "" to risposta.optString(
                "messaggio",
                context.getString(R.string.msg_dati_pagamento_non_apre),
            )
        }
        // If the server already holds a contribution and returns a licence, it is stored locally;
        // without a licence the user is only told to restart.
        if (risposta.optBoolean("gia", false)) {
            // Contributo già registrato sul server per questa moto.
            val passe = risposta.optString("licenza")
            if (passe.isNotBlank()) {
                Contributo.registraContributoRicevuto(context, codiceMoto, passe)
                return "" to context.getString(R.string.msg_dati_contributo_gia_avvia)
            }
            return "" to context.getString(R.string.msg_dati_contributo_gia_riavvia)
        }
        // The URL may be empty if the server leaves it out; the message is always empty on this
        // path.
        return risposta.optString("url") to ""
    }

    // --- I dati da mandare ---------------------------------------------------

    /** C'è una rete con internet su cui mandare un file? */
    fun siPuoMandare(context: Context): Boolean = reteConInternet(context) != null

    /**
     * ARRIVATA for a 2xx status, NON_ATTIVA for 403, NON_RIUSCITA for any other status or any
     * exception.
     */
    enum class EsitoDiagnosi { ARRIVATA, NON_ATTIVA, NON_RIUSCITA }

    /**
     * Manda l'istantanea di [file] al server. NON_ATTIVA quando il server
     * risponde 403.
     */
    fun mandaDiagnosi(context: Context, codiceMoto: String, file: File): EsitoDiagnosi =
        runCatching {
            // Read in its own runCatching, so a lookup failure sends v=0 instead of aborting the
            // upload.
            val versione = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            }.getOrDefault(0)
            // The moto code travels URL-encoded in the query string, e.g. "a b" becomes "a+b"; the
            // body carries only the snapshot.
            val indirizzo = URL(
                "$INDIRIZZO/api/diagnosi.php" +
                    "?moto=${URLEncoder.encode(codiceMoto, "UTF-8")}&v=$versione"
            )
            // Si apre la connessione sulla rete scelta, se c'è.
            val retePrima = reteConInternet(context)
            if (retePrima != null) {
                val gestore = context.getSystemService(ConnectivityManager::class.java)
                val cap = gestore?.getNetworkCapabilities(retePrima)
                // Picks a transport label for the log; without capabilities the generic label is
                // used.
                val trasporto = if (cap != null) Diagnosi.nomeTrasporto(cap)
                    else R.string.log_dati_trasporto_altro
                EventLog.data(R.string.log_dati_invio_su_rete, EventLog.Res(trasporto))
            } else {
                EventLog.data(R.string.log_dati_invio_senza_rete)
            }
            // Network.openConnection binds the request to the chosen network; without one, the
            // system default route is used.
            val connessione = ((retePrima?.openConnection(indirizzo) ?: indirizzo.openConnection()) as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = ATTESA_MS
                readTimeout = ATTESA_MS
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            }
            // The snapshot bytes are sent as the plain-text body.
            val dati = EventLog.fotografia(file)
            // The connection is released also when the write or the answer fails.
            val codice = try {
                connessione.outputStream.use { it.write(dati) }
                // Reading responseCode after the write is what completes the exchange.
                connessione.responseCode
            } finally {
                connessione.disconnect()
            }
            // Failures are logged with the numeric status before the outcome is chosen.
            val arrivato = codice in 200..299
            if (!arrivato) {
                EventLog.data(R.string.log_dati_diagnosi_rifiutata, codice)
            }
            if (arrivato) {
                EsitoDiagnosi.ARRIVATA
            } else if (codice == 403) {
                EsitoDiagnosi.NON_ATTIVA
            } else {
                EsitoDiagnosi.NON_RIUSCITA
            }
        }.getOrElse { perche ->
            EventLog.data(R.string.log_dati_server_non_raggiungibile, perche.javaClass.simpleName)
            // Any exception, such as a timeout, an I/O error or a failed snapshot, is logged by
            // its class name and reported as NON_RIUSCITA.
            EsitoDiagnosi.NON_RIUSCITA
        }

    /** Aggiunge a [corpo] lo stato dell'app e del telefono; ogni parte che
     *  fallisce si salta. */
    private fun schedaDelParco(context: Context, corpo: JSONObject) {
        // Each group sits in its own runCatching, so a failing group leaves out only its own keys
        // and the body stays partly filled.
        runCatching {
            corpo.put("traguardo", Traguardi.livello(context))
        }
        runCatching {
            val quando = Traguardi.tentativoQuando(context)
            if (quando > 0) {
                // Milliseconds become seconds; a stored 0 means nothing to send.
                corpo.put("tentativo_quando", quando / 1000)
                corpo.put("tentativo_passo", Traguardi.tentativoPasso(context))
            }
        }
        runCatching {
            val prefs = Preferenze.di(context)
            // -1 stands for never recorded; only 0 and 1 are sent.
            val esito = prefs.getInt("orizzontale_esito", -1)
            if (esito == 0 || esito == 1) {
                corpo.put("orizzontale", esito)
                val quando = prefs.getLong("orizzontale_quando", 0L)
                if (quando > 0) corpo.put("orizzontale_quando", quando / 1000)
            }
        }
        runCatching {
            // A null answer leaves the key out; booleans go as 1 or 0.
            CodiceMoto.nomeSegueLaRegola(context)?.let { corpo.put("regola_rete", if (it) 1 else 0) }
        }
        runCatching {
            // Maps each requirement to whether it is satisfied; a requirement missing from the
            // list is not sent.
            val requisiti = Requisiti.elenco(context).associate { it.quale to it.aPosto }
            fun manda(chiave: String, quale: Requisito) {
                requisiti[quale]?.let { corpo.put(chiave, if (it) 1 else 0) }
            }
            manda("permesso_overlay", Requisito.SCHERMO_SEMPRE_ACCESO)
            manda("permesso_notifiche", Requisito.AVVISI)
            manda("permesso_bluetooth", Requisito.COLLEGAMENTO_MOTO)
            manda("escluso_batteria", Requisito.APP_SEMPRE_ATTIVA)
        }
        runCatching {
            val d = context.resources.displayMetrics
            // Solo il lato corto, in dp.
            val tagliaCorta = (Schermo.misure(context).latoCorto / d.density).toInt()
            if (tagliaCorta in 1..4000) corpo.put("schermo_dp", tagliaCorta)
            corpo.put(
                "scala_testo",
                String.format(Locale.US, "%.2f", d.scaledDensity / d.density),
            )
        }
        runCatching {
            // All three share one block: if one call throws, the later keys are skipped, while
            // those already put remain.
            corpo.put("taglio", Preferenze.taglio(context))
            corpo.put("allargamento", Preferenze.allargamento(context))
            corpo.put("margine", Preferenze.margine(context))
        }
        runCatching {
            val prefs = Preferenze.di(context)
            // Any non-negative value is sent; its timestamp goes under the key "rete_quando".
            val esito = prefs.getInt("rete_bucata", -1)
            if (esito >= 0) {
                corpo.put("rete_bucata", esito)
                val quando = prefs.getLong("rete_bucata_quando", 0L)
                if (quando > 0) corpo.put("rete_quando", quando / 1000)
            }
        }
        runCatching {
            Diagnosi.fondoLimitato(context)?.let { corpo.put("fondo_limitato", if (it) 1 else 0) }
        }
    }

    /** Una rete con internet vero o, in mancanza, una rete cellulare con internet. */
    private fun reteConInternet(context: Context): Network? = runCatching {
        // As in cSiArriva, these returns leave the whole function, and an exception gives null.
        val gestore = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val reti = gestore.allNetworks
        // The first pass takes the first network ReteBucata.internetVero accepts; only if none
        // qualifies, the second takes a cellular network that merely declares internet, which need
        // not be validated.
        return reti.firstOrNull { ReteBucata.internetVero(gestore.getNetworkCapabilities(it)) }
            ?: reti.firstOrNull {
                val c = gestore.getNetworkCapabilities(it)
                c?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
    }.getOrNull()

    /**
     * Conta i fallimenti del server quando internet c'è e il mirror non gira;
     * al [TOLTA_PRIMA_DI_DIRLO]-esimo lo scrive nel registro. Una risposta
     * arrivata azzera il conto.
     */
    private fun segnaEsitoRete(context: Context, arrivata: Boolean) {
        // Each failure is logged with whether a usable network exists, even when it is not counted
        // below.
        if (!arrivata) {
            runCatching {
                EventLog.data(
                    R.string.log_dati_server_ko_rete,
                    EventLog.Res(
                        if (reteConInternet(context) != null) R.string.log_dati_server_ko_rete_si
                        else R.string.log_dati_server_ko_rete_no,
                    ),
                )
            }
        }
        runCatching {
            val prefs = Preferenze.di(context)
            val ora = System.currentTimeMillis()
            if (arrivata) {
                // A success clears both count and timestamp, so the next failure counts at once.
                prefs.edit().putInt("rete_tolta_conta", 0).remove("rete_tolta_quando").apply()
                return
            }
            // Failures are not counted while the mirror service runs or when no validated active
            // network exists.
            if (MirrorService.inEsecuzione) return
            if (!cSiArriva(context)) return
            // Due fallimenti contano solo se separati da almeno DISTANZA_FRA_FALLIMENTI_MS.
            val ultima = prefs.getLong("rete_tolta_quando", 0L)
            // The contains check is needed because 0 is also the default; abs keeps a clock moved
            // backwards inside the window. Failures at 10:00 and 10:20 count once, while 10:00 and
            // 10:40 count twice.
            if (prefs.contains("rete_tolta_quando") &&
                kotlin.math.abs(ora - ultima) < DISTANZA_FRA_FALLIMENTI_MS
            ) return
            val conta = prefs.getInt("rete_tolta_conta", 0) + 1
            prefs.edit()
                .putInt("rete_tolta_conta", conta)
                .putLong("rete_tolta_quando", ora)
                .apply()
            // Equality means the warning is logged once, when the count first reaches the
            // threshold, and not on later failures.
            if (conta == TOLTA_PRIMA_DI_DIRLO) {
                EventLog.warn(R.string.log_dati_rete_tolta)
            }
        }
    }

    /** Il server è mancato abbastanza volte mentre internet c'era. */
    fun reteTolta(context: Context): Boolean = runCatching {
        // Both are required: enough recorded failures and a validated network right now.
        Preferenze.di(context).getInt("rete_tolta_conta", 0) >= TOLTA_PRIMA_DI_DIRLO && cSiArriva(context)
    }.getOrDefault(false)

    /** Segna se il server ha risposto con uno status, anche d'errore. */
    private class EsitoChiamata { var statusTornato = false }

    /** null se la chiamata o la lettura della risposta non riescono. */
    private fun chiedi(percorso: String, corpo: JSONObject, esito: EsitoChiamata? = null): JSONObject? = runCatching {
        // INDIRIZZO is read on every call, so the system property can change the target between
        // requests.
        val connessione = (URL(INDIRIZZO + percorso).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = ATTESA_MS
            readTimeout = ATTESA_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // The connection is released on every way out, a failure or an empty error included.
        try {
            connessione.outputStream.use { usata ->
                usata.write(corpo.toString().toByteArray(Charsets.UTF_8))
            }
            val status = connessione.responseCode
            // Set right after a status arrives, before the body is read, so an unreadable body
            // still counts as the server answering.
            esito?.statusTornato = true
            // Anche le risposte d'errore portano un corpo JSON.
            val ingresso = if (status in 200..299) connessione.inputStream else connessione.errorStream
            val testo = ingresso?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: return@runCatching null
            // Invalid JSON throws here, so it ends up in getOrElse like a network error.
            JSONObject(testo)
        } finally {
            connessione.disconnect()
        }
    }.getOrElse {
        // Every exception, including bad JSON from a server that did answer, logs both the warning
        // and the exception class.
        EventLog.warn(R.string.log_dati_niente_contatto)
        EventLog.data(R.string.log_dati_server_non_raggiungibile, it.javaClass.simpleName)
        null
    }
}
