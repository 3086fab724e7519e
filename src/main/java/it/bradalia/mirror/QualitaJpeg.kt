package it.bradalia.mirror

/**
 * Qualità JPEG a passi: scende quando un fotogramma supera la soglia, risale
 * dopo che i fotogrammi sono rimasti a lungo sotto la soglia di risalita.
 */
class QualitaJpeg(

    private val soglia: Int = SOGLIA_BYTE,

    private val sogliaRisalita: Int = SOGLIA_RISALITA_BYTE,

    private val attesaDiscesaMs: Long = ATTESA_DISCESA_MS,

    private val attesaRisalitaMs: Long = ATTESA_RISALITA_MS,

) {

    data class Cambio(val qualita: Int, val scende: Boolean, val byte: Int)

    private var passo = 0

    private var cambiataIl: Long? = null

    private var sottoDa: Long? = null

    val qualita: Int get() = PASSI[passo]

    /**
     * Call once per frame with its size; returns a change only when the step moves, otherwise
     * null.
     */
    fun dopo(byte: Int, adessoMs: Long): Cambio? {

        val ultimaCambio = cambiataIl

        if (byte > soglia) {

            sottoDa = null

            if (passo == PASSI.size - 1) return null

            // The first drop is immediate; later ones wait 2 s after the previous change.
            if (ultimaCambio != null && adessoMs - ultimaCambio < attesaDiscesaMs) return null

            passo++

            cambiataIl = adessoMs

            return Cambio(qualita, true, byte)

        }

        // Sizes from 28000 to 34000 keep the quality and restart the quiet period.
        if (byte >= sogliaRisalita) {

            sottoDa = null

            return null

        }

        // Da quando i fotogrammi stanno sotto la soglia di risalita
        val da = sottoDa ?: adessoMs.also { sottoDa = it }

        if (passo == 0 || adessoMs - da < attesaRisalitaMs) return null

        if (ultimaCambio != null && adessoMs - ultimaCambio < attesaRisalitaMs) return null

        passo--

        cambiataIl = adessoMs

        // Each further rise needs another 10 s below 28000.
        sottoDa = adessoMs

        return Cambio(qualita, false, byte)

    }

    companion object {

        const val ATTESA_DISCESA_MS = 2000L

        const val ATTESA_RISALITA_MS = 10000L

        const val PARTENZA = 55

        const val SOGLIA_BYTE = 34000

        const val SOGLIA_RISALITA_BYTE = 28000

        /**
         * Indexed by passo: 0 is the best quality, 3 the lowest, where drops stop.
         */
        val PASSI = intArrayOf(55, 50, 45, 40)

    }

}
