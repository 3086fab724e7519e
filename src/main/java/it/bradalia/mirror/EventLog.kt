package it.bradalia.mirror

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Il registro eventi dell'app: un file di testo in italiano, una riga per evento, con l'ora, il
 * segno del tipo (D dato, I info, W avviso, E errore, K riuscito) e il testo della stringa.
 *
 * Il registro vale per un giorno e per una versione dell'app: il primo avvio di un altro giorno o
 * di un'altra versione lo ricomincia da capo. Ogni avvio vi apre una sessione con la sua riga.
 * Si scrive da qualunque thread; un errore di scrittura non esce mai verso il chiamante.
 */
object EventLog {

    /** Il testo della stringa [id], come argomento di una riga. */
    class Res(val id: Int)

    private const val NOME_FILE = "registro_eventi.txt"

    private val lucchetto = Any()
    private val ora = SimpleDateFormat("HH:mm:ss.SSS", Locale.ITALY)

    private var file: File? = null
    private var uscita: FileOutputStream? = null

    /** Contesto in italiano: il registro è in italiano qualunque sia la lingua dell'app. */
    private var italiano: Context? = null

    /** Apre il registro fra i file dell'app. Le chiamate dopo la prima non cambiano nulla. */
    fun init(context: Context) {
        runCatching {
            synchronized(lucchetto) {
                if (file != null) return
                val app = context.applicationContext
                val prefs = Preferenze.di(app)
                val oggi = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(Date())
                val continua = prefs.getString(Preferenze.GIORNO_DEL_REGISTRO, null) == oggi &&
                    prefs.getInt(Preferenze.VERSIONE_DEL_REGISTRO, 0) == BuildConfig.VERSION_CODE
                val sessione = if (continua) prefs.getInt(Preferenze.SESSIONI_DEL_REGISTRO, 0) + 1 else 1
                prefs.edit()
                    .putString(Preferenze.GIORNO_DEL_REGISTRO, oggi)
                    .putInt(Preferenze.VERSIONE_DEL_REGISTRO, BuildConfig.VERSION_CODE)
                    .putInt(Preferenze.SESSIONI_DEL_REGISTRO, sessione)
                    .apply()
                val f = File(app.filesDir, NOME_FILE)
                italiano = Lingua.italiano(app)
                uscita = FileOutputStream(f, continua)
                file = f
                scrivi("I", R.string.log_registro_sessione, arrayOf(sessione, oggi, BuildConfig.VERSION_NAME))
            }
        }
    }

    /** Il file del registro; null prima di [init]. */
    fun logFile(): File? = synchronized(lucchetto) { file }

    /** Il registro com'è adesso, mai a metà di una riga. */
    fun fotografia(file: File): ByteArray = synchronized(lucchetto) { file.readBytes() }

    fun data(res: Int, vararg args: Any?) = riga("D", res, args)
    fun info(res: Int, vararg args: Any?) = riga("I", res, args)
    fun warn(res: Int, vararg args: Any?) = riga("W", res, args)
    fun error(res: Int, vararg args: Any?) = riga("E", res, args)
    fun ok(res: Int, vararg args: Any?) = riga("K", res, args)

    /** Scrive insieme una riga per ciascun elemento di [righe], col testo di [res]. */
    fun blocco(res: Int, righe: List<Array<out Any?>>) {
        runCatching {
            synchronized(lucchetto) {
                val testo = StringBuilder()
                for (r in righe) testo.append(linea("D", res, r))
                uscita?.write(testo.toString().toByteArray())
            }
        }
    }

    /** Il nome del fuso orario del telefono, per esempio Europe/Rome. */
    fun nomeFuso(): String = TimeZone.getDefault().id

    /** Lo scarto del fuso da UTC adesso, ora legale compresa, per esempio +02:00. */
    fun scartoDaUtc(): String {
        val minuti = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        return String.format(Locale.ROOT, "%s%02d:%02d", if (minuti < 0) "-" else "+", abs(minuti) / 60, abs(minuti) % 60)
    }

    private fun riga(segno: String, res: Int, args: Array<out Any?>) {
        runCatching { synchronized(lucchetto) { scrivi(segno, res, args) } }
    }

    /** Da chiamare tenendo il lucchetto. */
    private fun scrivi(segno: String, res: Int, args: Array<out Any?>) {
        uscita?.write(linea(segno, res, args).toByteArray())
    }

    private fun linea(segno: String, res: Int, args: Array<out Any?>): String {
        val ita = italiano ?: return ""
        val valori = args.map { a -> if (a is Res) ita.getString(a.id) else a }.toTypedArray()
        return ora.format(Date()) + " " + segno + " " + ita.getString(res, *valori) + "\n"
    }
}
