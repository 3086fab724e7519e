package it.bradalia.mirror

import android.app.Application

class MirrorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Each setup step is wrapped so that its failure does not stop the app from starting.
        runCatching { Preferenze.ripulisciVecchie(this) }
        runCatching { EventLog.init(this) }
        // The previous handler is kept so that normal crash handling still runs after logging.
        val prima = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            // Annota il crash nel giornale, poi lo passa al gestore di prima.
            Produttori.segnaCrashNostro(this)
            // A failure while logging must not prevent the hand-off below.
            runCatching {
                EventLog.error(R.string.log_crash_nostro, thread.name, ex.javaClass.name, ex.message ?: "-")
                // Le prime tre righe dello stack, in forma breve.
                val dove = ex.stackTrace.take(3).joinToString("  ←  ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
                EventLog.data(R.string.log_crash_dove, dove.ifBlank { "-" })
            }
            prima?.uncaughtException(thread, ex)
        }
    }
}
