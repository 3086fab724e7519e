package it.bradalia.mirror

import android.os.Build

/**
 * Le impostazioni con restrizioni: da Android 13 un'app installata fuori dallo store (come
 * questa) deve prima essere sbloccata dalla scheda dell'app.
 */
object Sbloccabile {

    /** Vero se il permesso di mostrarsi sopra le altre app passa dallo sblocco. */
    fun serveSblocco(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
