/*
 * Tests of Produttori: Build.MANUFACTURER, set by reflection, picks the network texts, the ColorOS
 * flag and the settings card. A system kill read from ApplicationExitInfo is reported once. It is
 * not reported after one of the app's own crashes, and not for exits the user asked for.
 */
package it.bradalia.mirror

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** Quel che dipende dalla marca e le chiusure decise dal sistema. */
@RunWith(RobolectricTestRunner::class)
class ProduttoriTest {

    /**
     * A getter, so it reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun laMarcaSceglieTestiESchede() {
        // The activity only serves as the context for `consiglio`.
        val a = Robolectric.buildActivity(Activity::class.java).get()
        val attesi = listOf(
            "samsung" to Produttori.TestiRete.SAMSUNG, "Xiaomi" to Produttori.TestiRete.XIAOMI,
            "OnePlus" to Produttori.TestiRete.COLOROS, "Google" to Produttori.TestiRete.ALTRI,
        )
        // Brand case varies on purpose ("samsung", "Xiaomi"). OnePlus maps to the COLOROS texts,
        // and Google falls to ALTRI, which gets no card.
        for ((marca, testi) in attesi) {
            ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", marca)
            assertEquals(marca, testi, Produttori.testiDellaRete())
            assertEquals(marca, testi == Produttori.TestiRete.COLOROS, Produttori.coloros())
            val scheda = Produttori.consiglio(a)
            if (testi == Produttori.TestiRete.ALTRI) assertNull(scheda)
            else assertEquals(marca.replaceFirstChar { it.uppercase() }, scheda!!.nome)
        }
    }

    @Test
    fun unaChiusuraDelSistemaSiSegnalaUnaVoltaSola() {
        val a = Robolectric.buildActivity(Activity::class.java).get()
        // A low-memory exit at timestamp 1000. The second query must return null, and the counter
        // must stay at 1.
        chiusura(ApplicationExitInfo.REASON_LOW_MEMORY, 1_000L)
        assertNotNull(Produttori.uccisioneDaSegnalare(a))
        assertNull(Produttori.uccisioneDaSegnalare(a))
        assertEquals(1, Preferenze.di(a).getInt("trg_uccisioni", 0))

        // Dopo un nostro crash la chiusura non è del sistema.
        Produttori.segnaCrashNostro(a)
        chiusura(ApplicationExitInfo.REASON_LOW_MEMORY, 2_000L)
        assertNull(Produttori.uccisioneDaSegnalare(a))
        // Chiusa dall'utente: nemmeno.
        chiusura(ApplicationExitInfo.REASON_USER_REQUESTED, 3_000L)
        assertNull(Produttori.uccisioneDaSegnalare(a))
    }

    /**
     * Adds one exit record to the shadow ActivityManager with the given reason and time, at
     * foreground-service importance.
     */
    private fun chiusura(motivo: Int, quando: Long) {
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(motivo).setTimestamp(quando)
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE).build()
        )
    }
}
