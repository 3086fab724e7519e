package it.bradalia.mirror

/**
 * Quello che la MediaProjection dice della zona ripresa: le misure del contenuto catturato e se
 * si vede. Condividendo tutto lo schermo il contenuto resta sempre visibile; se sparisce, l'utente
 * ha condiviso una sola app e ne è uscito.
 */
object ZonaRipresa {

    /** Le misure del contenuto catturato; 0 finché Android non le ha dette. */
    @Volatile var larghezza = 0
        private set
    @Volatile var altezza = 0
        private set

    @Volatile var visibile = true
        private set

    /** Il contenuto è sparito almeno una volta: si sta riprendendo una sola app. */
    @Volatile var unaSolaApp = false
        private set

    fun misurata(larghezza: Int, altezza: Int) {
        this.larghezza = larghezza
        this.altezza = altezza
    }

    fun visibilita(visibile: Boolean) {
        this.visibile = visibile
        if (!visibile) unaSolaApp = true
    }

    /** Si ricomincia da capo, a ogni avvio della cattura. */
    fun dimentica() {
        larghezza = 0
        altezza = 0
        visibile = true
        unaSolaApp = false
    }
}
