package it.bradalia.mirror

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Le lingue dell'app. La scelta passa per le lingue per app di AppCompat, che la ricordano e
 * ridisegnano le schermate.
 */
object Lingua {

    /** Una lingua offerta: codice, nome nella sua lingua e bandiera. */
    class Scelta(val codice: String, val nome: String, val bandiera: String)

    /** Le lingue dei testi dell'app; la prima è quella dei testi di base. */
    val SCELTE = listOf(
        Scelta("it", "Italiano", "🇮🇹"),
        Scelta("en", "English", "🇬🇧"),
        Scelta("es", "Español", "🇪🇸"),
        Scelta("fr", "Français", "🇫🇷"),
        Scelta("pt", "Português", "🇵🇹"),
    )

    /**
     * Il codice della lingua in uso: quella scelta nell'app, altrimenti quella di [context] se l'app
     * la offre, altrimenti l'italiano dei testi di base.
     */
    fun corrente(context: Context): String {
        val lingua = AppCompatDelegate.getApplicationLocales()[0]?.language
            ?: context.resources.configuration.locales[0].language
        return (SCELTE.firstOrNull { it.codice == lingua } ?: SCELTE[0]).codice
    }

    /** Passa l'app alla lingua [codice]. */
    fun scegli(codice: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(codice))
    }

    /** Il testo della voce del menu: il nome della lingua in uso. */
    fun voceMenu(context: Context): String = sceltaCorrente(context).nome

    /** La bandiera della lingua in uso. */
    fun bandiera(context: Context): String = sceltaCorrente(context).bandiera

    /** Un contesto nella lingua dell'app, per i thread che non hanno una schermata. */
    fun localizza(context: Context): Context = inLingua(context, Locale.forLanguageTag(corrente(context)))

    /** Un contesto in italiano, per il registro. */
    fun italiano(context: Context): Context = inLingua(context, Locale.ITALIAN)

    private fun sceltaCorrente(context: Context): Scelta =
        SCELTE.first { it.codice == corrente(context) }

    private fun inLingua(context: Context, lingua: Locale): Context {
        val configurazione = Configuration(context.resources.configuration)
        configurazione.setLocale(lingua)
        return context.createConfigurationContext(configurazione)
    }
}
