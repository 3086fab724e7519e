package it.bradalia.mirror

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * La licenza che il server dà a una moto dopo il contributo: il codice della moto e la firma del
 * produttore, in Base64 e separati da un punto. È buona solo con la firma del produttore e per
 * questa moto.
 */
object Licenza {

    /** BUONA, o il motivo per cui è rifiutata. */
    enum class Esito { BUONA, FORMATO, MOTO, NESSUNA_CHIAVE, FIRMA }

    /**
     * La chiave pubblica del produttore (X.509 in Base64). In questo progetto non c'è, quindi
     * nessuna licenza passa.
     */
    private const val CHIAVE_DEL_PRODUTTORE = ""

    fun verifica(context: Context, licenza: String, moto: String): Esito {
        val parti = licenza.trim().split('.')
        if (parti.size != 2) return Esito.FORMATO
        val (contenuto, firma) = runCatching {
            parti.map { Base64.decode(it, Base64.URL_SAFE or Base64.NO_WRAP) }
        }.getOrNull() ?: return Esito.FORMATO
        // La licenza di un'altra moto non vale per questa.
        if (String(contenuto, Charsets.UTF_8) != moto) return Esito.MOTO
        if (CHIAVE_DEL_PRODUTTORE.isEmpty()) return Esito.NESSUNA_CHIAVE
        val buona = runCatching {
            val chiave = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(CHIAVE_DEL_PRODUTTORE, Base64.DEFAULT)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(chiave)
                update(contenuto)
                verify(firma)
            }
        }.getOrDefault(false)
        return if (buona) Esito.BUONA else Esito.FIRMA
    }
}
