package it.bradalia.mirror

/**
 * L'ultima verifica dell'inquadratura: le misure chieste e quelle vere. All'avvio è il display
 * virtuale (chiesto e creato), dopo una regolazione il contenuto (chiesto e disegnato davvero).
 */
object VerificaInquadratura {

    /** Misure vere negative: non lette. */
    class Misura(
        val chiestaLarghezza: Int,
        val chiestaAltezza: Int,
        val veraLarghezza: Int,
        val veraAltezza: Int,
    ) {
        val combacia: Boolean
            get() = chiestaLarghezza == veraLarghezza && chiestaAltezza == veraAltezza
    }

    /** `null`: mai misurata. */
    @Volatile var misura: Misura? = null

    /** I fotogrammi disegnati dopo l'ultima regolazione, contati al momento della misura; -1: mai regolato. */
    @Volatile var fotogrammiDopoRegolazione = -1L

    fun dimentica() {
        misura = null
        fotogrammiDopoRegolazione = -1L
    }
}
