package it.bradalia.mirror

import android.view.View
import android.view.WindowManager

/**
 * Sposta la finestra in verticale, entro lo spazio fra le barre di sistema.
 * A fine trascinamento salva la nuova altezza.
 */
internal class TrascinamentoFinestra(
    private val finestra: View,
    private val mirrorService: MirrorService,
    private val p: WindowManager.LayoutParams,
    private val wm: WindowManager,
) : RiquadroCursori.Trascinamento {

    private var alto = 0
    private var partenzaY = 0

    /**
     * Lowest top position that keeps the window inside the area. It is 0 when the window is taller
     * than the area.
     */
    private fun maxY() = (alto - finestra.height).coerceAtLeast(0)

    override fun inizio() {
        alto = Schermo.altezzaFraLeBarre(mirrorService)
        // The area height is read once per drag. The start is clamped in case the window sits
        // outside the range.
        partenzaY = p.y.coerceIn(0, maxY())
    }

    override fun spostaDi(dy: Int) {
        val y = (partenzaY + dy).coerceIn(0, maxY())
        // Skips the layout update when the clamped position has not changed.
        if (y == p.y) return
        p.y = y
        // A failing layout update is ignored, so the drag goes on.
        runCatching { wm.updateViewLayout(finestra, p) }
    }

    override fun fine(spostato: Boolean) {
        // Saves only when the window actually moved.
        if (spostato) mirrorService.salvaAltezzaIcona(p.y, mirrorService.spazioSottoIcona(finestra, alto))
    }
}
