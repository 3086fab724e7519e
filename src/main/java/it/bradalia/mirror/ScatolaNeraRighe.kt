package it.bradalia.mirror

import java.util.Locale
import java.util.TreeMap

/**
 * Le righe di testo della scatola nera, senza dipendenze da Android.
 */
object ScatolaNeraRighe {

    // i bit della maschera di rete
    const val BIT_VALIDATED = 1
    const val BIT_NOT_SUSPENDED = 2
    const val BIT_FOREGROUND = 4
    const val BIT_NOT_METERED = 8
    const val BIT_INTERNET = 16
    const val BIT_NOT_VPN = 32
    const val BIT_TRUSTED = 64
    const val BIT_NOT_ROAMING = 128
    const val BIT_NOT_CONGESTED = 256
    const val BIT_WIFI = 0x10000
    const val BIT_CELLULARE = 0x20000
    const val BIT_MOTO = 0x100000
    const val BIT_PREDEFINITA = 0x200000
    // i bit letti solo da Android 9 in poi non sono stati letti
    const val BIT_NON_LETTE = 0x400000
    // NOT_SUSPENDED, FOREGROUND, NOT_ROAMING, NOT_CONGESTED
    private const val LETTE_DA_ANDROID_9 = 0x186

    const val BLOCCHI_PER_SESSIONE = 10
    const val BLOCCO_MASSIMO_US = 240_000_000L
    const val BYTE_PER_BLOCCO = 150_000
    const val PRIMA_US = 60_000_000L
    const val DOPO_US = 60_000_000L

    // entro questa distanza da un innesco le righe video si scrivono una per una
    const val DETTAGLIO_US = 5_000_000L

    // i numeri dei canali
    const val CANALE_VIDEO = 1
    const val CANALE_COMANDI = 2
    const val CANALE_BATTITO = 3

    const val IGNOTO = Int.MIN_VALUE

    // le sorgenti, nello stesso ordine di SIGLE
    const val SORGENTI = 4
    /**
     * These are indices into SIGLE, Blocco.eventi, ultimo and giaScritti, and must stay 0 until
     * SORGENTI.
     */
    const val VS = 0
    const val CI = 1
    const val CO = 2
    const val RA = 3

    // VS: le scritture video
    const val VS_BLOCCO = 1
    const val VS_KEEPALIVE = 2
    const val VS_FALLITO = 3
    const val VS_KEEPALIVE_FALLITO = 4

    // CI: il comando arrivato, e la forma in cui è arrivato
    const val CI_BINARIO = 1
    const val CI_JSON = 2

    // CO: quel che si manda, e come va
    const val CO_SCRITTO = 1
    const val CO_FALLITO = 2

    // RA: le cose rare
    const val RA_CADUTA = 1
    const val RA_CANALE_APERTO = 2
    const val RA_CANALE_CHIUSO = 3
    const val RA_VIDEO_TORNATO = 4
    const val RA_RETE_CAPACITA = 7
    const val RA_RETE_IN_USCITA = 8
    const val RA_RETE_BLOCCATA = 9
    const val RA_RETE_DISPONIBILE = 10
    const val RA_RETE_PERSA = 11
    const val RA_RETE_PREDEFINITA = 12
    const val RA_WIFI = 13
    const val RA_SCHERMO = 14
    const val RA_SCURO = 15
    const val RA_TOCCO_SCURO = 16
    const val RA_APP_DAVANTI = 17
    const val RA_CURSORI = 18
    const val RA_ENCODER = 19
    const val RA_RETE_MOTO_PERSA = 22
    const val RA_RETE_RETROCESSA = 23
    const val RA_MOTO_CAPACITA = 24
    const val RA_PREDEFINITA_ADESSO = 25
    const val RA_PREDEFINITA_PERSA = 26
    const val RA_PRESA = 27
    const val RA_APPARECCHIO_BT = 28

    val SIGLE = arrayOf("VS", "CI", "CO", "RA")

    // i byte fissi in testa a ogni riga, più le cifre del suo numero
    fun byteInizioRiga(numero: Int): Int =
        numero.toString().length + 22

    // Una riga della scatola nera: l'istante e il testo.
    class Riga(
        val us: Long,
        val testo: String
    )

    /**
     * Il blocco in righe, ordinate per istante.
     *
     * [gia] dice quanti eventi di ciascuna sorgente sono già stati scritti da
     * questo blocco: quelli si saltano.
     */
    fun righe(b: Blocco, gia: IntArray = IntArray(SORGENTI)): List<Riga> {
        val t0 = b.t0
        val righe = ArrayList<Riga>()
        val secondi = TreeMap<Long, Riassunto>()

        // Video: le uscite fallite sempre, le altre una per una solo vicino a
        // un innesco, altrimenti riassunte per secondo.
        for (e in nuovi(b, gia, VS)) {
            // Failed writes are tested first, so they always get their own row even far from a
            // trigger. Only successful writes outside the detail window are folded into summaries.
            when {
                e.tipo == VS_FALLITO -> {
                    righe += Riga(
                        e.us,
                        "${rel(t0, e.us)} VS NON SCRITTO ${e.a} B ${nal(e.b)}, " +
                                "errore dopo ${ms(e.c)}"
                    )
                }
                e.tipo == VS_KEEPALIVE_FALLITO -> {
                    righe += Riga(
                        e.us,
                        "${rel(t0, e.us)} VS keepalive NON SCRITTO, errore dopo ${ms(e.c)}"
                    )
                }
                dettaglio(b, e.us) -> {
                    righe += Riga(
                        e.us,
                        if (e.tipo == VS_KEEPALIVE)
                            "${rel(t0, e.us)} VS keepalive in ${ms(e.c)}"
                        else
                            "${rel(t0, e.us)} VS scritto ${e.a} B ${nal(e.b)} in " +
                                    ms(e.c)
                    )
                }
                else -> {
                    // floorDiv puts events before t0 in negative seconds. For example, us - t0 =
                    // -1 µs lands in second -1, and its summary is stamped at t0 - 1 s.
                    val riassunto = sec(secondi, t0, e.us)
                    if (e.tipo == VS_KEEPALIVE) riassunto.keepalive++
                    else {
                        riassunto.vs++
                        riassunto.vsByte += e.a
                        if (e.c > riassunto.vsMax) riassunto.vsMax = e.c
                    }
                }
            }
        }

        for (e in nuovi(b, gia, CI)) {
            val testo = if (e.tipo == CI_JSON)
                "CI json len ${e.c} | ${testo(e.pacchetto, e.c)}"
            else if (e.a == 0x01 && e.b == 0x12)
                // l'identificativo del telefono: non si scrive
                "CI 01 12 len ${e.c} (identificativo del telefono, non scritto)"
            else if (e.a == 0xfe)
                "CI fe ${due(e.b)} len ${e.c} | " +
                        esadecimale(e.pacchetto, e.c)
            else
                "CI ${due(e.a)} ${due(e.b)} len ${e.c} | " +
                        esadecimale(e.pacchetto, e.c + 6)
            righe += Riga(e.us, "${rel(t0, e.us)} $testo")
        }
        for (e in nuovi(b, gia, CO)) {
            val testo = if (e.tipo == CO_FALLITO)
                "CO NON SCRITTO len ${e.a}, errore dopo ${ms(e.c)} | " +
                        esadecimale(e.pacchetto, e.a)
            else
                "CO len ${e.a} in ${ms(e.c)} | " +
                        esadecimale(e.pacchetto, e.a)
            righe += Riga(e.us, "${rel(t0, e.us)} $testo")
        }

        for (e in nuovi(b, gia, RA)) {
            righe += Riga(e.us, "${rel(t0, e.us)} RA ${raro(e)}")
        }

        // i riassunti dei secondi, all'inizio di ciascun secondo
        for ((sec, riassunto) in secondi) {
            val us = t0 + sec * 1_000_000L
            righe += Riga(us, "${rel(t0, us)} ${riassunto.testo()}")
        }

        /**
         * The sort is stable, so rows with the same instant keep insertion order: VS, CI, CO, RA,
         * then the per-second summaries. A summary at exactly t0 + n s therefore follows any event
         * at that instant.
         */
        righe.sortWith(compareBy { it.us })
        return righe
    }

    // gli eventi della sorgente [c] non ancora scritti e dentro il blocco
    private fun nuovi(b: Blocco, gia: IntArray, c: Int): List<AnelloEventi.Evento> {
        // gia is clamped into the list bounds, so a count larger than the list yields nothing
        // rather than throwing. The count covers every copied event, including those the range
        // filter then drops.
        return b.eventi[c]
            .subList(gia[c].coerceIn(0, b.eventi[c].size), b.eventi[c].size)
            .filter { it.us in b.inizioUs..b.fineUs }
    }

    private fun dettaglio(b: Blocco, us: Long): Boolean =
        b.inneschi.any { kotlin.math.abs(us - it) <= DETTAGLIO_US }

    // i millisecondi da t0, col segno
    private fun rel(t0: Long, us: Long): String {
        // floorDiv rounds toward minus infinity, so -1 µs gives -1 ms, not 0. With %+07d the sign
        // is part of the width: 1500 ms gives "+001500" and -1 ms gives "-000001".
        val millis = Math.floorDiv(us - t0, 1000L)
        return String.format(Locale.ROOT, "%+07d", millis)
    }

    private class Riassunto {
        var vs = 0
        var vsByte = 0L
        var vsMax = 0
        var keepalive = 0

        fun testo(): String {
            val r = ArrayList<String>()
            if (vs > 0) r += "scritti $vs ${kb(vsByte)}, scrittura max ${ms(vsMax)}"
            if (keepalive > 0) r += "keepalive $keepalive"
            // A Riassunto exists only after one counter was incremented, so at least one part is
            // always present.
            return "S " + r.joinToString("; ")
        }
    }

    private fun sec(m: TreeMap<Long, Riassunto>, t0: Long, us: Long): Riassunto =
        m.getOrPut(Math.floorDiv(us - t0, 1_000_000L)) { Riassunto() }

    /**
     * The value may run to the end of the text when a packet is truncated. The replacement always
     * writes a closing quote and normalises the spacing.
     */
    private val SERIALE_JSON = Regex("\"tuc\"\\s*:\\s*\"[^\"]*(\"|\$)")
    private val SERIALE_TESTO = Regex("TUC=[^_\"]*")

    // Le reti e i loro bit, nell'ordine in cui si scrivono.
    private val BIT_RETE = listOf(
        BIT_VALIDATED to "VALIDATED", BIT_NOT_SUSPENDED to "NOT_SUSPENDED", BIT_FOREGROUND to "FOREGROUND",
        BIT_NOT_METERED to "NOT_METERED", BIT_INTERNET to "INTERNET", BIT_NOT_VPN to "NOT_VPN",
        BIT_TRUSTED to "TRUSTED", BIT_NOT_ROAMING to "NOT_ROAMING", BIT_NOT_CONGESTED to "NOT_CONGESTED"
    )

    /**
     * Una maschera di rete in testo. Con [BIT_NON_LETTE] i bit letti solo da
     * Android 9 in poi si scrivono "?".
     */
    fun maschera(m: Int): String {
        // The ? applies to bits in LETTE_DA_ANDROID_9 (0x186 = 2 + 4 + 128 + 256). The other
        // capability bits are still printed as 1 or 0.
        val boh = (m and BIT_NON_LETTE) != 0
        val pezzi = BIT_RETE.map { (b, n) ->
            val v = if (boh && (b and LETTE_DA_ANDROID_9) != 0) "?" else if ((m and b) != 0) "1" else "0"
            "$n=$v"
        }.toMutableList()
        if ((m and BIT_WIFI) != 0) pezzi += "WIFI"
        if ((m and BIT_CELLULARE) != 0) pezzi += "CELLULARE"
        if ((m and BIT_MOTO) != 0) pezzi += "moto"
        if ((m and BIT_PREDEFINITA) != 0) pezzi += "predefinita"
        return pezzi.joinToString(" ")
    }

    /**
     * H.264 NAL unit types as returned by tipoNal; -1 means no start code was found.
     */
    private fun nal(t: Int): String = when (t) {
        1 -> "parte"
        5 -> "intero"
        7 -> "SPS"
        8 -> "PPS"
        6 -> "SEI"
        -1 -> "?"
        else -> "nal $t"
    }

    // il seriale si copre, nel JSON e nel testo
    fun senzaSeriale(testo: String): String =
        testo.replace(SERIALE_JSON, "\"tuc\":\"***\"")
            .replace(SERIALE_TESTO, "TUC=***")

    // i caratteri di controllo diventano un punto; "…" se il pacchetto era più lungo
    fun testo(dati: ByteArray, lunghezzaVera: Int): String {
        // Control characters are replaced before the serial is masked. Invalid UTF-8 is decoded by
        // String into replacement characters, not rejected.
        val s = senzaSeriale(
            String(dati, Charsets.UTF_8).map { if (it.code < 0x20) '·' else it }
                .joinToString("")
        )
        // The ellipsis marks that dati holds fewer bytes than the packet really had.
        val coda = if (lunghezzaVera > dati.size) " …" else ""
        return "$s$coda"
    }

    fun esadecimale(dati: ByteArray, lunghezzaVera: Int): String {
        // The "and 0xff" stops sign extension, so byte -1 prints "ff", not "ffffffff".
        val s = dati.joinToString(" ") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xff) }
        val coda = if (lunghezzaVera > dati.size) " …" else ""
        return "$s$coda"
    }

    private fun due(v: Int): String = String.format(Locale.ROOT, "%02x", v and 0xff)
    /**
     * Locale.ITALY gives a decimal comma: 1500 µs prints "1,5 ms".
     */
    private fun ms(us: Int): String = String.format(Locale.ITALY, "%.1f ms", us / 1000.0)
    private fun kb(b: Long): String = String.format(Locale.ITALY, "%.1f KB", b / 1024.0)
    /**
     * IGNOTO prints as "?", so an unread value is never shown as a number.
     */
    private fun numero(v: Int): String = if (v == IGNOTO) "?" else v.toString()

    /**
     * Il testo di un evento raro.
     */
    private fun raro(e: AnelloEventi.Evento): String = when (e.tipo) {
        RA_VIDEO_TORNATO -> "VIDEO TORNATO"
        RA_RETE_CAPACITA -> "RETE ${e.a} ${maschera(e.b)} " +
                "segnale ${numero(e.c)}"
        RA_RETE_IN_USCITA -> "RETE ${e.a} in uscita fra ${e.b} ms"
        RA_RETE_BLOCCATA -> "RETE ${e.a} bloccata=${e.b}"
        RA_RETE_DISPONIBILE -> "RETE ${e.a} disponibile"
        RA_RETE_PERSA -> "RETE ${e.a} persa per Android"
        RA_RETE_PREDEFINITA -> "PREDEFINITA ${e.a} ${maschera(e.b)}"
        RA_RETE_MOTO_PERSA -> "RETE DELLA MOTO PERSA"
        RA_RETE_RETROCESSA -> "RETE DELLA MOTO RETROCESSA (ancora viva)"
        RA_MOTO_CAPACITA -> "CAPACITA MOTO ${e.a} ${maschera(e.b)}"
        RA_PRESA -> if (e.a == 1) "PRESA attaccata" else "PRESA staccata"
        RA_PREDEFINITA_ADESSO -> "PREDEFINITA ${e.a} adesso"
        RA_PREDEFINITA_PERSA -> "PREDEFINITA ${e.a} persa per Android"
        RA_WIFI -> "WIFI ${numero(e.a)} dBm ${numero(e.b)} Mbit/s ${numero(e.c)} MHz"
        RA_SCHERMO -> "SCHERMO ${if (e.a == 1) "acceso" else "spento"}"
        RA_SCURO -> "SCHERMO SCURO ${if (e.a == 1) "acceso" else "spento"}"
        RA_TOCCO_SCURO -> "TOCCO SCURO n. ${e.a}"
        RA_APP_DAVANTI -> "KF MIRROR ${if (e.a == 1) "davanti" else "dietro"}"
        RA_CURSORI -> "CURSORI taglio ${e.a} allargamento ${e.b} margine ${e.c}"
        RA_ENCODER -> if (e.a == 1) "ENCODER partito ${e.b}x${e.c}" else "ENCODER fermato"
        RA_APPARECCHIO_BT -> "APPARECCHIO BT n. ${e.b} " +
                if (e.a == 1) "collegato" else "scollegato"
        RA_CADUTA -> "CADUTA ${canale(e.a)} «${testo(e.pacchetto, e.b)}»"
        RA_CANALE_APERTO -> "APERTO ${canale(e.a)}"
        RA_CANALE_CHIUSO -> "CHIUSO ${canale(e.a)}"
        else -> "tipo ${e.tipo} ${e.a} ${e.b} ${e.c}"
    }

    private fun canale(c: Int): String = when (c) {
        CANALE_VIDEO -> "video"
        CANALE_COMANDI -> "comandi"
        CANALE_BATTITO -> "segnale di vita"
        else -> "canale $c"
    }

    /**
     * Il tipo nal del pacchetto, cercando il codice di inizio (00 00 01 o
     * 00 00 00 01) nei primi byte; -1 se non c'è.
     */
    fun tipoNal(dati: ByteArray, lunghezza: Int = dati.size): Int {
        var i = 0
        val n = minOf(lunghezza, dati.size)
        // Start codes are sought only at offsets 0 to 4, and at least 4 bytes are needed. For 00
        // 00 00 01 65: at i = 0 the 3-byte test fails, the 4-byte one matches, and 0x65 and 0x1f =
        // 5.
        while (i + 3 < n && i <= 4) {
            if (dati[i].toInt() == 0 && dati[i + 1].toInt() == 0) {
                if (dati[i + 2].toInt() == 1) return dati[i + 3].toInt() and 0x1f
                if (i + 4 < n && dati[i + 2].toInt() == 0 && dati[i + 3].toInt() == 1) {
                    return dati[i + 4].toInt() and 0x1f
                }
            }
            i++
        }
        return -1
    }

    /**
     * Quanto pesano in byte queste righe, contando [inizioRiga] per ciascuna.
     */
    fun peso(righe: List<Riga>, inizioRiga: Int = byteInizioRiga(1)): Int =
        righe.sumOf { it.testo.toByteArray().size + inizioRiga }

    /**
     * Quando le righe superano [massimo] byte, toglie quelle più lontane dagli
     * inneschi finché non ci stanno. Restituisce le righe tenute e quante ne
     * ha tolte.
     */
    fun taglia(
        righe: List<Riga>,
        inneschi: List<Long>,
        massimo: Int,
        inizioRiga: Int = byteInizioRiga(1)
    ): Pair<List<Riga>, Int> {
        val peso = righe.map { inizioRiga + it.testo.toByteArray().size }
        var totale = peso.sum().toLong()
        if (totale <= massimo) return righe to 0
        // Only reached when over budget, and then inneschi must not be empty, because minOf on an
        // empty list throws.
        val distanza = righe.indices.map { i ->
            inneschi.minOf { kotlin.math.abs(righe[i].us - it) }
        }
        val daTogliere = BooleanArray(righe.size)
        var rimosse = 0
        // The rows furthest from any trigger are dropped first. With equal distances, the stable
        // sort drops earlier rows first. Dropping stops as soon as the total fits, so the trimmed
        // size is at most massimo.
        for (i in righe.indices.sortedByDescending { distanza[it] }) {
            if (totale <= massimo) break
            daTogliere[i] = true
            totale -= peso[i]
            rimosse++
        }
        val tenute = righe.indices.filterNot { daTogliere[it] }.map { righe[it] }
        return tenute to rimosse
    }

    class Blocco(
        val numero: Int,
        val inizioUs: Long,
        var fineUs: Long,
        primo: Long
    ) {
        /** gli istanti degli inneschi: il primo è t0 */
        val inneschi = mutableListOf(primo)
        /**
         * Never empty: inneschi starts with primo, and triggers are only ever appended.
         */
        val t0: Long get() = inneschi.first()
        var byteScritti = 0
        var righeScritte = 0
        var oraPrimoMs = 0L
        var minutoPrimo = 0L
        var tipoPrimo = 0
        var canalePrimo = 0

        /** gli eventi copiati dagli anelli, per sorgente */
        val eventi = Array(SORGENTI) { ArrayList<AnelloEventi.Evento>() }
        /** il numero dell'ultimo evento copiato di ciascuna sorgente */
        val ultimo = LongArray(SORGENTI) { -1L }
        /** se la sorgente è già stata copiata almeno una volta */
        private val copiato = BooleanArray(SORGENTI)
        /**
         * Da dove la sorgente è completa, se alla prima copia l'anello aveva
         * già perso eventi dentro il blocco; 0 altrimenti.
         */
        val coperturaUs = LongArray(SORGENTI)
        /**
         * One microsecond before the block start means nothing has been written yet.
         */
        var scrittoFinoUs = inizioUs - 1

        fun aggiungi(sorgente: Int, copia: AnelloEventi.Copia) {
            if (!copiato[sorgente]) {
                // Checked only on the first copy of a source. Later copies do not move
                // coperturaUs.
                if (copia.persiPrima && copia.piuVecchioUs > inizioUs)
                    coperturaUs[sorgente] = copia.piuVecchioUs
                copiato[sorgente] = true
            }
            for (e in copia.eventi)
                // A copied event is kept only if its numero is above the last one taken for that
                // source. Copying overlapping windows from the rings therefore never duplicates an
                // event.
                if (e.numero > ultimo[sorgente]) {
                    eventi[sorgente].add(e)
                    ultimo[sorgente] = e.numero
                }
        }

        fun copiaDagliAnelli(anelli: Array<AnelloEventi>) {
            for (c in 0 until SORGENTI) aggiungi(c, anelli[c].copia(inizioUs, fineUs))
        }

        /**
         * Quanti eventi di ciascuna sorgente sono già stati scritti da questo
         * blocco.
         */
        val giaScritti = IntArray(SORGENTI)
        fun segnaScritti() {
            // Pairs with righe(b, giaScritti): the next call skips everything copied up to now.
            for (c in 0 until SORGENTI) giaScritti[c] = eventi[c].size
        }
    }

    /**
     * Decide quando un innesco apre un blocco nuovo e quando si aggiunge a
     * quello in attesa, fino a [massimi] blocchi per sessione.
     */
    class Finestre(
        private val massimi: Int = BLOCCHI_PER_SESSIONE,
        private val inizioSessioneUs: Long = Long.MIN_VALUE
    ) {
        /** il blocco ancora aperto, null se non ce n'è */
        var inAttesa: Blocco? = null
            private set
        var fatti = 0
            private set
        var saltati = 0
            private set
        // la fine dell'ultimo blocco chiuso: il prossimo parte dopo
        private var ultimoFineUs = Long.MIN_VALUE

        /**
         * Un innesco all'istante [us]: se cade dentro il blocco in attesa e
         * questo resta entro [BLOCCO_MASSIMO_US] vi si aggiunge, se no chiude
         * quello e ne apre uno nuovo.
         */
        fun innesco(us: Long): Esito {
            val attesa = inAttesa
            if (attesa != null) {
                // The trigger joins the open block only if it falls inside it and the extended end
                // stays within BLOCCO_MASSIMO_US. For example, a block starting at 0 and a trigger
                // at 170 s give an end of 230 s, which fits.
                if (us <= attesa.fineUs) {
                    val fine = us + DOPO_US
                    if (fine - attesa.inizioUs <= BLOCCO_MASSIMO_US) {
                        attesa.inneschi += us
                        attesa.fineUs = maxOf(attesa.fineUs, fine)
                        return Esito(attesa, nuovo = false, daChiudere = null)
                    }
                }
                // At the limit, the open block is left open and the trigger is only counted as
                // skipped.
                if (fatti >= massimi) {
                    saltati++
                    return Esito(null, nuovo = false, daChiudere = null)
                }
                // il blocco in attesa finisce subito prima del nuovo innesco
                if (us <= attesa.fineUs) {
                    // Ending the old block at us - 1 lets the new block start at ultimoFineUs + 1
                    // = us at the earliest, with no overlap.
                    attesa.fineUs = us - 1
                    attesa.inneschi += us
                }
                chiuso(attesa)
            }
            if (fatti >= massimi) {
                saltati++
                return Esito(null, nuovo = false, daChiudere = attesa)
            }
            fatti++
            // parte PRIMA_US prima, ma non prima della sessione né dentro il
            // blocco precedente
            val prima = maxOf(us - PRIMA_US, inizioSessioneUs)
            val da = if (ultimoFineUs == Long.MIN_VALUE) prima else maxOf(prima, ultimoFineUs + 1)
            val blocco = Blocco(fatti, da, us + DOPO_US, us)
            inAttesa = blocco
            return Esito(blocco, nuovo = true, daChiudere = attesa)
        }

        /** Quello appena chiuso non si appende più a nessuno. */
        fun chiuso(b: Blocco) {
            // Compared by identity: only this exact block is released.
            if (inAttesa === b) inAttesa = null
            // ultimoFineUs only grows, so closing an older block later cannot pull the next start
            // back.
            if (b.fineUs > ultimoFineUs) ultimoFineUs = b.fineUs
        }

        class Esito(val blocco: Blocco?, val nuovo: Boolean, val daChiudere: Blocco?)
    }

}
