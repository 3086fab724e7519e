/*
 * Routes moves of the two vertical cursors into shared helper functions, passing the same four
 * `Ref.IntRef` boxes each time so the helpers can update values the caller also holds. Releasing
 * either cursor runs the save helper.
 */
package it.bradalia.mirror

import kotlin.jvm.internal.Ref

// Inoltra i movimenti dei due cursori verticali.
internal class AscoltoCursoreVerticale(
    private val secondo: CursoreVerticale,
    private val allargamento: Ref.IntRef,
    private val mirrorService: MirrorService,
    private val taglio: Ref.IntRef,
    private val margine: Ref.IntRef,
) : CursoreVerticale.Ascolto {

    override fun cambiato(cursore: CursoreVerticale, valore: Int) {
        // Uses identity (`===`), so any cursor other than `secondo` takes the first-cursor path.
        if (cursore === secondo) preparaCursoriSecondoCambiato(allargamento, mirrorService, taglio, margine, valore)
        else preparaCursoriPrimoCambiato(margine, taglio, mirrorService, allargamento, valore)
    }

    override fun lasciato(cursore: CursoreVerticale) {
        preparaCursoriSalva(mirrorService, taglio, allargamento, margine, true)
    }

}
