package it.bradalia.mirror

import java.security.MessageDigest
import java.util.Locale

// Id della moto ricavato dall'indirizzo Bluetooth del display, e codice leggibile derivato dall'id.
object SerialeMoto {

    // Id valido: 12 cifre esadecimali minuscole.
    private val ID = Regex("^[0-9a-f]{12}$")

    fun idValido(scritto: String): String? {
        // Trimming and lowercasing come before the match, so " AABBCCDDEEFF " is accepted as
        // "aabbccddeeff".
        val idPulito = scritto.trim().lowercase()
        return idPulito.takeIf(ID::matches)
    }

    // Indirizzo in sei coppie separate da ':' -> coppie in ordine inverso, senza separatori.
    fun idDaIndirizzo(indirizzo: String): String? {
        val pezzi = indirizzo.trim().split(':')
        // Only the shape is checked here, and pairs that are not hex are rejected by idValido.
        // Example: AA:BB:CC:DD:EE:FF gives ffeeddccbbaa.
        if (pezzi.size != 6 || pezzi.any { it.length != 2 }) return null
        return idValido(pezzi.reversed().joinToString(""))
    }

    const val PREFISSO_RETE = "KY_ADV_"
    const val LUNGHEZZA_ID = 12

    // Controlla se il nome di rete è PREFISSO_RETE seguito dalla coda dell'id ricavato dall'indirizzo.
    //   true  = la coda coincide con la fine dell'id
    //   false = la coda non coincide
    //   null  = indirizzo non valido, nome assente o coda non nel formato atteso
    //           (4-12 cifre esadecimali, in numero pari)
    fun nomeSegueLaRegola(nome: String?, indirizzo: String): Boolean? {
        val id = idDaIndirizzo(indirizzo) ?: return null
        val codaScritta = nome?.trim() ?: return null
        if (!codaScritta.startsWith(PREFISSO_RETE, ignoreCase = true)) return null
        // The prefix is matched ignoring case and the tail is lowercased, so KY_ADV_CCBBAA against
        // the address above returns true.
        val codaNormalizzata = codaScritta.substring(PREFISSO_RETE.length).lowercase()
        if (codaNormalizzata.length < 4 || codaNormalizzata.length > 12) return null
        if (codaNormalizzata.length % 2 != 0) return null
        if (!codaNormalizzata.all { it in "0123456789abcdef" }) return null
        val laStessaDavvero = id.endsWith(codaNormalizzata)
        return laStessaDavvero
    }

    // Inverso di idDaIndirizzo: coppie in ordine inverso, maiuscole, separate da ':'.
    fun indirizzoDaId(id: String): String =
        id.chunked(2).reversed().joinToString(":") { it.uppercase() }

    // Sale mescolato all'id nel calcolo del codice: cambiarlo cambia tutti i codici.
    private const val CONDIMENTO = "KF Mirror 625X v1 codice moto"

    // Codice nella forma KX-XXXX-XXXX dai primi 4 byte dello SHA-256 di sale e id.
    fun codice(id: String): String {
        // The id is lowercased before hashing, so its case never changes the code.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("$CONDIMENTO|${id.lowercase()}".toByteArray())
        // Four bytes give eight uppercase hex digits, split four and four.
        val sette = hash.take(4).joinToString("") { "%02X".format(it) }
        return "KX-${sette.substring(0, 4)}-${sette.substring(4, 8)}"
    }

    /**
     * This checks only the format, not that the code belongs to any id, and lowercase hex fails.
     */
    fun valido(codice: String): Boolean =
        Regex("^KX-[0-9A-F]{4}-[0-9A-F]{4}$").matches(codice)
}
