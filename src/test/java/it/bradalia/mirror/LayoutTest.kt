/*
 * Inflates every layout the code uses, so a missing view or a wrong view type fails here rather
 * than in the running app. The first test inflates each screen through its generated binding, and
 * also checks which views share a parent. The second maps each dialog layout to the view ids and
 * classes the code looks up, then inflates the spinner rows through an ArrayAdapter as the main
 * screen does.
 */
package it.bradalia.mirror

import android.text.Spanned
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import it.bradalia.mirror.databinding.ActivityImpostazioniBinding
import it.bradalia.mirror.databinding.ActivityMainBinding
import it.bradalia.mirror.databinding.ActivityPermessiBinding
import it.bradalia.mirror.databinding.MenuTendinaBinding
import it.bradalia.mirror.databinding.RigaRequisitoBinding
import it.bradalia.mirror.databinding.WidgetCursoriBinding
import it.bradalia.mirror.databinding.WidgetCursoriDrittoBinding
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ogni layout si gonfia col tema dell'app e ha le viste, dei tipi, che il codice cerca. */
@RunWith(RobolectricTestRunner::class)
class LayoutTest {

    /**
     * Layouts are inflated under the app theme, so theme attributes they reference resolve as they
     * do in the app.
     */
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_KfMirror)
    private val gonfia = LayoutInflater.from(ctx)

    @Test
    fun leSchermateSiLeganoAiLoroBinding() {
        val principale = ActivityMainBinding.inflate(gonfia)
        // ordinaRiquadri sposta il riquadro della moto fra questi fratelli.
        val contenitore = principale.bloccoMoto.parent
        // The moto block, the conditions block and the network warning must share one parent, or
        // reordering them would not work.
        assertSame(contenitore, principale.bloccoCondizioni.parent)
        assertSame(contenitore, principale.txtAvvisoRete.parent)
        ActivityPermessiBinding.inflate(gonfia)
        ActivityImpostazioniBinding.inflate(gonfia)
        MenuTendinaBinding.inflate(gonfia)
        // This row layout is inflated against a parent without attaching, so its root layout
        // params are resolved.
        RigaRequisitoBinding.inflate(gonfia, FrameLayout(ctx), false)
        WidgetCursoriBinding.inflate(gonfia)
        WidgetCursoriDrittoBinding.inflate(gonfia)
        // The helper must return styled text, not a plain String.
        assertTrue(LogoPayPal.nellaScritta(ctx, "PayPal") is Spanned)
    }

    @Test
    fun iDialoghiEIlSelettoreHannoLeVisteCheSbloccoCerca() {
        // Each dialog layout maps view id to expected class. Button is a subclass of TextView, so
        // the buttons in the update dialog pass as TextView.
        val attese = mapOf(
            R.layout.dialogo_contributo to mapOf(R.id.btnPaga to Button::class.java, R.id.scorreContributo to ScrollViewConTetto::class.java),
            R.layout.dialogo_obbligo to mapOf(R.id.txtObbligo to TextView::class.java, R.id.txtNoteObbligo to TextView::class.java,
                R.id.btnScaricaObbligo to Button::class.java),
            R.layout.dialogo_aggiornamento to listOf(R.id.aggTitolo, R.id.aggTua, R.id.aggNote, R.id.aggScarica, R.id.aggDopo)
                .associateWith { TextView::class.java },
        )
        for ((layout, viste) in attese) {
            val corpo = gonfia.inflate(layout, null)
            // findViewById returns null for a missing id, and isInstance(null) is false, so a
            // missing view fails too.
            viste.forEach { (id, tipo) -> assertTrue(tipo.isInstance(corpo.findViewById<View>(id))) }
        }
        // Come in MainActivity: l'ArrayAdapter vuole un TextView come radice delle righe.
        val adattatore = ArrayAdapter(ctx, R.layout.spinner_item, listOf("moto"))
        adattatore.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // With no field id, ArrayAdapter casts the row root to TextView, so a different root would
        // throw here.
        assertTrue(adattatore.getView(0, null, FrameLayout(ctx)) is TextView)
        assertTrue(adattatore.getDropDownView(0, null, FrameLayout(ctx)) is TextView)
    }
}
