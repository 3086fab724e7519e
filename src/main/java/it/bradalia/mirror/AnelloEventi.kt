package it.bradalia.mirror

/**
 * L'anello dei fatti: tiene in memoria gli ultimi [posti] fatti, ognuno
 * con il suo tempo, il tipo, tre numeri e i primi byte di un pacchetto.
 * Le scritture non allocano nulla; le copie ricostruiscono la lista dei
 * fatti ancora presenti.
 */
class AnelloEventi(
    /** Capienza: quanti fatti ricorda. */
    val posti: Int,
    /**
     * Quanti byte tiene di ogni pacchetto (i primi). Allocati tutti
     * insieme: l'anello costa senza sorprese.
     */
    val byteMassimi: Int,
) {
    init {
        // With one slot, primoValido would equal scritti and a copy would never keep the one
        // event.
        require(posti > 1) { "un anello vuole almeno due posti" }
        require(byteMassimi >= 0)
    }

    /** Uno dei fatti, com'è stato scritto. */
    class Evento(
        /** Ordinale: quanti fatti sono passati prima (cresce da zero). */
        val numero: Long,
        /** Il tempo con cui il fatto è stato scritto. */
        val us: Long,
        val tipo: Int,
        /** I tre numeri del fatto. */
        val a: Int,
        val b: Int,
        val c: Int,
        /** I primi byte del pacchetto (vuoto se non ce n'era). */
        val pacchetto: ByteArray,
    )

    /**
     * Una fotografia dell'anello: gli eventi con `us` fra `daUs` e `aUs`
     * (inclusi), in ordine d'arrivo.
     */
    class Copia(
        val eventi: List<Evento>,
        /** Il tempo del fatto più vecchio ancora nell'anello (0 se nessuno). */
        val piuVecchioUs: Long,
        /** `true` quando ci sono fatti più vecchi che in questa copia non
         *  compaiono più. */
        val persiPrima: Boolean,
    )

    fun interface Orologio { fun adesso(): Long }

    private val tempi = LongArray(posti)
    private val tipi = IntArray(posti)
    private val primi = IntArray(posti)
    private val secondi = IntArray(posti)
    private val terzi = IntArray(posti)
    private val lunghezze = IntArray(posti)
    /** Tutto in una: i pacchetti non fanno più di [byteMassimi] l'uno. */
    private val pacchetti = ByteArray(posti * byteMassimi)

    /** Quanti fatti sono **mai** passati di qui (scritto per ultimo:
     *  chi scrive su un thread e chi legge su un altro vedono solo
     *  posti compiuti). */
    @Volatile
    var scritti: Long = 0
        private set

    /** Per **una sola mano** (lo scrittore). */
    fun scrivi(
        us: Long,
        tipo: Int,
        a: Int = 0,
        b: Int = 0,
        c: Int = 0,
        dati: ByteArray? = null,
        da: Int = 0,
        quanti: Int = 0,
    ) {
        // Il posto viene dal contatore: i fatti più vecchi vengono
        // sovrascritti.
        val slot = (scritti % posti).toInt()
        tempi[slot] = us
        tipi[slot] = tipo
        primi[slot] = a
        secondi[slot] = b
        terzi[slot] = c
        val n = if (dati != null && byteMassimi != 0) {
            // Example: quanti 100, byteMassimi 64, dati.size 80, da 30 gives 50 bytes. If da lies
            // past the end, the result is negative and becomes 0.
            minOf(quanti, byteMassimi, dati.size - da)
                .coerceAtLeast(0)
        } else 0
        // n > 0 only when dati is non-null.
        if (n > 0) dati!!.copyInto(pacchetti, slot * byteMassimi, da, da + n)
        lunghezze[slot] = n
        // The counter moves only after the slot is fully filled, so a reader that sees the new
        // count finds finished data. A plain ++ on a volatile is only correct with a single
        // writer.
        scritti++ // Scritto per ultimo.
    }

    /** Come [scrivi], ma sotto il lucchetto dell'anello. */
    fun scriviInsieme(
        us: Long,
        tipo: Int,
        a: Int = 0,
        b: Int = 0,
        c: Int = 0,
        dati: ByteArray? = null,
        da: Int = 0,
        quanti: Int = 0,
    ) {
        synchronized(this) { scrivi(us, tipo, a, b, c, dati, da, quanti) }
    }

    /**
     * Il tempo si legge *dentro* il lucchetto, perché fra la
     * misura e la scrittura non s'infili nessun'altra scrittura.
     * Ritorna l'`us` scritto.
     */
    fun scriviAdessoInsieme(
        orologio: Orologio,
        tipo: Int,
        a: Int = 0,
        b: Int = 0,
        c: Int = 0,
        dati: ByteArray? = null,
        da: Int = 0,
        quanti: Int = 0,
    ): Long = synchronized(this) {
        val adesso = orologio.adesso()
        scrivi(adesso, tipo, a, b, c, dati, da, quanti)
        adesso
    }

    /**
     * La fotografia dell'anello.
     *
     * @param daUs solo i fatti con `us` non minore di questo.
     * @param aUs ...e non maggiore di questo.
     */
    fun copia(daUs: Long, aUs: Long): Copia {
        val inizio = scritti
        // Oldest ordinal still held in the ring. With posti 4 and scritti 10 this gives 6, so
        // quanti is 4 (ordinals 6 to 9); with scritti 3 it gives 0, so quanti is 3.
        val piuVecchio = maxOf(0L, inizio - posti)
        val quanti = (inizio - piuVecchio).toInt()
        val tempi = LongArray(quanti)
        val tipi = IntArray(quanti)
        val a = IntArray(quanti)
        val b = IntArray(quanti)
        val c = IntArray(quanti)
        val pacchetti = arrayOfNulls<ByteArray>(quanti)
        for (i in 0 until quanti) {
            val slot = ((piuVecchio + i) % posti).toInt()
            tempi[i] = this.tempi[slot]
            tipi[i] = this.tipi[slot]
            a[i] = this.primi[slot]
            b[i] = this.secondi[slot]
            c[i] = this.terzi[slot]
            val n = lunghezze[slot].coerceIn(0, byteMassimi)
            pacchetti[i] =
                if (n == 0) VUOTO
                else this.pacchetti.copyOfRange(slot * byteMassimi, slot * byteMassimi + n)
        }
        // Mentre si copiava, lo scrittore può aver sovrascritto i posti
        // più vecchi: si tengono solo quelli sicuramente intatti.
        val primoValido = maxOf(piuVecchio, scritti - posti + 1)
        val eventi = ArrayList<Evento>()
        var piuVecchioUs = 0L
        for (i in 0 until quanti) {
            val numero = piuVecchio + i
            if (numero < primoValido) continue
            // Taken before the time filter, so it reports the oldest intact event even when that
            // event falls outside daUs..aUs.
            if (piuVecchioUs == 0L) piuVecchioUs = tempi[i]
            if (tempi[i] < daUs || tempi[i] > aUs) continue
            eventi += Evento(
                numero,
                tempi[i],
                tipi[i],
                a[i],
                b[i],
                c[i],
                pacchetti[i]!!,
            )
        }
        // True once any ordinal before primoValido exists, whether it was overwritten or dropped
        // during the copy.
        return Copia(eventi, piuVecchioUs, primoValido > 0)
    }

    /**
     * L'anello si svuota: i posti tornano liberi, il
     * contatore riparte. Per **una sola mano** (lo scrittore).
     */
    fun svuota() {
        // Slots are not cleared. copia reads only ordinals below scritti, so old contents are
        // unreachable.
        scritti = 0
    }

    private companion object {
        val VUOTO = ByteArray(0)
    }
}
