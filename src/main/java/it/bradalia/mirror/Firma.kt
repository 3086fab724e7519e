package it.bradalia.mirror

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * La firma dell'app: quella dell'autore, o di un altro che l'ha ricompilata o modificata.
 */
object Firma {

    /**
     * L'impronta SHA-256 (esadecimale minuscolo) del certificato dell'autore. In questo progetto
     * non c'è, quindi nessuna firma risulta dell'autore.
     */
    private const val IMPRONTA_DELL_AUTORE = ""

    /** L'avviso si mostra una volta sola per processo, non a ogni rotazione. */
    private var avvisato = false

    /** Se l'app non è firmata dall'autore, lo dice all'utente. */
    fun controlla(activity: Activity) {
        if (avvisato || firmaPerLaDiagnosi(activity) != false) return
        avvisato = true
        AlertDialog.Builder(activity)
            .setTitle(R.string.firma_altra_titolo)
            .setMessage(R.string.firma_altra_testo)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** true: la firma dell'autore; false: un'altra; null: non si legge. */
    fun firmaPerLaDiagnosi(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val certificati = runCatching {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        }.getOrNull()
        if (certificati.isNullOrEmpty()) return null
        return certificati.any { impronta(it.toByteArray()) == IMPRONTA_DELL_AUTORE }
    }

    private fun impronta(certificato: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(certificato).joinToString("") { "%02x".format(it) }
}
