/*
 * Defines the key names and a few typed readers for one private SharedPreferences file, and every
 * reader goes through di, so all values live in the file named FILE. The numeric settings taglio,
 * allargamento and margine are clamped on read, so a stored out-of-range value never reaches
 * callers, and a missing key reads as 0. ripulisciVecchie deletes a fixed list of obsolete keys
 * and writes only when at least one of them exists.
 */
package it.bradalia.mirror

import android.content.Context
import android.content.SharedPreferences

/**
 * Accesso alle preferenze dell'app.
 */
object Preferenze {
    /**
     * Name of the preferences file; changing it makes the app open a new, empty file and lose what
     * was saved.
     */
    const val FILE = "kove_forum_mirror"

    /**
     * Each value is the string stored on disk; changing one orphans data already saved under the
     * old string.
     */
    const val AGG_BANNER_NASCOSTO = "agg_banner_nascosto"
    const val AGG_MINIMA = "agg_minima"
    const val AGG_NOVITA = "agg_novita"
    const val AGG_RINVIATA = "agg_rinviata"
    const val AGG_RINVIATA_QUANDO = "agg_rinviata_quando"
    const val AGG_URL = "agg_url"
    const val AGG_VERSIONE = "agg_versione"
    const val ALLARGAMENTO = "allargamento"
    const val BUIO_IN_CORSO = "buio_in_corso"
    const val GIORNO_DEL_REGISTRO = "giorno_del_registro"
    const val ICONA_Y = "icona_y"
    const val MARGINE = "margine"
    const val NOVITA_MOSTRATE = "novita_mostrate"
    const val PERMESSI_PRESENTATI = "permessi_presentati"
    const val PERMESSO_BLUETOOTH_VISTO = "permesso_bluetooth_visto"
    const val PERMESSO_NOTIFICHE_VISTO = "permesso_notifiche_visto"
    const val PERMESSO_OVERLAY_VISTO = "permesso_overlay_visto"
    const val RETE_TOLTA_CONTA = "rete_tolta_conta"
    const val RETE_TOLTA_QUANDO = "rete_tolta_quando"
    const val SESSIONI_DEL_REGISTRO = "sessioni_del_registro"
    const val TAGLIO = "taglio"

    // ── il display trovato in prova ───────────────────────────────────

    const val INDIRIZZO_DISPLAY_PROVA = "indirizzo_display_prova"

    const val NOME_DISPLAY = "nome_display"

    /** L'indirizzo salvato, senza spazi; null se manca o è vuoto. */
    fun indirizzoDiProva(context: Context): String? =
        di(context).getString(INDIRIZZO_DISPLAY_PROVA, null)?.trim()?.ifEmpty { null }

    /** Chiave per un permesso rifiutato: solo l'ultima parte del nome del permesso. */
    fun permessoRifiutato(permesso: String): String =
        "permesso_rifiutato_" + permesso.substringAfterLast('.')

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    fun di(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Stored 35 reads as 20 and stored -3 reads as 0; the stored value itself is not rewritten.
     */
    fun taglio(context: Context): Int =
        di(context).getInt(TAGLIO, 0).coerceIn(0, 20)

    fun allargamento(context: Context): Int =
        di(context).getInt(ALLARGAMENTO, 0).coerceIn(0, 20)

    /**
     * The upper bound here is 15, unlike the 20 used by taglio and allargamento.
     */
    fun margine(context: Context): Int =
        di(context).getInt(MARGINE, 0).coerceIn(0, 15)

    // ── le manopole della specchiera ──────────────────────────────────

    /** Toglie le chiavi non più usate, se ancora presenti. */
    fun ripulisciVecchie(context: Context) {
        val f = di(context)
        val manopoleVecchie = listOf(
            "margine_orizzontale", "margine_verticale",
            "risoluzione", "formato_migrato",
            "ingrandimento", "allarga",
            "contributo_prova_da_segnalare", "contributo_prova_segnalata",
            "qr_del_display",
        )
        // Only keys actually present are collected, so a file that is already clean causes no
        // write.
        val morte = manopoleVecchie.filter { f.contains(it) }
        if (morte.isEmpty()) return
        // All removals go into one editor and are committed together; apply writes asynchronously.
        f.edit().also { e -> morte.forEach { e.remove(it) } }.apply()
    }

    // ── la versione del registro ──────────────────────────────────────

    const val VERSIONE_DEL_REGISTRO = "versione_del_registro"

    // ── la rete ───────────────────────────────────────────────────────

    const val RETE_BUCATA = "rete_bucata"

    const val RETE_BUCATA_QUANDO = "rete_bucata_quando"

    const val RETE_MOTO_A_POSTO = "rete_moto_a_posto"

    const val ID_RETE_MOTO = "id_rete_moto"
}
