/*
 * Decides whether a JWT-shaped token is still usable. It base64-decodes the middle segment, reads
 * the "exp" claim, and requires that time to be more than half an hour ahead of now.
 * getExpirationDate returns -1 for any token it cannot parse, and isValid treats that as invalid,
 * as it does a null token.
 */
package com.torvotro.utils

import android.util.Base64
import java.util.GregorianCalendar
import org.json.JSONObject

class TokenValidator {
    companion object {

        // half an hour
        private const val HALF_HOUR = 60 * 30L

        fun isValid(token: String?): Boolean {
            if (token == null) return false

            val expirationDate = getExpirationDate(token)
            if (expirationDate > 0) {

                // Converts now to seconds to match exp. For example, exp 10000 and now 8000 leave
                // 2000 seconds, which is above 1800, so the token counts as valid.
                val timeInMillis = GregorianCalendar.getInstance().timeInMillis / 1000
                val secondsUntilExpiration = expirationDate - timeInMillis
                return secondsUntilExpiration > HALF_HOUR
            }
            return false
        }

        private fun getExpirationDate(token: String): Long {
            // Stays -1 if the token does not have three parts or if decoding or JSON parsing
            // throws.
            var expirationDate: Long = -1
            try {
                val jwtParts = token.split(".")

                // jwt tokens should consist of 3 parts separated by .
                if (jwtParts.size == 3) {
                    val payload = String(Base64.decode(jwtParts[1], Base64.DEFAULT))
                    expirationDate = JSONObject(payload).getLong("exp")
                }
            } catch (exp: Exception) {
            }
            return expirationDate
        }
    }
}
