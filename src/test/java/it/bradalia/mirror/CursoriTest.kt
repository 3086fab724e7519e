/*
 * Checks the rules of the overlay sliders in two ways. First, the slider preparation functions are
 * called directly, with three IntRef holders that they write crop, widening and margin into, and
 * the results are compared with what Preferenze reads back. Second, the service is started, the
 * single overlay window is found, and the height bar's listener is driven. The encoder's private
 * in-use fields are then read by reflection, to see that the new framing was both applied and
 * saved.
 */
package it.bradalia.mirror

import android.view.WindowManager
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSeekBar
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import kotlin.jvm.internal.Ref

/** I cursori del riquadro verde: dal valore a taglio, allargamento e margine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LettoreSenzaCoda::class])
class CursoriTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun leRegoleDeiCursori() {
        // The service is only created and never sent a start command; the preparation functions
        // just receive it as an argument.
        val servizio = Robolectric.buildService(MirrorService::class.java).create().get()
        // Destructuring gives the holders in the order crop, widening, margin, and the functions
        // below mutate their element fields.
        val (taglio, allargamento, margine) = List(3) { Ref.IntRef() }
        // Moves the first slider to v and returns the (crop, margin) pair left in the holders.
        fun primo(v: Int) = preparaCursoriPrimoCambiato(margine, taglio, servizio, allargamento, v).let { taglio.element to margine.element }
        // Below the neutral notch the margin, above it the crop; beyond the ends, the limits.
        assertEquals(0 to 15, primo(0))
        assertEquals(0 to 0, primo(NEUTRO))
        // Above the notch each step is one point of crop: NEUTRO + 7 gives crop 7 and no margin.
        assertEquals(7 to 0, primo(NEUTRO + 7))
        assertEquals(20 to 0, primo(PRIMO_MAX + 3))
        // 25 is past the widening limit and is held at 20.
        preparaCursoriSecondoCambiato(allargamento, servizio, taglio, margine, 25)
        assertEquals(20, allargamento.element)
        // Saved on release, read back by Preferenze.
        preparaCursoriSalva(servizio, taglio, allargamento, margine, true)
        // The saved triple matches the holders: crop 20 from PRIMO_MAX + 3, widening 20, margin 0.
        assertEquals(Triple(20, 20, 0), Triple(Preferenze.taglio(app), Preferenze.allargamento(app), Preferenze.margine(app)))
    }

    @Test
    fun laBarraMossaNelRiquadroCambiaLInquadraturaDellEncoderELaSalva() {
        // Without overlay permission no window would be added, and single() below needs exactly
        // one view in the window manager.
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildService(MirrorService::class.java, avvioConConsenso()).create().startCommand(0, 1)
        val riquadro = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.single()
        val barra = riquadro.findViewById<SeekBar>(R.id.seekAltezza)
        // The bar starts at the neutral notch.
        assertEquals(NEUTRO, barra.progress)
        val ascolto = Shadow.extract<ShadowSeekBar>(barra).onSeekBarChangeListener
        // Progress 3 with fromUser true, then stop tracking, as a finger would do; 3 is below
        // NEUTRO, so it sets a margin.
        ascolto.onProgressChanged(barra, 3, true)
        ascolto.onStopTrackingTouch(barra)

        val encoder = controller.get().codifica!!
        fun inUso(nome: String) = ScreenEncoder::class.java.getDeclaredField(nome).apply { isAccessible = true }.get(encoder)
        // Progress 3 gives margin 12 with no crop or widening, and the same 12 is saved.
        assertEquals(listOf(0, 0, 12), listOf(inUso("taglioInUso"), inUso("allargamentoInUso"), inUso("margineInUso")))
        assertEquals(12, Preferenze.margine(app))
        controller.ferma()
    }
}
