/*
 * Forwards SeekBar changes to the same helpers as the vertical cursor listener. The `larghezza`
 * bar goes to one helper, any other bar to the other, and the save helper runs once when a touch
 * ends rather than on every step.
 */
package it.bradalia.mirror

import android.widget.SeekBar
import kotlin.jvm.internal.Ref

/** Inoltra i movimenti delle due barre fatti dall'utente. */
internal class AscoltoSeekBar(
    private val larghezza: SeekBar,
    private val allargamento: Ref.IntRef,
    private val mirrorService: MirrorService,
    private val taglio: Ref.IntRef,
    private val margine: Ref.IntRef,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(bar: SeekBar, valore: Int, daUtente: Boolean) {
        // Changes made from code, not by a finger, are ignored, so only user drags reach the
        // helpers.
        if (!daUtente) return
        if (bar === larghezza) preparaCursoriSecondoCambiato(allargamento, mirrorService, taglio, margine, valore)
        else preparaCursoriPrimoCambiato(margine, taglio, mirrorService, allargamento, valore)
    }

    // Si salva solo a tocco finito, non a ogni scatto.
    override fun onStartTrackingTouch(bar: SeekBar) {}
    override fun onStopTrackingTouch(bar: SeekBar) {
        preparaCursoriSalva(mirrorService, taglio, allargamento, margine, true)
    }
}
