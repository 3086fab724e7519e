package it.bradalia.mirror

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import it.bradalia.mirror.databinding.WidgetCursoriBinding
import it.bradalia.mirror.databinding.WidgetCursoriDrittoBinding
import kotlin.jvm.internal.Ref

/** Il valore del primo cursore dove margine e taglio sono zero: sotto c'è il margine, sopra il taglio. */
internal const val NEUTRO = 15
internal const val PRIMO_MAX = NEUTRO + 20
internal const val SECONDO_MAX = 20

/** Il primo cursore (altezza): sotto la tacca il margine, da 15 a 0, sopra il taglio, da 0 a 20. */
fun preparaCursoriPrimoCambiato(margine: Ref.IntRef, taglio: Ref.IntRef, servizio: MirrorService, allargamento: Ref.IntRef, valore: Int) {
    margine.element = (NEUTRO - valore).coerceIn(0, 15)
    taglio.element = (valore - NEUTRO).coerceIn(0, 20)
    servizio.codifica?.applicaInquadratura(taglio.element, allargamento.element, margine.element, false)
}

/** Il secondo cursore (larghezza): l'allargamento, da 0 a 20. */
fun preparaCursoriSecondoCambiato(allargamento: Ref.IntRef, servizio: MirrorService, taglio: Ref.IntRef, margine: Ref.IntRef, valore: Int) {
    allargamento.element = valore.coerceIn(0, SECONDO_MAX)
    servizio.codifica?.applicaInquadratura(taglio.element, allargamento.element, margine.element, false)
}

/** A cursore lasciato: l'inquadratura va all'encoder ([definitivo]) e nelle preferenze. */
fun preparaCursoriSalva(servizio: MirrorService, taglio: Ref.IntRef, allargamento: Ref.IntRef, margine: Ref.IntRef, definitivo: Boolean) {
    servizio.codifica?.applicaInquadratura(taglio.element, allargamento.element, margine.element, definitivo)
    Preferenze.di(servizio).edit()
        .putInt(Preferenze.TAGLIO, taglio.element)
        .putInt(Preferenze.ALLARGAMENTO, allargamento.element)
        .putInt(Preferenze.MARGINE, margine.element)
        .apply()
    ScatolaNera.raro(ScatolaNeraRighe.RA_CURSORI, taglio.element, allargamento.element, margine.element)
}

/**
 * Il riquadro verde sopra le altre app. Chiuso è l'icona rotonda al bordo dello schermo, da
 * trascinare in su e in giù; aperto ha «Regola l'immagine» (i due cursori), lo schermo scuro e il
 * pulsante che lo riduce all'icona. Col telefono dritto è widget_cursori_dritto (si trascina tutto,
 * cursori a barra), di traverso widget_cursori (si trascina l'icona, cursori verticali).
 * La finestra tiene acceso lo schermo.
 */
internal class FinestraCursori(private val servizio: MirrorService) {

    /** Le viste che servono, comuni alle due forme. */
    private class Parti(
        val radice: View, val maniglia: RiquadroCursori, val chiuso: View, val aperto: View,
        val regola: View, val scuro: TextView, val riduci: View, val cursori: List<View>,
    )

    private val wm = servizio.getSystemService(WindowManager::class.java)
    private val p = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.END }

    private var radice: View? = null
    private var dritto = true

    /** La finestra dello schermo scuro, finché c'è. */
    private var velo: View? = null

    private val taglio = Ref.IntRef()
    private val allargamento = Ref.IntRef()
    private val margine = Ref.IntRef()

    /** Aggiunge il riquadro, chiuso, dove l'icona era rimasta. False senza permesso o se Android lo rifiuta. */
    fun mostra(): Boolean {
        if (!Settings.canDrawOverlays(servizio)) {
            EventLog.warn(R.string.log_srv_finestra_senza_permesso)
            return false
        }
        taglio.element = Preferenze.taglio(servizio)
        allargamento.element = Preferenze.allargamento(servizio)
        margine.element = Preferenze.margine(servizio)
        val primo = if (margine.element > 0) NEUTRO - margine.element else NEUTRO + taglio.element
        dritto = servizio.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val gonfia = LayoutInflater.from(servizio)
        val parti = if (dritto) WidgetCursoriDrittoBinding.inflate(gonfia).run {
            seekAltezza.max = PRIMO_MAX
            seekAltezza.progress = primo
            seekLarghezza.max = SECONDO_MAX
            seekLarghezza.progress = allargamento.element
            val ascolto = AscoltoSeekBar(seekLarghezza, allargamento, servizio, taglio, margine)
            seekAltezza.setOnSeekBarChangeListener(ascolto)
            seekLarghezza.setOnSeekBarChangeListener(ascolto)
            // La tacca sta sul valore neutro della barra.
            seekAltezza.addOnLayoutChangeListener { s, _, _, _, _, _, _, _, _ ->
                taccaNeutro.translationX = s.paddingLeft - taccaNeutro.width / 2f +
                    (s.width - s.paddingLeft - s.paddingRight) * NEUTRO / PRIMO_MAX.toFloat()
            }
            Parti(root, root, cerchioChiuso, riquadroAperto, btnRegolaWidget, btnScuroWidget, btnRiduciWidget, listOf(cursoriDritti))
        } else WidgetCursoriBinding.inflate(gonfia).run {
            cursorePrimo.max = PRIMO_MAX
            cursorePrimo.neutro = NEUTRO
            cursorePrimo.valore = primo
            cursoreSecondo.max = SECONDO_MAX
            cursoreSecondo.valore = allargamento.element
            val ascolto = AscoltoCursoreVerticale(cursoreSecondo, allargamento, servizio, taglio, margine)
            cursorePrimo.ascolto = ascolto
            cursoreSecondo.ascolto = ascolto
            Parti(root, manigliaIcona, cerchioChiuso, riquadroAperto, btnRegolaWidget, btnScuroWidget, btnRiduciWidget,
                listOf(etichettaPrimo, cursorePrimo, etichettaSecondo, cursoreSecondo))
        }
        with(parti) {
            maniglia.trascinamento = TrascinamentoFinestra(radice, servizio, p, wm)
            scuro.setText(MirrorService.nomePulsantinoScuro())
            cursori.forEach { it.visibility = View.GONE }
            chiuso.setOnClickListener { apri(this, true) }
            riduci.setOnClickListener { apri(this, false) }
            regola.setOnClickListener {
                val vedi = cursori[0].visibility != View.VISIBLE
                cursori.forEach { it.visibility = if (vedi) View.VISIBLE else View.GONE }
            }
            scuro.setOnClickListener { scurisci() }
        }
        // L'altezza salvata è in millesimi della corsa (vedi MirrorService.salvaAltezzaIcona).
        parti.radice.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val corsa = (Schermo.altezzaFraLeBarre(servizio) - parti.radice.measuredHeight).coerceAtLeast(0)
        p.y = corsa * Preferenze.di(servizio).getInt(Preferenze.ICONA_Y, 500).coerceIn(0, 1000) / 1000
        return runCatching { wm.addView(parti.radice, p) }
            .onSuccess {
                radice = parti.radice
                EventLog.data(R.string.log_srv_finestra_aggiunta)
            }
            .onFailure { EventLog.warn(R.string.log_srv_finestra_rifiutata, it.javaClass.simpleName) }
            .isSuccess
    }

    /** Aperto mostra il riquadro, chiuso l'icona. */
    private fun apri(parti: Parti, si: Boolean) {
        parti.chiuso.visibility = if (si) View.GONE else View.VISIBLE
        parti.aperto.visibility = if (si) View.VISIBLE else View.GONE
    }

    /** Col telefono girato il riquadro si rifà nell'altra forma. */
    fun girato() {
        val ora = servizio.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val vecchia = radice ?: return
        if (ora == dritto) return
        runCatching { wm.removeView(vecchia) }
        radice = null
        mostra()
    }

    /** A fine mirroring: via lo schermo scuro e il riquadro. */
    fun togli() {
        riaccendi()
        radice?.let { runCatching { wm.removeView(it) } }
        radice = null
    }

    /**
     * Lo schermo scuro: una finestra su tutto lo schermo che abbassa la luminosità al minimo
     * (o, dove non si può, è nera) e al primo tocco se ne va.
     */
    private fun scurisci() {
        if (velo != null) return
        val abbassa = MirrorService.luminositaSiAbbassa()
        val v = View(servizio)
        if (!abbassa) v.setBackgroundColor(Color.BLACK)
        v.setOnTouchListener { _, _ -> riaccendi(); true }
        val pv = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        )
        if (abbassa) pv.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
        if (runCatching { wm.addView(v, pv) }.isFailure) return
        velo = v
        Preferenze.di(servizio).edit().putBoolean(Preferenze.BUIO_IN_CORSO, true).apply()
        ScatolaNera.raro(ScatolaNeraRighe.RA_SCURO, 1)
        EventLog.data(R.string.log_srv_scuro, EventLog.Res(R.string.log_dati_si))
    }

    private fun riaccendi() {
        val v = velo ?: return
        velo = null
        runCatching { wm.removeView(v) }
        Preferenze.di(servizio).edit().remove(Preferenze.BUIO_IN_CORSO).apply()
        ScatolaNera.raro(ScatolaNeraRighe.RA_SCURO, 0)
        EventLog.data(R.string.log_srv_scuro, EventLog.Res(R.string.log_dati_no))
    }
}
