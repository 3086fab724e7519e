package it.bradalia.mirror

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

// Misure dello schermo. Ogni lettura è protetta: se quella precisa fallisce si ripiega
// sulle displayMetrics delle risorse.
object Schermo {

    /**
     * Any exception from the precise reading falls back to the resource displayMetrics, so callers
     * always get a pair.
     */
    fun larghezzaEAltezza(context: Context): Pair<Int, Int> =
        runCatching { misureVere(context) }.getOrElse {
            context.resources.displayMetrics.let { it.widthPixels to it.heightPixels }
        }

    // Altezza utile senza barre di sistema e ritaglio del display. Sotto API 30 (o se la
    // lettura fallisce o non è positiva) resta l'heightPixels delle displayMetrics.
    fun altezzaFraLeBarre(context: Context): Int {
        val sullaCarta = context.resources.displayMetrics.heightPixels
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return sullaCarta
        return runCatching {
            val misure = context.getSystemService(WindowManager::class.java).maximumWindowMetrics
            val bande = misure.windowInsets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // Example: bounds height 2400 with bars of 80 on top and 48 at the bottom gives 2272.
            // A zero or negative result falls back to heightPixels.
            misure.bounds.height() - bande.top - bande.bottom
        }.getOrNull()?.takeIf { it > 0 } ?: sullaCarta
    }

    private fun misureVere(context: Context): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 on, the maximum window bounds are used, whatever size the current window
            // has.
            val b = context.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
            return b.width() to b.height()
        }
        // Prima di API 30: misure reali del display principale.
        val ds = context.getSystemService(DisplayManager::class.java).getDisplay(0)
        val reali = DisplayMetrics()
        @Suppress("DEPRECATION")
        ds.getRealMetrics(reali)
        return reali.widthPixels to reali.heightPixels
    }

    // Lato corto e lato lungo dello schermo, indipendenti dall'orientamento.
    data class Misure(val latoCorto: Int, val latoLungo: Int)

    fun misure(context: Context): Misure {
        val (larghezza, altezza) = larghezzaEAltezza(context)
        /**
         * Width and height follow the orientation, so sorting them makes 1080x2400 and 2400x1080
         * both give Misure(1080, 2400).
         */
        return Misure(latoCorto = minOf(larghezza, altezza), latoLungo = maxOf(larghezza, altezza))
    }
}
