package it.bradalia.mirror

// Il verdetto sullo stato della rete, a partire da quel che si vede della rete principale e di quelle accanto.
object VerdettoRete {
    // La finestra, dalla comparsa, entro cui un verdetto si puo' ancora dare.
    const val FINESTRA_MS = 120_000L

    const val A_POSTO = 0
    const val INTERNET_PERSO = 1
    const val SENZA_DATI_ACCANTO = 2
    const val NON_SO = -1

    /**
     * Both ends count: 0 and 120000 ms are inside. Null or a negative value is outside.
     */
    fun dentroLaFinestra(msDallaComparsa: Long?): Boolean =
        msDallaComparsa != null && msDallaComparsa in 0..FINESTRA_MS

    // Il verdetto quando la principale e' bucata; null se non c'e' niente da dire. Con prima gia'
    // INTERNET_PERSO non si torna a SENZA_DATI_ACCANTO.
    fun quandoBucata(
        prima: Int, principaleEMoto: Boolean, altraReteAccanto: Boolean, datiVisti: Boolean,
        msDallaComparsa: Long?,
    ): Int? = if (principaleEMoto) {
        // Another network nearby gives INTERNET_PERSO at once. Otherwise, without data seen inside
        // the window, a previous INTERNET_PERSO is kept by returning null instead of stepping
        // back.
        if (altraReteAccanto) INTERNET_PERSO
        else if (
            decisoDaiDueMinuti(principaleEMoto, altraReteAccanto, datiVisti, msDallaComparsa)
        ) INTERNET_PERSO
        else if (prima == INTERNET_PERSO) null else SENZA_DATI_ACCANTO
    } else null

    // Vero se i dati si sono visti e si e' ancora dentro la finestra dalla comparsa.
    fun decisoDaiDueMinuti(
        principaleEMoto: Boolean, altraReteAccanto: Boolean, datiVisti: Boolean,
        msDallaComparsa: Long?,
    ): Boolean = principaleEMoto && !altraReteAccanto && datiVisti &&
        dentroLaFinestra(msDallaComparsa)
}
