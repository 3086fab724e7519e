package it.bradalia.mirror

import android.net.LinkProperties

/**
 * Dice se una rete porta fuori: ha una rotta predefinita con un gateway vero.
 */
object Provenienza {

    /**
     * Null properties, or a default route whose gateway is missing or the any-address, give false.
     */
    fun portaFuori(proprieta: LinkProperties?): Boolean {

        return proprieta?.routes

            ?.any { it.isDefaultRoute && it.gateway != null && !it.gateway!!.isAnyLocalAddress }

            ?: false

    }

}
