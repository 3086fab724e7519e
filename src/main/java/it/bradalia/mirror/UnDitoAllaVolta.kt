package it.bradalia.mirror

// Segue un solo dito alla volta: in attivo c'e' l'id del tocco che si sta seguendo, e gli eventi
// degli altri dita o si lasciano perdere o diventano un giu/su a se'.
class UnDitoAllaVolta {

    /**
     * Null means no finger is being followed. Only preso() sets an id. GIU, ANNULLA and the
     * followed finger's lift clear it.
     */
    var attivo: Int? = null
        private set

    sealed interface Mossa
    object Niente : Mossa
    data class Manda(val azione: Int, val id: Int) : Mossa

    // Traduce un evento del tocco in quel che c'e' da mandare. presenti sono gli id dei tocchi ancora
    // sullo schermo: una mossa si manda solo se il dito seguito e' tra quelli.
    fun evento(azione: Int, idAzione: Int, presenti: IntArray): Mossa = when (azione) {
        // Il primo dito giu: si ricomincia da capo.
        GIU -> { attivo = null; Manda(GIU, idAzione) }
        MOSSA -> {
            val quel = attivo
            // Moves are dropped when no finger is followed, or when the followed one is no longer
            // among presenti.
            if (quel != null && quel in presenti) Manda(MOSSA, quel) else Niente
        }
        ANNULLA -> { val quel = attivo; attivo = null; quel?.let { Manda(ANNULLA, it) } ?: Niente }
        // Un altro dito giu conta solo se non se ne sta seguendo gia' uno.
        GIU_ALTRO -> if (attivo == null) Manda(GIU, idAzione) else Niente
        // Only the followed finger's lift counts. It goes out as plain SU and ends the follow.
        SU_ALTRO -> if (attivo != null && idAzione == attivo) { val quel = attivo!!; attivo = null; Manda(SU, quel) } else Niente
        // Any final lift ends the follow, but SU goes out only when its id matches the followed
        // one.
        SU -> { val quel = attivo; attivo = null; if (quel != null && quel == idAzione) Manda(SU, quel) else Niente }
        else -> Niente
    }

    // Se il tocco e' stato preso, da qui in poi si segue quello.
    fun preso(id: Int, preso: Boolean) {
        // A touch not taken leaves the current follow as it was.
        if (preso) attivo = id
    }

    companion object {
        const val GIU = 0
        const val SU = 1
        const val MOSSA = 2
        const val ANNULLA = 3
        // GIU_ALTRO / SU_ALTRO sono come GIU / SU, ma per un dito che non e' il primo.
        const val GIU_ALTRO = 5
        const val SU_ALTRO = 6

        fun eDelTocco(azione: Int): Boolean = azione == GIU || azione == SU || azione == MOSSA ||
                azione == ANNULLA || azione == GIU_ALTRO || azione == SU_ALTRO
    }
}
