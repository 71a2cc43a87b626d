package com.torvotro.bookshelf.utils.v4.encryptionUtils.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in private SharedPreferences, encrypted with the key pair of
 * {@link KeystoreTool} (created on first use).
 */
public final class SecurePreferences {

    private static final String KEY_SHARED_PREFERENCES_NAME = "SecurePreferenceStorage";

    private SecurePreferences() {
    }

    public static void setValue(Context context, String key, String value) throws SecureStorageException {
        KeystoreTool.generateKeyPair(context);
        String encrypted = KeystoreTool.encryptMessage(context, value);
        getPreferences(context).edit().putString(key, encrypted).apply();
    }

    /** The stored value, or defValue when nothing is stored or it can't be decrypted. */
    public static String getStringValue(Context context, String key, String defValue) {
        String encrypted = getPreferences(context).getString(key, null);
        if (encrypted == null) {
            return defValue;
        }
        try {
            return KeystoreTool.decryptMessage(context, encrypted);
        } catch (SecureStorageException e) {
            return defValue;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(KEY_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
