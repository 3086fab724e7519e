/*
 * Checks the event log with the app running in English. Each test snapshots the log file's bytes
 * before acting and checks only the text appended after them. The first test checks that lines
 * stay Italian, that Res arguments become their text and that decimals use a comma. The second
 * checks the summary of link drops.
 */
package it.bradalia.mirror

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class EventLogTest {

    /** Con l'app in inglese: una riga italiana per chiamata, Res sostituito dal suo testo, init ripetuto senza effetto. */
    @Test
    fun righeInItaliano() {
        val app = RuntimeEnvironment.getApplication()
        EventLog.init(app)
        val file = EventLog.logFile()!!
        val prima = EventLog.fotografia(file)
        // A second init must keep the same file object and leave its content untouched.
        EventLog.init(app)
        assertSame(file, EventLog.logFile())
        assertArrayEquals(prima, EventLog.fotografia(file))

        EventLog.warn(R.string.log_ui_app_avviata, EventLog.Res(R.string.log_dati_si), "1.2")
        EventLog.data(R.string.log_dati_schermo, 1080, 2400, 420, 1.5f)
        EventLog.blocco(R.string.log_scatola_riga, listOf(arrayOf(7, "a"), arrayOf(7, "b")))

        // The three calls add four lines, because blocco writes one line per row; the trailing
        // newline leaves an empty fifth element.
        val nuove = String(EventLog.fotografia(file)).substring(String(prima).length).split("\n")
        assertEquals(5, nuove.size)
        assertEquals("", nuove[4])
        val ora = "\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"
        assertTrue(nuove[0], nuove[0].matches(Regex("$ora W sì 1\\.2 avviata")))
        // Decimali alla italiana anche con l'app in inglese.
        assertTrue(nuove[1], nuove[1].matches(Regex("$ora D .*1080.*2400.*420.*1,50")))
        assertTrue(nuove[3], nuove[3].matches(Regex("$ora D \\[SN 7] b")))
    }

    /** Il riepilogo delle cadute: per una caduta elencata, i dati dalla moto e i comandi fino alla dopo. */
    @Test
    fun caduteConIDatiDallaMotoEIComandi() {
        val app = RuntimeEnvironment.getApplication()
        EventLog.init(app)
        val file = EventLog.logFile()!!
        val prima = EventLog.fotografia(file).size
        // The lambdas are passed as given; only the counting between drops is checked here.
        CaduteCollegamento.prepara(app, { true }, { null }, { true })
        CaduteCollegamento.canaleAperto(R.string.log_tft_canale_video)
        CaduteCollegamento.caduta(R.string.log_tft_canale_video, "prova")
        // Three data from the bike and one command packet arrive between the two drops, so they
        // are counted against drop 1.
        repeat(3) { CaduteCollegamento.datoDallaMoto() }
        CaduteCollegamento.pacchettoDaiComandi()
        CaduteCollegamento.caduta(R.string.log_tft_canale_video, "prova")
        CaduteCollegamento.riepiloga()
        // Only the bytes after the earlier size are decoded.
        val nuove = EventLog.fotografia(file).let { String(it, prima, it.size - prima) }
        assertTrue(nuove, nuove.contains("Caduta 1: dati dalla moto 3 e pacchetti di comando 1 fino alla caduta dopo"))
    }
}
