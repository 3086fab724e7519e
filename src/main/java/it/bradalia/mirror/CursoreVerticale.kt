package it.bradalia.mirror

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * Un cursore verticale a valori interi, da zero a [max]: il massimo sta in alto, il minimo in
 * basso. Una tacca facoltativa segna il valore [neutro].
 *
 * L'ascolto viene avvisato solo dei cambiamenti fatti dall'utente – trascinamenti e azioni di
 * accessibilità – come una SeekBar con fromUser.
 */
class CursoreVerticale @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * Only user actions call this. Setting valore or max from code notifies no one.
     */
    interface Ascolto {
        /** Il valore è cambiato per mano dell'utente. */
        fun cambiato(cursore: CursoreVerticale, valore: Int)
        /** L'utente ha finito di spostare il cursore. */
        fun lasciato(cursore: CursoreVerticale)
    }

    private val dp = resources.displayMetrics.density
    private val mezzoPomello = 12f * dp
    private val mezzaBarra = 4f * dp
    private val comodo = 12f * dp        // margine di tocco attorno al pomello
    /**
     * Movement within the system touch slop never changes the value, so a tap on the knob leaves
     * it as it is.
     */
    private val soglia = ViewConfiguration.get(ctx).scaledTouchSlop

    /** Il valore segnato con una tacca sulla barra, o null per nessuna tacca. */
    var neutro: Int? = null
        set(v) { field = v; invalidate() }

    private val pomello = ctx.getDrawable(R.drawable.widget_pomello)
    private val sfondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x3800332A }
    private val pieno = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.kf_green_scurissimo) }
    private val tacca = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.kf_green_scurissimo)
        alpha = 128
    }

    var ascolto: Ascolto? = null

    /** Il massimo, mai negativo; il valore viene riportato entro il massimo. */
    var max = 100
        set(v) {
            field = v.coerceAtLeast(0)
            // Lowering max pulls valore down through its setter, which sends the accessibility
            // event. ascolto is not told.
            if (valore > field) valore = field
            invalidate()
        }

    /** Il valore attuale, tra zero e [max]. */
    var valore = 0
        set(v) {
            // Out-of-range values are clamped, not rejected. The event is sent only when the
            // stored value really changes.
            val netto = v.coerceIn(0, max)
            val cambiato = netto != field
            field = netto
            invalidate()
            if (cambiato) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
            }
        }

    // Il tocco: si prende il cursore solo vicino al pomello, e lo si muove solo oltre la soglia
    // di tocco; lo scarto tiene il pomello dove lo si è preso.
    private var ditoPreso = MotionEvent.INVALID_POINTER_ID
    private var tenuto = false
    private var partito = false
    private var yGiu = 0f
    private var scarto = 0f

    // Estremi della corsa del pomello.
    private fun alto(): Float = paddingTop + mezzoPomello
    private fun basso(): Float = height - paddingBottom - mezzoPomello
    /**
     * With alto 20, basso 220, max 100 and v 25, this gives 170. With max 0 the knob sits at the
     * bottom.
     */
    private fun yDi(v: Int): Float =
        if (max <= 0) basso() else basso() - (basso() - alto()) * v / max
    /**
     * This is the inverse of yDi, rounded to the nearest value, so y 170 gives 25 again. A track
     * with no height gives 0.
     */
    private fun valoreDi(y: Float): Int {
        val fondoScala = basso() - alto()
        if (fondoScala <= 0f || max <= 0) return 0
        return ((basso() - y) / fondoScala * max).roundToInt().coerceIn(0, max)
    }

    override fun getSuggestedMinimumWidth(): Int = (2f * (mezzoPomello + comodo)).toInt()

    private val r = RectF()

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val yTop = alto()
        val yBot = basso()

        // La barra di fondo per tutta la corsa.
        r.set(cx - mezzaBarra, yTop - mezzaBarra, cx + mezzaBarra, yBot + mezzaBarra)
        canvas.drawRoundRect(r, mezzaBarra, mezzaBarra, sfondo)

        // La parte piena, dal fondo fino al valore.
        val yVal = yDi(valore)
        r.set(cx - mezzaBarra, yVal - mezzaBarra, cx + mezzaBarra, yBot + mezzaBarra)
        canvas.drawRoundRect(r, mezzaBarra, mezzaBarra, pieno)

        // La tacca del valore neutro.
        neutro?.let { n ->
            val yn = yDi(n)
            r.set(cx - 11f * dp, yn - 1.5f * dp, cx + 11f * dp, yn + 1.5f * dp)
            canvas.drawRect(r, tacca)
        }

        // Il pomello sul valore.
        pomello?.apply {
            setBounds(
                (cx - mezzoPomello).toInt(), (yVal - mezzoPomello).toInt(),
                (cx + mezzoPomello).toInt(), (yVal + mezzoPomello).toInt()
            )
            draw(canvas)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches farther than mezzoPomello + comodo from the knob centre return false, so
                // the parent still gets them.
                if (kotlin.math.abs(e.y - yDi(valore)) > mezzoPomello + comodo) return false
                tenuto = true
                partito = false
                ditoPreso = e.getPointerId(0)
                yGiu = e.y
                // scarto keeps the grabbed point under the finger. A touch 5 px below the centre
                // stays 5 px below while dragging.
                scarto = e.y - yDi(valore)
                // Il genitore non deve intercettare il trascinamento.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tenuto) return false
                if (!isShown) return true
                val indice = e.findPointerIndex(ditoPreso)
                // Only the pointer that grabbed the knob moves it. An event without that pointer
                // is consumed and ignored.
                if (indice < 0) return true
                val y = e.getY(indice)
                // Il cursore si muove solo dopo aver superato la soglia di tocco.
                if (!partito && kotlin.math.abs(y - yGiu) > soglia) partito = true
                if (partito) {
                    val nuovo = valoreDi(y - scarto)
                    if (nuovo != valore) {
                        valore = nuovo
                        ascolto?.cambiato(this, nuovo)
                    }
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Another finger lifting does not end the drag.
                if (!tenuto || e.getPointerId(e.actionIndex) != ditoPreso) return super.onTouchEvent(e)
                // Si è alzato il dito che teneva il cursore.
                if (partito) {
                    ascolto?.lasciato(this)
                    invalidate()
                }
                tenuto = false
                partito = false
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // lasciato comes only after a real drag, so a tap sends nothing.
                if (tenuto && partito) {
                    ascolto?.lasciato(this)   // un solo segnale, a dito tolto
                    invalidate()
                }
                tenuto = false
                partito = false
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    // Per l'accessibilità si presenta come una SeekBar, con l'intervallo e le azioni di scorrimento.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = SeekBar::class.java.name
        info.rangeInfo =
            if (Build.VERSION.SDK_INT >= 33)
                // The RangeInfo constructor exists from API 33, and obtain is used before that.
                AccessibilityNodeInfo.RangeInfo(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0f, max.toFloat(), valore.toFloat())
            else
                AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0f, max.toFloat(), valore.toFloat())
        // Each scroll action is offered only when a step that way can change the value.
        if (valore > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        if (valore < max) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
    }

    override fun performAccessibilityAction(azione: Int, argomenti: Bundle?): Boolean {
        val verso = when (azione) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> 1
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> -1
            else -> return super.performAccessibilityAction(azione, argomenti)
        }
        // For example, max 100 gives a step of 5, max 10 rounds 0.5 up to 1, and max 5 falls back
        // to the minimum of 1.
        val passo = kotlin.math.max(1, (max / 20f).roundToInt())   // un ventesimo della corsa, almeno 1
        val netto = (valore + verso * passo).coerceIn(0, max)
        // At either end nothing changes, and false reports that the action did nothing.
        if (netto == valore) return false
        valore = netto
        // Each action reports both calls, like a complete drag.
        ascolto?.cambiato(this, netto)
        ascolto?.lasciato(this)
        return true
    }
}
