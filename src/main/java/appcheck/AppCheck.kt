package appcheck

import android.content.Context
import android.util.Base64
import inject.ValueSource
import org.json.JSONObject

/** An App Check client: its token [storage] and the token last loaded from it. */
class AppCheckClient(val storage: TokenStorage) {
    var cachedToken: StoredToken? = null
}

/** The persisted App Check token of one app; [preferences] opens its SharedPreferences. */
class TokenStorage(context: Context, appKey: String) {
    val preferences = ValueSource {
        context.getSharedPreferences("com.google.firebase.appcheck.store.$appKey", Context.MODE_PRIVATE)
    }

    class Logger(val tag: String)

    companion object {
        val log = Logger("StorageHelper")
    }
}

/** A token with the time it was received and how long it lasts, both in milliseconds. */
class StoredToken(val token: String, val receivedAt: Long, val expiresIn: Long) {
    companion object {
        /** Reads the JSON that kind 11 writes; null when it is not such JSON. */
        fun fromJson(json: String): StoredToken? = runCatching {
            JSONObject(json).run { StoredToken(getString("token"), getLong("receivedAt"), getLong("expiresIn")) }
        }.getOrNull()

        /** The string is a JWT: its times come from the iat and exp claims, in seconds. */
        fun fromRawToken(token: String): StoredToken {
            val claims = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            val issuedAt = claims.getLong("iat") * 1000
            return StoredToken(token, issuedAt, claims.getLong("exp") * 1000 - issuedAt)
        }
    }
}
