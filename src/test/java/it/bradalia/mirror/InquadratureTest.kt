/*
 * Checks the framing arithmetic with plain numbers. Each case calls Inquadrature.calcola or
 * taglioMax and compares content size, input size and zoom percent.
 */
package it.bradalia.mirror

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Schermo verticale 1080x2400 nell'immagine 640x480 del display, salvo dove detto. */
@RunWith(RobolectricTestRunner::class)
class InquadratureTest {

    private fun misure(i: Inquadratura) =
        listOf(i.larghezzaContenuto, i.altezzaContenuto, i.larghezzaIngresso, i.altezzaIngresso, i.ingrandimentoPercento)

    @Test
    fun taglioSulLatoLungoFinoAlMassimo() {
        // The maximum crop grows with the aspect ratio: 2400x1080 allows 20, 1920x1080 allows 12,
        // and 1440x1080 allows 0.
        assertEquals(20, Inquadrature.taglioMax(latoLungo = 2400, latoCorto = 1080))
        assertEquals(12, Inquadrature.taglioMax(latoLungo = 1920, latoCorto = 1080))
        assertEquals(0, Inquadrature.taglioMax(latoLungo = 1440, latoCorto = 1080))
        // 30 is beyond the maximum and counts as 20.
        val v = Inquadrature.calcola(640, 480, 1080, 2400, 30, 0, 0)
        // 0.2 is cut top and bottom, so 800 input rows keep 480, and 360x480 is shown at 100
        // percent.
        assertEquals(listOf(360, 480, 360, 800, 100), misure(v))
        assertEquals(0.2, v.ritaglioVerticale, 1e-9)
        assertEquals(0.0, v.ritaglioOrizzontale, 1e-9)
        val o = Inquadrature.calcola(640, 480, 2400, 1080, 20, 0, 0)
        assertEquals(listOf(640, 480), misure(o).take(2))
        assertEquals(0.2, o.ritaglioOrizzontale, 1e-9)
        assertEquals(0.0, o.ritaglioVerticale, 1e-9)
    }

    @Test
    fun allargamentoAllargaERitagliaQuelCheNonEntra() {
        val dentro = Inquadrature.calcola(640, 480, 1080, 2400, 20, 10, 0)
        assertEquals(listOf(540, 480, 540, 1200, 150), misure(dentro))
        assertEquals(0.0, dentro.ritaglioOrizzontale, 1e-9)
        // 720 wide does not fit in 640: 1/9 of the width goes, half per side.
        val fuori = Inquadrature.calcola(640, 480, 1080, 2400, 20, 20, 0)
        assertEquals(listOf(640, 480, 720, 1600, 200), misure(fuori))
        // 720 minus 640 is 80, which is 1/9 of 720, so 1/18 is cut on each side.
        assertEquals(1.0 / 18, fuori.ritaglioOrizzontale, 1e-9)
    }

    @Test
    fun margineLasciaUnBordoNero() {
        // With no crop, 2400 tall fits 480, so 1080 becomes 1080 × 480 / 2400 = 216.
        assertEquals(listOf(216, 480, 216, 480, 100), misure(Inquadrature.calcola(640, 480, 1080, 2400, 0, 0, 0)))
        // 15% per side leaves 448x336; 40 counts as 15.
        assertEquals(listOf(151, 336), misure(Inquadrature.calcola(640, 480, 1080, 2400, 0, 0, 40)).take(2))
    }
}
