/*
 * Builds and shows a dropdown popup menu. It inflates the layout and sets the language entry's
 * text and flag, then wires each entry to close the popup before running its action. It marks the
 * current page's entry and sizes the content to fit left of the anchor's right edge. An optional
 * blinking badge on the permissions entry starts while the menu is built, and the popup's dismiss
 * listener stops it, so it blinks only while the menu is open.
 */
package it.bradalia.mirror

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import it.bradalia.mirror.databinding.MenuTendinaBinding

/**
 * Il menu a tendina comune alle schermate.
 */
object MenuTendina {

    /** Le pagine che il menu può segnare come quella attuale. */
    enum class Qui { PRINCIPALE, PERMESSI, PLUGIN }

    /** Spazio a destra della voce per la spunta o il bollino, in dp. */
    private const val SPAZIO_BOLLINO_DP = 53

    /**
     * Mostra il menu sotto [ancora], con la voce della pagina [qui] evidenziata.
     */
    fun mostra(
        context: Context,
        ancora: View,
        qui: Qui,
        /** Se vero, fa lampeggiare un bollino sulla voce dei permessi. */
        allarmePermessi: Boolean = false,
        apriPrincipale: () -> Unit,
        apriPermessi: () -> Unit,
        apriPlugin: () -> Unit,
        apriSupporto: () -> Unit,
        apriLingua: () -> Unit,
        apriPrecedenti: () -> Unit,
    ): PopupWindow {
        val binding = MenuTendinaBinding.inflate(LayoutInflater.from(context))
        binding.voceLingua.text = Lingua.voceMenu(context)
        binding.voceLingua.setCompoundDrawablesRelativeWithIntrinsicBounds(
            DisegnoBandiera(Lingua.bandiera(context), context.resources.displayMetrics.density), null, null, null
        )
        // Holds every started blink so the dismiss listener can stop them all.
        val lampeggi = mutableListOf<Lampeggio>()
        if (allarmePermessi) lampeggi += accendiBollino(context, binding.vocePermessi, binding.allarmePermessi, R.color.kf_error)
        val menu = PopupWindow(binding.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = 12f
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOnDismissListener { lampeggi.forEach { it.ferma() } }
        }
        menu.collega(binding.voceHome, apriPrincipale)
        menu.collega(binding.vocePermessi, apriPermessi)
        menu.collega(binding.vocePlugin, apriPlugin)
        menu.collega(binding.voceSupporto, apriSupporto)
        menu.collega(binding.voceLingua, apriLingua)
        menu.collega(binding.vocePrecedenti, apriPrecedenti)
        // Maps each page to its entry and check mark; the pair is styled below.
        val (voce, segno) = when (qui) {
            Qui.PRINCIPALE -> binding.voceHome to binding.spuntaHome
            Qui.PERMESSI -> binding.vocePermessi to binding.spuntaPermessi
            Qui.PLUGIN -> binding.vocePlugin to binding.spuntaPlugin
        }
        voce.background = ContextCompat.getDrawable(context, R.drawable.voce_menu_qui)
        voce.foreground = null
        voce.setTypeface(voce.typeface, Typeface.BOLD)
        segno.visibility = View.VISIBLE
        // Adds right padding so the check mark fits; `accendiBollino` does the same for the badge
        // entry.
        allargaPerIlSegno(context, voce)
        // Must follow the `collega` calls, since it replaces the listener they set and so skips
        // the page's action.
        voce.setOnClickListener { menu.dismiss() } // la pagina attuale chiude solo il menu
        // Larghezza massima: dal bordo sinistro visibile al bordo destro dell'ancora, meno lo spazio libero a destra.
        val cornice = Rect(); ancora.getWindowVisibleDisplayFrame(cornice)
        val posizione = IntArray(2); ancora.getLocationOnScreen(posizione)
        // Example: with a frame spanning 0..1080 and the anchor's right edge at 1040, `libero` is
        // 40 and `utilizzabile` is 1040 − 0 − 40 = 1000. It is always kept between 1 and the frame
        // width.
        val destra = posizione[0] + ancora.width
        val libero = (cornice.right - destra).coerceAtLeast(0)
        val utilizzabile = (destra - cornice.left - libero).coerceIn(1, cornice.width().coerceAtLeast(1))
        // `AT_MOST` caps the width while the height stays unbounded. Measuring first gives a width
        // to set before showing.
        binding.root.measure(
            View.MeasureSpec.makeMeasureSpec(utilizzabile, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        menu.width = binding.root.measuredWidth
        // Places the popup 2 px below the anchor, aligned to its end edge.
        menu.showAsDropDown(ancora, 0, 2, Gravity.END)
        return menu
    }

    private fun PopupWindow.collega(view: TextView, azione: () -> Unit) {
        // Closes the popup before running the action, so the action never runs with the menu still
        // showing.
        view.setOnClickListener { dismiss(); azione() }
    }

    /** Mostra il bollino accanto alla voce e lo fa lampeggiare. */
    private fun accendiBollino(context: Context, voce: TextView, bollino: View, colore: Int): Lampeggio {
        bollino.visibility = View.VISIBLE
        allargaPerIlSegno(context, voce)
        // Alternates between the error color and white, tinting the badge's background on each
        // change.
        val lampeggio = Lampeggio(ContextCompat.getColor(context, colore), Color.WHITE) { colorato ->
            bollino.backgroundTintList = ColorStateList.valueOf(colorato)
        }
        lampeggio.avvia()
        return lampeggio
    }

    private fun allargaPerIlSegno(context: Context, voce: TextView) {
        val dp = context.resources.displayMetrics.density
        // Only the right padding changes. For example, 53 dp at density 2.0 gives 106 px, and
        // `toInt` truncates any fraction.
        voce.setPadding(voce.paddingLeft, voce.paddingTop, (SPAZIO_BOLLINO_DP * dp).toInt(), voce.paddingBottom)
    }

    /**
     * Any exception, or a null `versionName`, gives "?".
     */
    fun versione(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"
}
