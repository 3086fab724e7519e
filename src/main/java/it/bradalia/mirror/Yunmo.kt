package it.bradalia.mirror

// Il display del remoto, sulla sua wifi: 192.168.4.1, porta 8200. Ogni busta e' fatta cosi':
// quattro 0xFE, cmd, lunghezza alta e bassa, la loro somma (a 8 bit), il contenuto e in coda
// la somma a 8 bit dei byte da cmd fino alla fine del contenuto.
object Yunmo {
    const val PORTA = 8200
    const val INDIRIZZO_DISPLAY = "192.168.4.1"

    private val CMD_IMMAGINE: Int = 0x1D // le immagini, fatte solo da immagine()
    private val CMD_A0: Int = 0xA0
    private val CMD_B0: Int = 0xB0       // la misura della finestra
    // I comandi degli aggiornamenti del display: non si mandano mai.
    val PROIBITI: Set<Int> = setOf(0x31, 0x40, 0x42, 0x43, 0x44, 0x45)

    fun busta(cmd: Int, contenuto: ByteArray = ByteArray(0)): ByteArray {
        require(cmd in 0..255) { "comando fuori da un byte: $cmd" }
        require(cmd !in PROIBITI) { "comando degli aggiornamenti del display, non si manda mai: 0x%02X".format(cmd) }
        require(cmd != CMD_IMMAGINE) { "le immagini si fanno con immagine(), non con busta()" }
        require(contenuto.size <= 0xFFFF) { "contenuto troppo lungo: ${contenuto.size} byte" }
        return impacchetta(cmd, contenuto)
    }

    // La busta senza controlli sul comando.
    private fun impacchetta(cmd: Int, contenuto: ByteArray): ByteArray {
        val h = (contenuto.size shr 8) and 0xff
        val l = contenuto.size and 0xff
        val out = ByteArray(8 + contenuto.size + 1)
        for (i in 0..3) out[i] = 0xFE.toByte()
        out[4] = cmd.toByte()
        out[5] = h.toByte()
        out[6] = l.toByte()
        out[7] = ((h + l) and 0xff).toByte()
        contenuto.copyInto(out, 8)
        var somma = 0
        // The trailing sum covers cmd, both length bytes and their check. For CHIEDI_MISURA it is
        // B0+00+03+03+01+00+01 = 0xB8, so the whole busta is FE FE FE FE B0 00 03 03 01 00 01 B8,
        // 12 bytes.
        for (i in 4 until 8 + contenuto.size) somma = somma + (out[i].toInt() and 0xff)
        out[out.size - 1] = (somma and 0xff).toByte()
        return out
    }

    // La richiesta della misura della finestra: B0 con 01 00 01. La risposta la legge Ascolto.
    val CHIEDI_MISURA: ByteArray get() = busta(CMD_B0, byteArrayOf(1, 0, 1))

    // La richiesta della mappa: A0 con un byte 6.
    val CHIEDI_MAPPA: ByteArray get() = busta(CMD_A0, byteArrayOf(6))

    // La chiusura: A0 con 2 e poi A0 con 5.
    val FINE: List<ByteArray> get() = listOf(
        busta(CMD_A0, byteArrayOf(2)),
        busta(CMD_A0, byteArrayOf(5)),
    )

    // La busta di un'immagine: 8 byte di testa, 32 di intestazione (lunghezza del jpeg, somma dei suoi
    // byte a 16 bit, due zeri, il numero senza segno) e il jpeg allungato a multipli di 32. La lunghezza
    // in testa conta i blocchi da 32, intestazione compresa.
    fun immagine(jpeg: ByteArray, numero: Long): ByteArray {
        require(jpeg.isNotEmpty()) { "immagine vuota" }
        // A 1000-byte jpeg pads to 1024. That makes 33 blocks (32 of jpeg plus the
        // header), and bytes 5..7 become 00 21 21.
        val inLungo = (jpeg.size + 31) / 32 * 32
        val blocchi = (inLungo + 32) / 32
        // At most 65535 blocks, so the padded jpeg can be up to 65534 × 32 = 2,097,088 bytes.
        require(blocchi <= 0xFFFF) { "immagine troppo grande: ${jpeg.size} byte" }
        // Padding after the jpeg and the last 20 header bytes stay zero. Unlike busta(), there is
        // no trailing sum byte.
        val out = ByteArray(8 + 32 + inLungo)
        for (i in 0..3) out[i] = 0xFE.toByte()
        out[4] = CMD_IMMAGINE.toByte()
        out[5] = ((blocchi shr 8) and 0xff).toByte()
        out[6] = (blocchi and 0xff).toByte()
        // blocchi is not masked here, but after and 0xff only its low byte counts, so this equals
        // the (h + l) check of impacchetta.
        out[7] = (((blocchi shr 8) + blocchi) and 0xff).toByte()
        var p = 8
        scriviBasso(out, p, jpeg.size.toLong(), 4); p += 4
        var somma = 0
        // No Int overflow: even the largest jpeg sums to about 535 million.
        for (b in jpeg) somma += b.toInt() and 0xff
        scriviBasso(out, p, (somma and 0xffff).toLong(), 2); p += 2
        out[p++] = 0
        out[p++] = 0
        // Only the low 32 bits go out, the same 4 bytes Ascolto reads back from a confirmation.
        scriviBasso(out, p, numero and 0xffffffffL, 4)
        jpeg.copyInto(out, 8 + 32)
        return out
    }

    // Scrive valore in quanti byte, il meno significativo per primo.
    private fun scriviBasso(dove: ByteArray, da: Int, valore: Long, quanti: Int) {
        for (i in 0 until quanti) dove[da + i] = ((valore shr (i * 8)) and 0xff).toByte()
    }

    class Pacchetto(val cmd: Int, val contenuto: ByteArray) {
        // La busta di questo pacchetto in esadecimale, al piu' i primi 256 byte.
        fun inChiaro(): String {
            val tutta = impacchetta(cmd, contenuto)
            // A Byte formatted with %02X prints as two unsigned hex digits, e.g. FE.
            val s = tutta.take(TETTO_IN_CHIARO).joinToString(" ") { "%02X".format(it) }
            return if (tutta.size > TETTO_IN_CHIARO) "$s ... (${tutta.size} byte in tutto)" else s
        }
    }

    // I ritardi delle conferme: partita mette il numero in attesa con la sua ora, confermata tira fuori
    // la differenza. Si tengono il numero delle misure, la somma e il peggiore.
    class Ritardi {
        private val inAttesa = ArrayDeque<Pair<Long, Long>>()
        /**
         * The average is somma / misure, truncated: 10 over 3 measures gives 3.
         */
        private var misure = 0L
        private var somma = 0L
        private var massimo = 0L

        @Synchronized
        fun partita(numero: Long, ora: Long) {
            inAttesa.addLast(numero to ora)
            // Only the 8 newest numbers stay waiting, so confirmations of older ones are not
            // measured.
            while (inAttesa.size > 8) inAttesa.removeFirst()
        }

        // Una conferma chiude anche tutti quelli in attesa con numero piu' basso; si misura solo il suo.
        @Synchronized
        fun confermata(numero: Long, ora: Long) {
            var partenza = -1L
            // Relies on numbers being added in rising order. Everything up to numero is removed,
            // measured or not.
            while (inAttesa.isNotEmpty() && inAttesa.first().first <= numero) {
                val (n, t0) = inAttesa.removeFirst()
                if (n == numero) partenza = t0
            }
            // A number no longer waiting (dropped, or closed by a higher confirmation) adds
            // nothing.
            if (partenza < 0) return
            // A clock going backwards counts as zero delay.
            val ritardo = (ora - partenza).coerceAtLeast(0)
            misure++
            somma += ritardo
            if (ritardo > massimo) massimo = ritardo
        }

        // (misure, media, massimo)
        @Synchronized
        fun leggi(): Triple<Long, Long, Long> =
            Triple(misure, if (misure > 0) somma / misure else 0L, massimo)

        /**
         * Returns the values from before the reset. Reading and zeroing happen under one lock, so
         * no measure falls between them.
         */
        @Synchronized
        fun leggiEAzzera(): Triple<Long, Long, Long> = leggi().also { misure = 0; somma = 0; massimo = 0 }
    }

    // Quante immagini sono in volo: se ne manda un'altra solo finche' quelle non chiuse sono meno di due.
    class Volo {
        /**
         * -1 means none yet. Numbers from prossimo() start at 0.
         */
        private var ultimaMandata = -1L
        private var ultimaConfermata = -1L
        private var lasciateFinoA = -1L

        // Chiuse sono sia quelle confermate sia quelle lasciate perdere.
        private fun ultimaChiusa(): Long = maxOf(ultimaConfermata, lasciateFinoA)

        /**
         * If images up to 4 were sent and 3 is confirmed, 1 is in flight and another may go. If
         * only 2 is confirmed, 2 are in flight and it must wait. At the start, -1 - (-1) = 0.
         */
        @Synchronized
        fun puoMandare(): Boolean = ultimaMandata - ultimaChiusa() < IN_VOLO_MASSIMO

        @Synchronized
        fun prossimo(): Long = ++ultimaMandata

        @Synchronized
        fun conferma(numero: Long): Boolean {
            // Rejects numbers never handed out. A late lower confirmation does not move
            // ultimaConfermata back.
            if (numero < 0 || numero > ultimaMandata) return false
            if (numero > ultimaConfermata) ultimaConfermata = numero
            return true
        }

        @Synchronized
        fun inVolo(): Long = ultimaMandata - ultimaChiusa()

        // Quelle mandate finora non si aspettano piu'.
        @Synchronized
        fun lasciaPerdere() { lasciateFinoA = ultimaMandata }

        /**
         * Numbers start at 0, so last + 1 is a count. confermate() likewise counts every number up
         * to the highest confirmed.
         */
        @Synchronized
        fun mandate(): Long = ultimaMandata + 1

        @Synchronized
        fun confermate(): Long = ultimaConfermata + 1
    }

    sealed class Arrivo {
        abstract val pacchetto: Pacchetto
        class Misura(override val pacchetto: Pacchetto, val larghezza: Int, val altezza: Int) : Arrivo()
        class ConfermaMappa(override val pacchetto: Pacchetto) : Arrivo()
        class Frecce(override val pacchetto: Pacchetto) : Arrivo()
        class Mappa(override val pacchetto: Pacchetto) : Arrivo()
        class ConfermaImmagine(override val pacchetto: Pacchetto, val numero: Long) : Arrivo()
        class Sconosciuto(override val pacchetto: Pacchetto) : Arrivo()
    }

    class Lettore {
        // Quanti byte sono stati buttati via.
        @Volatile
        var byteScartati: Long = 0; private set
        // Quante buste sono state scartate, per la somma in testa, la lunghezza oltre il limite o la somma in coda.
        @Volatile
        var storti: Long = 0; private set

        private var buffer = ByteArray(4096)
        private var pieno = 0

        // Aggiunge i byte arrivati e restituisce le buste complete. Una busta storta fa ripartire la
        // ricerca dal byte dopo il suo inizio.
        fun aggiungi(dati: ByteArray, quanti: Int = dati.size): List<Pacchetto> {
            // Grows to double the size, or to exactly what is needed if that is more.
            if (pieno + quanti > buffer.size) {
                buffer = buffer.copyOf(maxOf(buffer.size * 2, pieno + quanti))
            }
            dati.copyInto(buffer, pieno, 0, quanti)
            pieno += quanti
            val out = mutableListOf<Pacchetto>()
            var i = 0
            var inizio = 0
            while (true) {
                inizio = trovaInizio(i)
                if (inizio < 0) {
                    // Niente inizio di busta: si butta via tutto tranne gli ultimi tre byte, che
                    // potrebbero essere l'inizio di un'intestazione.
                    val coda = (pieno - 3).coerceAtLeast(0)
                    byteScartati += (coda - i).coerceAtLeast(0)
                    // The kept bytes start here, and the compaction below moves them to the front.
                    inizio = kotlin.math.max(i, coda)
                    break
                }
                byteScartati += inizio - i
                // Breaking keeps everything from inizio, so the header is read again once more
                // bytes arrive.
                if (pieno - inizio < 8) break                      // la testa non c'e' tutta ancora
                val cmd = buffer[inizio + 4].toInt() and 0xff
                val lenH = buffer[inizio + 5].toInt() and 0xff
                val lenL = buffer[inizio + 6].toInt() and 0xff
                val check = buffer[inizio + 7].toInt() and 0xff
                val len = (lenH shl 8) or lenL
                // Only one byte counts as discarded. The following bytes are searched again for
                // the next four FE.
                if (((lenH + lenL) and 0xff) != check || len > CONTENUTO_MASSIMO) {
                    storti++
                    byteScartati++
                    i = inizio + 1
                    continue
                }
                // 8 header bytes, len content bytes and 1 trailing sum: len 3 needs 12.
                if (pieno - inizio < 9 + len) break                // contenuto ancora incompleto
                // La somma in coda copre da cmd fino alla fine del contenuto.
                val fine = inizio + 8 + len
                var somma = 0
                for (k in inizio + 4 until fine) somma = somma + (buffer[k].toInt() and 0xff)
                if ((somma and 0xff) != (buffer[fine].toInt() and 0xff)) {
                    storti++
                    byteScartati++
                    i = inizio + 1
                    continue
                }
                out += Pacchetto(cmd, buffer.copyOfRange(inizio + 8, fine))
                // The next search starts right after the trailing sum.
                i = inizio + 9 + len
            }
            // Moves the unread bytes to the front, so the buffer does not keep growing across
            // calls.
            if (inizio > 0) {
                buffer.copyInto(buffer, 0, inizio, pieno)
                pieno -= inizio
            }
            return out
        }

        // La posizione dei prossimi quattro FE a partire da partenza, o -1 se non ci sono.
        private fun trovaInizio(partenza: Int): Int {
            var i = partenza
            // Stops once fewer than four bytes are left to compare.
            while (i + 3 < pieno) {
                if (buffer[i] == FE && buffer[i + 1] == FE &&
                    buffer[i + 2] == FE && buffer[i + 3] == FE) return i
                i++
            }
            return -1
        }

        private companion object {
            // Il byte che, quattro volte di fila, apre ogni busta.
            const val FE: Byte = 0xFE.toByte()
        }
    }

    class Ascolto {
        // La prima misura valida arrivata, larghezza e altezza.
        var misura: Pair<Int, Int>? = null
            private set

        fun capisci(p: Pacchetto): Arrivo {
            // Only the first size with both sides in 1..4096 becomes a Misura. Later 0x33 packets
            // fall to ConfermaMappa, and later 0x32 packets to Sconosciuto.
            if ((p.cmd == 0x32 || p.cmd == 0x33) && p.contenuto.size >= 8) {
                // Larghezza e altezza nei byte 4..7, il byte alto per primo.
                val l = ((p.contenuto[4].toInt() and 0xff) shl 8) or (p.contenuto[5].toInt() and 0xff)
                val a = ((p.contenuto[6].toInt() and 0xff) shl 8) or (p.contenuto[7].toInt() and 0xff)
                if (misura == null && l in 1..4096 && a in 1..4096) {
                    misura = l to a
                    return Arrivo.Misura(p, l, a)
                }
            }
            when {
                p.cmd == 0x33 -> return Arrivo.ConfermaMappa(p)
                p.cmd == CMD_A0 && p.contenuto.isNotEmpty() -> {
                    val sotto = p.contenuto[0].toInt() and 0xff
                    // A sub-code 0 shorter than 5 bytes is not a confirmation and ends as
                    // Sconosciuto.
                    if (sotto == 0 && p.contenuto.size >= 5) {
                        // Il numero dell'immagine confermata nei byte 1..4, il byte basso per primo.
                        var num = 0L
                        // Masking after widening drops the sign extension, so the number is in
                        // 0..4294967295.
                        for (i in 0 until 4) num = num or ((p.contenuto[1 + i].toLong() and 0xff) shl (8 * i))
                        return Arrivo.ConfermaImmagine(p, num)
                    }
                    if (sotto == 6) return Arrivo.Mappa(p)
                    if (sotto == 5) return Arrivo.Frecce(p)
                }
            }
            return Arrivo.Sconosciuto(p)
        }
    }

    const val CONTENUTO_MASSIMO = 10240 // il contenuto piu' lungo che Lettore accetta
    const val TETTO_IN_CHIARO = 0x100
    const val IN_VOLO_MASSIMO = 2
    const val LARGHEZZA_DI_RIPIEGO = 640
    const val ALTEZZA_DI_RIPIEGO = 480
}
