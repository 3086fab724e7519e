package it.bradalia.mirror

import kotlin.math.roundToInt

/**
 * Dove e come lo schermo del telefono entra nell'immagine del display.
 *
 * Il display virtuale misura [larghezzaIngresso] x [altezzaIngresso] (lo schermo del telefono,
 * stesse proporzioni). Dai suoi fotogrammi si toglie [ritaglioOrizzontale] a sinistra e altrettanto
 * a destra, [ritaglioVerticale] in alto e altrettanto in basso (frazioni dell'ingresso, per bordo);
 * quel che resta va in un riquadro di [larghezzaContenuto] x [altezzaContenuto] al centro
 * dell'immagine, e attorno resta nero. [ingrandimentoPercento] dice quanto il contenuto è allargato
 * rispetto alle proporzioni vere (100 = non allargato).
 */
class Inquadratura(
    val larghezzaIngresso: Int,
    val altezzaIngresso: Int,
    val larghezzaContenuto: Int,
    val altezzaContenuto: Int,
    val ritaglioVerticale: Double,
    val ritaglioOrizzontale: Double,
    val ingrandimentoPercento: Int,
)

/**
 * Le regole dell'inquadratura, dalle tre regolazioni:
 *  - taglio (0..20): si toglie il taglio% del lato lungo dello schermo a ciascuno dei suoi due
 *    bordi, al più fino a quando il resto ha la forma dell'immagine ([taglioMax]);
 *  - allargamento (0..20): il contenuto si allarga del 5% a ogni passo (fino al doppio); quel che
 *    non entra nell'immagine si ritaglia ai lati;
 *  - margine (0..15): un bordo nero del margine% dell'immagine su ogni lato.
 */
object Inquadrature {

    /** Un passo di allargamento, in percento della larghezza. */
    private const val PASSO_ALLARGAMENTO = 5

    fun calcola(
        larghezza: Int,
        altezza: Int,
        schermoLarghezza: Int,
        schermoAltezza: Int,
        taglio: Int,
        allargamento: Int,
        margine: Int,
    ): Inquadratura {
        // 1) Il taglio va sul lato lungo dello schermo: in alto e in basso se è in verticale.
        val massimo = taglioMassimo(
            maxOf(schermoLarghezza, schermoAltezza), minOf(schermoLarghezza, schermoAltezza),
            maxOf(larghezza, altezza), minOf(larghezza, altezza),
        )
        val t = taglio.coerceIn(0, massimo) / 100.0
        val inVerticale = schermoAltezza >= schermoLarghezza
        val ritaglioV = if (inVerticale) t else 0.0
        var ritaglioO = if (inVerticale) 0.0 else t
        val visibileL = schermoLarghezza * (1 - 2 * ritaglioO)
        val visibileA = schermoAltezza * (1 - 2 * ritaglioV)

        // 2) Lo spazio dentro il margine.
        val m = margine.coerceIn(0, 15) / 100.0
        val spazioL = larghezza * (1 - 2 * m)
        val spazioA = altezza * (1 - 2 * m)

        // 3) La parte visibile entra nello spazio senza deformarsi.
        val scala = minOf(spazioL / visibileL, spazioA / visibileA)
        var contenutoL = visibileL * scala
        val contenutoA = visibileA * scala

        // 4) L'allargamento; la larghezza che esce dallo spazio si toglie dai due lati.
        val ingrandimento = 100 + PASSO_ALLARGAMENTO * allargamento.coerceIn(0, 20)
        contenutoL = contenutoL * ingrandimento / 100
        if (contenutoL > spazioL) {
            ritaglioO += (1 - 2 * ritaglioO) * (1 - spazioL / contenutoL) / 2
            contenutoL = spazioL
        }

        // 5) Il display virtuale: lo schermo intero alla scala più piccola che dà alla parte
        //    visibile almeno i punti del contenuto, mai più grande dello schermo vero.
        // Example: 1080x2400 in 640x480 with nothing set gives a 216x480 content and a 216x480 display.
        val scalaIngresso = maxOf(
            contenutoL / (schermoLarghezza * (1 - 2 * ritaglioO)),
            contenutoA / (schermoAltezza * (1 - 2 * ritaglioV)),
        ).coerceAtMost(1.0)

        return Inquadratura(
            larghezzaIngresso = (schermoLarghezza * scalaIngresso).roundToInt().coerceAtLeast(1),
            altezzaIngresso = (schermoAltezza * scalaIngresso).roundToInt().coerceAtLeast(1),
            larghezzaContenuto = contenutoL.roundToInt(),
            altezzaContenuto = contenutoA.roundToInt(),
            ritaglioVerticale = ritaglioV,
            ritaglioOrizzontale = ritaglioO,
            ingrandimentoPercento = ingrandimento,
        )
    }

    /**
     * Il taglio più grande per uno schermo di questa forma sul display della moto (4:3): oltre,
     * il lato lungo diventerebbe più corto di quanto l'immagine ne mostra. Al più 20.
     */
    fun taglioMax(latoLungo: Int, latoCorto: Int): Int =
        taglioMassimo(latoLungo, latoCorto, Yunmo.LARGHEZZA_DI_RIPIEGO, Yunmo.ALTEZZA_DI_RIPIEGO)

    /**
     * Percento tolto per bordo perché il lato lungo resti [lungoImmagine]/[cortoImmagine] volte il
     * corto. Example: 2400x1080 on 640x480 keeps 1440 of 2400, so 480 per edge, 20%.
     */
    private fun taglioMassimo(lungo: Int, corto: Int, lungoImmagine: Int, cortoImmagine: Int): Int {
        val tolto = lungo.toLong() * cortoImmagine - corto.toLong() * lungoImmagine
        return (100 * tolto / (2L * lungo * cortoImmagine)).toInt().coerceIn(0, 20)
    }
}
