package it.bradalia.mirror

import kotlin.comparisons.compareValues

/** A parità del confronto precedente, per nome senza distinguere maiuscole. */
internal class ConfrontoDispositiviPerNome(private val confrontoPrecedente: Comparator<MainActivity.Grezzo>) : Comparator<MainActivity.Grezzo> {

    override fun compare(a: MainActivity.Grezzo, b: MainActivity.Grezzo): Int {
        var r = confrontoPrecedente.compare(a, b)
        // A null name counts as empty, so among ties it sorts before any named device.
        if (r == 0) r = compareValues((a.nome ?: "").lowercase(), (b.nome ?: "").lowercase())
        return r
    }
}
