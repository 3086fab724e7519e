package it.bradalia.mirror

import android.content.Context

/**
 * Il codice della moto: l'id ricavato dal suo indirizzo di rete, salvato
 * nelle preferenze insieme a un eventuale nome da mostrare.
 */
object CodiceMoto {

    /**
     * Salva l'id ricavato da [indirizzo] e il [nome] (se null, lo
     * toglie). Se l'id cambia, dimentica lo stato della rete precedente.
     * Ritorna il codice della moto, o null se l'indirizzo non dà un id.
     */
    fun salva(context: Context, indirizzo: String, nome: String?): String? {
        val id = SerialeMoto.idDaIndirizzo(indirizzo) ?: return null
        val foglio = Preferenze.di(context)
        // A stored value that fails idValido counts as null, so it always differs from the new id.
        val prima = foglio.getString("id_rete_moto", null)?.let(SerialeMoto::idValido)
        foglio.edit()
            .putString("id_rete_moto", id)
            .also {
                if (nome == null) it.remove("nome_display") else it.putString("nome_display", nome)
            }
            .also {
                // Network state is cleared only when the id really changes. Saving the same id
                // again keeps it.
                if (prima != id) {
                    // Lo stato di una rete diversa non vale per la nuova.
                    it.remove("rete_moto_a_posto").remove("rete_bucata").remove("rete_bucata_quando")
                }
            }
            .apply()
        // Called only on an id change, after the edit is applied.
        if (prima != id) Traguardi.dimenticaTentativo(context)
        // Nel diario, se il nome segue o no la regola dell'indirizzo.
        when (SerialeMoto.nomeSegueLaRegola(nome, indirizzo)) {
            true -> EventLog.data(
                R.string.log_regola_nome_rete_si,
                nome ?: "",
                indirizzo.trim(),
            )
            false -> {
                EventLog.data(
                    R.string.log_regola_nome_rete_no,
                    nome ?: "",
                    indirizzo.trim(),
                )
            }
            // A null answer from the rule writes nothing to the log.
            null -> {}
        }
        Traguardi.motoScelta(context)
        return SerialeMoto.codice(id)
    }

    /**
     * Se il nome salvato segue la regola dell'indirizzo salvato. Null se
     * manca il nome (o è vuoto) o manca un indirizzo valido.
     */
    fun nomeSegueLaRegola(context: Context): Boolean? {
        val foglio = Preferenze.di(context)
        // A blank name counts as missing.
        val nome = foglio.getString("nome_display", null)?.takeIf { it.isNotBlank() }
            ?: return null
        val indirizzo = indirizzo(context) ?: return null
        return SerialeMoto.nomeSegueLaRegola(nome, indirizzo)
    }

    /** L'indirizzo che corrisponde all'id salvato, se valido. */
    fun indirizzo(context: Context): String? = Preferenze.di(context)
        .getString("id_rete_moto", null)
        ?.let(SerialeMoto::idValido)
        ?.let(SerialeMoto::indirizzoDaId)

    /** Il nome da mostrare: il nome dato, o in mancanza uno ricavato
     *  dall'id. Null se non c'è un id valido. */
    fun nome(context: Context): String? = Preferenze.di(context)
        .getString("id_rete_moto", null)
        ?.let(SerialeMoto::idValido)
        ?.let { Preferenze.di(context).getString("nome_display", null)?.takeIf { n -> n.isNotBlank() } ?: "KY_ADV_$it" }

    fun esiste(context: Context): Boolean = Preferenze.di(context)
        .getString("id_rete_moto", null)
        ?.let(SerialeMoto::idValido) != null

    /** Il codice di questa moto, se c'è un id valido. */
    fun di(context: Context): String? = Preferenze.di(context)
        .getString("id_rete_moto", null)
        ?.let(SerialeMoto::idValido)
        ?.let(SerialeMoto::codice)

    fun valido(codice: String): Boolean = SerialeMoto.valido(codice)
}
