package it.bradalia.mirror

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import it.bradalia.mirror.databinding.ActivityImpostazioniBinding

/**
 * La pagina dei plugin, con lo stesso menu a tendina delle altre schermate.
 */
class ImpostazioniActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImpostazioniBinding

    private var tendinaMenu: PopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImpostazioniBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Edge-to-edge: i bordi di sistema (e dal 35 anche il ritaglio del display) diventano padding.
        ViewCompat.setOnApplyWindowInsetsListener(binding.radice) { vista, insiemi ->
            val bordi = insiemi.getInsets(
                if (Build.VERSION.SDK_INT >= 35) {
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                } else {
                    WindowInsetsCompat.Type.systemBars()
                }
            )
            vista.setPadding(bordi.left, bordi.top, bordi.right, bordi.bottom)
            insiemi
        }

        binding.btnMenu.setOnClickListener { ancora -> apriMenu(ancora) }
    }

    override fun onPause() {
        // Il menu a tendina non sopravvive alla pausa.
        tendinaMenu?.dismiss()
        tendinaMenu = null
        super.onPause()
    }

    private fun apriMenu(ancora: View) {
        tendinaMenu = MenuTendina.mostra(
            this, ancora, MenuTendina.Qui.PLUGIN,
            apriPrincipale = { vaiA(MainActivity::class.java) },
            apriPermessi = { vaiA(PermessiActivity::class.java) },
            apriPlugin = { /* E' la schermata in cui si è già */ },
            apriSupporto = { apriNelBrowser(MainActivity.TELEGRAM_URL) },
            apriLingua = { apriSceltaLingua() },
            apriPrecedenti = { apriNelBrowser(getString(R.string.url_precedenti)) },
        )
    }

    /** Porta a un'altra schermata dell'app, riprendendola se è già aperta, e chiude questa. */
    private fun vaiA(schermata: Class<*>) {
        startActivity(
            Intent(this, schermata).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        finish()
    }

    private fun apriNelBrowser(indirizzo: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo))) }
            .onFailure { Toast.makeText(this, R.string.contributo_no_browser, Toast.LENGTH_LONG).show() }
    }

    private fun apriSceltaLingua() {
        val scelte = Lingua.SCELTE
        val etichette = scelte.map { "${it.bandiera}  ${it.nome}" }.toTypedArray()
        val selezionata = scelte.indexOfFirst { it.codice == Lingua.corrente(this) }
        AlertDialog.Builder(this)
            .setTitle(R.string.lingua_titolo)
            .setSingleChoiceItems(etichette, selezionata) { dialogo, posizione ->
                dialogo.dismiss()
                val scelta = scelte[posizione].codice
                if (scelta != Lingua.corrente(this)) Lingua.scegli(scelta)
            }
            .show()
    }
}
