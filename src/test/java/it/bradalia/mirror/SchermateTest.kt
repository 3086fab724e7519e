package it.bradalia.mirror

import android.Manifest
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import it.bradalia.mirror.databinding.RigaRequisitoBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** La pagina dei permessi e il menu a tendina delle schermate. */
@RunWith(RobolectricTestRunner::class)
class SchermateTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun ognunoDeiRequisitiHaLaSuaRigaEIlPulsanteSeManca() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val pagina = Robolectric.buildActivity(PermessiActivity::class.java).setup().get()
        val elenco = pagina.findViewById<LinearLayout>(R.id.elencoRequisiti)
        val righe = (0 until elenco.childCount).map { RigaRequisitoBinding.bind(elenco.getChildAt(it)) }
        assertEquals(Requisiti.elenco(pagina).size, righe.size)

        // Bluetooth concesso: segno verde, nessun pulsante.
        assertEquals("✓", righe[0].txtSegno.text)
        assertEquals(View.GONE, righe[0].btnSistema.visibility)
        // Sopra le altre app manca: su Android 15 il pulsante porta allo sblocco, nella scheda dell'app.
        val schermo = righe[1]
        assertEquals("✗", schermo.txtSegno.text)
        assertEquals(pagina.getString(R.string.btn_sblocca_schermo), schermo.btnSistema.text)
        schermo.btnSistema.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun leVociDelMenuApronoLeLoroPagine() {
        // Senza la prima presentazione dei permessi, che aprirebbe la sua pagina da sé.
        Preferenze.di(app).edit().putBoolean(Preferenze.PERMESSI_PRESENTATI, true).apply()
        val principale = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ImpostazioniActivity::class.java.name, dalMenu(principale, R.id.vocePlugin))

        val plugin = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup().get()
        assertEquals(PermessiActivity::class.java.name, dalMenu(plugin, R.id.vocePermessi))
        assertEquals(MainActivity::class.java.name, dalMenu(plugin, R.id.voceHome))
    }

    /** Apre il menu della schermata, tocca la voce e dice quale schermata è partita. */
    private fun dalMenu(schermata: android.app.Activity, voce: Int): String? {
        schermata.findViewById<View>(R.id.btnMenu).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(voce).performClick()
        return shadowOf(app).nextStartedActivity?.component?.className
    }
}
