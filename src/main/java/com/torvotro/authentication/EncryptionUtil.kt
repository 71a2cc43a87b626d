/*
 * Encrypts the stored account password with AES in CBC mode under a per-email key, and reverses
 * it. Decryption needs the same email and the same 16-byte IV that encryption used.
 */
package com.torvotro.authentication

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptionUtil {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val ADDITIONAL_KEY = "<ENCRYPTION_KEY_PREFIX>"
    private const val ENCRYPTION_LENGTH = 32 // size of aes key in bytes

    fun encryptPassword(email: String, password: String?): String {
        val key = generateKey(email)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(ByteArray(16)))
        // Base64 DEFAULT inserts line breaks, and decoding with the same flag accepts them.
        return Base64.encodeToString(cipher.doFinal(password?.toByteArray()), Base64.DEFAULT)
    }

    fun decryptPassword(email: String, password: String?): String {
        val key = generateKey(email)
        val cipher: Cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(16)))
        return String(cipher.doFinal(Base64.decode(password, Base64.DEFAULT)), Charsets.UTF_8)
    }

    private fun generateKey(key: String): SecretKey {
        var newKey = "$ADDITIONAL_KEY$key"
        // Forces the key to exactly 32 characters, giving 32 bytes for ASCII input. A 40-character
        // prefix plus email keeps its first 32. A 20-character one is space-padded by the format
        // and the spaces become '0'. Any spaces inside the email are also replaced.
        newKey = if (newKey.length > ENCRYPTION_LENGTH) {
            newKey.substring(0, ENCRYPTION_LENGTH)
        } else {
            String.format("%-${ENCRYPTION_LENGTH}s", newKey).replace(' ', '0')
        }
        return SecretKeySpec(newKey.toByteArray(), "AES")
    }
}
