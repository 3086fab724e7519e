package it.bradalia.mirror

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class LinguaTest {

    /** English scelto dalla voce Lingua del menu: la schermata rifatta parla inglese. */
    @Test
    fun ilMenuPassaAllInglese() {
        val controllo = Robolectric.buildActivity(MainActivity::class.java).setup()
        val schermata = controllo.get()
        assertEquals("Invia diagnosi", schermata.findViewById<TextView>(R.id.btnShareLog).text.toString())
        schermata.findViewById<android.view.View>(R.id.btnMenu).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        menu.contentView.findViewById<TextView>(R.id.voceLingua).performClick()
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        dialogo.listView.performItemClick(null, Lingua.SCELTE.indexOfFirst { it.codice == "en" }, 0)

        assertEquals("en", Lingua.corrente(schermata))
        // Da Android 13 è il sistema ad applicare la lingua scelta e a rifare le schermate; il
        // LocaleManager di Robolectric la conserva soltanto, e quel passo lo fa il test.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        controllo.recreate()
        assertEquals("Send diagnostics", controllo.get().findViewById<TextView>(R.id.btnShareLog).text.toString())
    }
}
