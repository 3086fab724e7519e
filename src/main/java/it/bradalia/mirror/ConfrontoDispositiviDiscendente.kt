/*
 * Sorts devices by `RicercaMoto.eUnDisplay` of their names in reverse order, because `b` is passed
 * before `a`.
 */
package it.bradalia.mirror

import kotlin.comparisons.compareValues

// Prima i dispositivi riconosciuti come display.
internal class ConfrontoDispositiviDiscendente : Comparator<MainActivity.Grezzo> {

    override fun compare(a: MainActivity.Grezzo, b: MainActivity.Grezzo) =
        compareValues(RicercaMoto.eUnDisplay(b.nome), RicercaMoto.eUnDisplay(a.nome))

}
